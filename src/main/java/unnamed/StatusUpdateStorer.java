package unnamed;

import android.content.SharedPreferences;
import android.util.Log;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.json.Json;

public final class StatusUpdateStorer extends SuspendLambda implements Function1 {
    // Selects which of the two coroutine bodies this instance runs.
    public final int variant;
    public final StatusRequest $taskRunner;
    /**
     * Variant 0 holds a TaskStatusUpdate and variant 1 a String that is already serialized, hence
     * the Object type.
     */
    public final Object $taskStatusUpdate;
    public final SharedPreferences $prefs;

    public StatusUpdateStorer(StatusRequest taskRunner, Object obj, SharedPreferences sharedPreferences, Continuation continuation, int i) {
        super(1, continuation);
        this.variant = i;
        this.$taskRunner = taskRunner;
        this.$taskStatusUpdate = obj;
        this.$prefs = sharedPreferences;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (this.variant) {
            case 0:
                Continuation continuation = (Continuation) obj;
                TaskStatusUpdate taskStatusUpdate = (TaskStatusUpdate) this.$taskStatusUpdate;
                // A new instance with the same captured values and variant runs the body on the
                // supplied continuation.
                new StatusUpdateStorer(this.$taskRunner, taskStatusUpdate, this.$prefs, continuation, 0).invokeSuspend(unit);
                return unit;
            default:
                Continuation continuation2 = (Continuation) obj;
                String str = (String) this.$taskStatusUpdate;
                new StatusUpdateStorer(this.$taskRunner, str, this.$prefs, continuation2, 1).invokeSuspend(unit);
                return unit;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (this.variant) {
            case 0:
                RuntimeHelpers.throwOnFailure(obj);
                // Both variants write under the same preferences map key, keyed by this task's id.
                String str = this.$taskRunner.taskId;
                Json jsonFormat = JsonHolder.json;
                // The update is encoded as JSON with the TaskStatusUpdate serializer before it is
                // stored.
                DownloadTaskHelper.storeMapEntry("com.bbflight.background_downloader.statusUpdateMap.v2", str, jsonFormat.encodeToString((KSerializer) TaskStatusUpdate.Companion.serializer(), (TaskStatusUpdate) this.$taskStatusUpdate), this.$prefs);
                return unit;
            default:
                RuntimeHelpers.throwOnFailure(obj);
                Log.d("TaskRunner", "Could not post status update -> storing locally");
                // Fallback path: the already serialized string is stored unchanged when posting
                // the status update failed.
                DownloadTaskHelper.storeMapEntry("com.bbflight.background_downloader.statusUpdateMap.v2", this.$taskRunner.taskId, (String) this.$taskStatusUpdate, this.$prefs);
                return unit;
        }
    }
}
