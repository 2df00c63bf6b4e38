/*
 * Runs as a one-argument suspend lambda that writes a task's progress and expected file size into
 * shared preferences. It packs both values into one JSON object. It then stores that object's text
 * through DownloadTaskHelper.storeMapEntry under the task's id. The lambda never suspends, so it
 * finishes and returns Unit in one pass.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

/**
 * Keeps a progress update locally, keyed by the task's id, when posting it failed.
 */
public final class ProgressCallback extends SuspendLambda implements Function1 {
    public final StatusRequest task;
    public final double progress;
    public final long expectedFileSize;
    public final SharedPreferences prefs;

    public ProgressCallback(StatusRequest task, double progress, long expectedFileSize, SharedPreferences prefs, Continuation completion) {
        super(1, completion);
        this.task = task;
        this.progress = progress;
        this.expectedFileSize = expectedFileSize;
        this.prefs = prefs;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object completion) {
        // Each call runs a fresh copy with the caller's completion, so this instance only carries
        // the captured values.
        return new ProgressCallback(this.task, this.progress, this.expectedFileSize, this.prefs, (Continuation) completion).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        RuntimeHelpers.throwOnFailure(result);
        // For example, progress 0.5 and size 2048 give {"progress":0.5,"expectedFileSize":2048}.
        // Map.of has no fixed iteration order, so the key order in the text may differ.
        JsonObject update = new JsonObject(Map.of("progress", JsonElementKt.JsonPrimitive(this.progress), "expectedFileSize", JsonElementKt.JsonPrimitive(this.expectedFileSize)));
        DownloadTaskHelper.storeMapEntry("com.bbflight.background_downloader.progressUpdateMap.v2", this.task.taskId, update.toString(), this.prefs);
        return Unit.INSTANCE;
    }
}
