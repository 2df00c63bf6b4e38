/*
 * Runs a single transfer for a task. TaskWorker carries the task, its WorkManager id and a
 * context, and writes each status into the task-status preference map. TaskRunner keeps the
 * response fields a transfer fills in and throttles progress reports. It copies a body by running
 * a TransferJob on the IO dispatcher, then waits on a deferred status handed to that job.
 * LimitedInputStream caps how many bytes a reader can pull from the wrapped stream.
 */
package unnamed

import android.content.Context
import java.io.FilterInputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The work that runs a task: its id with WorkManager, whether WorkManager stopped it. */
class TaskWorker(val info: StatusRequest, val workId: String?, val context: Context) {
    @Volatile
    var isStopped = false

    /** Keeps the task's last status under its id. */
    fun saveStatus(info: StatusRequest, status: TaskStatus) = DownloadTaskHelper.storeMapEntry(
        "com.bbflight.background_downloader.taskStatusMap.v2", info.taskId, status.name,
        SharedUtils.getPreferences(context)
    )
}

/** Runs one transfer of [task] and keeps what it gave. */
open class TaskRunner(@JvmField val task: TaskWorker) {
    var failure: TaskException? = null
    var responseText: String? = null
    var responseHeaders: Map<String, String>? = null
    var responseCode: Int? = null
    var contentType: String? = null
    var resultUri: String? = null
    var bytesTransferred = 0L
    var startOffset = 0L
    private var lastProgress = 0.0
    private var lastProgressTime = 0L

    fun preferences() = SharedUtils.getPreferences(task.context)

    /** Progress is reported when it moved by more than 2% and 500 ms have passed since the last report. */
    fun shouldReportProgress(progress: Double, now: Long) = progress - lastProgress > 0.02 && now - lastProgressTime >= 500

    suspend fun reportProgress(progress: Double, total: Long, info: StatusRequest) {
        // The baseline is updated before sending, so the next shouldReportProgress call measures
        // from this report; callers must pass "now" from the same millisecond clock.
        lastProgress = progress
        lastProgressTime = System.currentTimeMillis()
        DownloadTaskHelper.sendProgressUpdate(info, progress, preferences(), total, -1.0, -1000L)
    }

    /** Copies [input] to [output], reporting progress against [size], and gives the status it ended with. */
    suspend fun transferBody(input: InputStream, output: OutputStream, size: Long, info: StatusRequest): TaskStatus {
        val status = CompletableDeferred<TaskStatus>()
        withContext(Dispatchers.IO) {
            // The job is given the deferred; after withContext returns, await suspends until that
            // deferred is completed and yields the final status.
            TransferJob(input, ByteArray(8192), status, Ref.IntRef(), output, this@TaskRunner, info, size)(this)
        }
        return status.await()
    }
}

class UploadTaskRunner(task: TaskWorker) : TaskRunner(task)

/** Reads at most [limit] bytes of [input]. */
class LimitedInputStream(input: InputStream, private var limit: Long) : FilterInputStream(input) {
    /**
     * The limit drops only when a byte is actually returned, so end of stream (-1) does not
     * consume it.
     */
    override fun read(): Int = if (limit <= 0) -1 else super.read().also { if (it >= 0) limit-- }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (limit <= 0) return -1
        // The request is clamped as a Long before narrowing, so a limit above Int.MAX_VALUE cannot
        // overflow; with limit 10 and len 8192, only 10 bytes are asked for, and the next read
        // returns -1.
        return super.read(b, off, minOf(len.toLong(), limit).toInt()).also { if (it > 0) limit -= it }
    }
}

open class ByteRange(@JvmField val position: Long)

class InitialRange(position: Long) : ByteRange(position)
