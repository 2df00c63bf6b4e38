/*
 * A suspend lambda that runs one of two preference edits after a background post. Variant 0
 * encodes the ResumeData as JSON and stores it in the resume-data map under its task's id. Any
 * other variant removes the task's entry from the status-update map. The fields are fixed at
 * construction and copied into each new instance that invoke makes.
 */
package unnamed;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Variant 0 (a failed resume-data post) keeps the ResumeData locally; variant 1 (a final status
 * update that reached the host) drops the update stored for the task.
 */
public final class TaskCallback extends SuspendLambda implements Function1 {
    public final int variant;
    public final Object data;
    public final SharedPreferences prefs;

    public TaskCallback(Object data, SharedPreferences prefs, Continuation completion, int variant) {
        super(1, completion);
        this.variant = variant;
        this.data = data;
        this.prefs = prefs;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object completion) {
        // Each call builds a fresh instance bound to the given continuation and runs its body at
        // once, so one callback object can be invoked many times without sharing state.
        return new TaskCallback(this.data, this.prefs, (Continuation) completion, this.variant).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        RuntimeHelpers.throwOnFailure(result);
        switch (this.variant) {
            case 0:
                ResumeData resumeData = (ResumeData) this.data;
                DownloadTaskHelper.storeMapEntry("com.bbflight.background_downloader.resumeDataMap.v2", resumeData.getTask().taskId, JsonHolder.json.encodeToString(ResumeData.Companion.serializer(), resumeData), this.prefs);
                return Unit.INSTANCE;
            // Every variant other than 0 takes this branch, so data must then be a StatusRequest
            // or the cast throws ClassCastException.
            default:
                TaskStore.removeMapEntry("com.bbflight.background_downloader.statusUpdateMap.v2", ((StatusRequest) this.data).taskId, this.prefs);
                return Unit.INSTANCE;
        }
    }
}
