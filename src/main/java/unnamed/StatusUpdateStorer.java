package unnamed;

import android.content.SharedPreferences;
import android.util.Log;

import kotlin.jvm.functions.Function1;

public final class StatusUpdateStorer extends ja3 implements Function1 {
    // Selects which of the two coroutine bodies this instance runs.
    public final int variant;
    public final TaskRunner $taskRunner;
    /**
     * Variant 0 holds a TaskStatusUpdate and variant 1 a String that is already serialized, hence
     * the Object type.
     */
    public final Object $taskStatusUpdate;
    public final SharedPreferences $prefs;

    public StatusUpdateStorer(TaskRunner taskRunner, Object obj, SharedPreferences sharedPreferences, a20 continuation, int i) {
        super(1, continuation);
        this.variant = i;
        this.$taskRunner = taskRunner;
        this.$taskStatusUpdate = obj;
        this.$prefs = sharedPreferences;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        sm3 unit = sm3.a;
        switch (this.variant) {
            case 0:
                a20 continuation = (a20) obj;
                TaskStatusUpdate taskStatusUpdate = (TaskStatusUpdate) this.$taskStatusUpdate;
                // A new instance with the same captured values and variant runs the body on the
                // supplied continuation.
                new StatusUpdateStorer(this.$taskRunner, taskStatusUpdate, this.$prefs, continuation, 0).j(unit);
                return unit;
            default:
                a20 continuation2 = (a20) obj;
                String str = (String) this.$taskStatusUpdate;
                new StatusUpdateStorer(this.$taskRunner, str, this.$prefs, continuation2, 1).j(unit);
                return unit;
        }
    }

    @Override
    public final Object j(Object obj) {
        sm3 unit = sm3.a;
        switch (this.variant) {
            case 0:
                jo.V(obj);
                // Both variants write under the same preferences map key, keyed by this task's id.
                String str = this.$taskRunner.taskId;
                vf1 jsonFormat = JsonHolder.json;
                // The update is encoded as JSON with the TaskStatusUpdate serializer before it is
                // stored.
                DownloadTaskHelper.storeInPrefsMap("com.bbflight.background_downloader.statusUpdateMap.v2", str, jsonFormat.b((lh1) TaskStatusUpdate.Companion.serializer(), (TaskStatusUpdate) this.$taskStatusUpdate), this.$prefs);
                return unit;
            default:
                jo.V(obj);
                Log.d("TaskRunner", "Could not post status update -> storing locally");
                // Fallback path: the already serialized string is stored unchanged when posting
                // the status update failed.
                DownloadTaskHelper.storeInPrefsMap("com.bbflight.background_downloader.statusUpdateMap.v2", this.$taskRunner.taskId, (String) this.$taskStatusUpdate, this.$prefs);
                return unit;
        }
    }
}
