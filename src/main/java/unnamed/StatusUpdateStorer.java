/*
 * Coroutine body that saves a task's status update into SharedPreferences under a fixed map key,
 * with the task id as the entry key. Variant 0 takes a TaskStatusUpdate and serializes it to JSON
 * first. Variant 1 takes an already-encoded String and logs that posting failed before it stores
 * the string. invoke builds a fresh instance with the given completion and runs its body at once.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Log;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class StatusUpdateStorer extends SuspendLambda implements Function1 {
    // Selects which of the two coroutine bodies this instance runs.
    public final int variant;
    public final StatusRequest task;
    public final Object update;
    public final SharedPreferences prefs;

    public StatusUpdateStorer(StatusRequest task, Object update, SharedPreferences prefs, Continuation completion, int variant) {
        super(1, completion);
        this.variant = variant;
        this.task = task;
        this.update = update;
        this.prefs = prefs;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object completion) {
        Unit unit = Unit.INSTANCE;
        switch (this.variant) {
            case 0:
                // This cast throws ClassCastException if update is not a TaskStatusUpdate, so the
                // variant must match the type passed to the constructor.
                new StatusUpdateStorer(this.task, (TaskStatusUpdate) this.update, this.prefs, (Continuation) completion, 0).invokeSuspend(unit);
                return unit;
            default:
                // Returns Unit whatever invokeSuspend returns.
                new StatusUpdateStorer(this.task, (String) this.update, this.prefs, (Continuation) completion, 1).invokeSuspend(unit);
                return unit;
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Unit unit = Unit.INSTANCE;
        switch (this.variant) {
            case 0:
                RuntimeHelpers.throwOnFailure(result);
                // Both variants write under the same preferences map key, keyed by this task's id.
                // The update is encoded as JSON with the TaskStatusUpdate serializer before it is
                // stored.
                DownloadTaskHelper.storeMapEntry("com.bbflight.background_downloader.statusUpdateMap.v2", this.task.taskId, JsonHolder.json.encodeToString(TaskStatusUpdate.Companion.serializer(), (TaskStatusUpdate) this.update), this.prefs);
                return unit;
            default:
                RuntimeHelpers.throwOnFailure(result);
                Log.d("TaskRunner", "Could not post status update -> storing locally");
                // The String is stored as it is, with no further encoding.
                DownloadTaskHelper.storeMapEntry("com.bbflight.background_downloader.statusUpdateMap.v2", this.task.taskId, (String) this.update, this.prefs);
                return unit;
        }
    }
}
