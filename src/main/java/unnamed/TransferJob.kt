/*
 * Runs one of two byte transfers, chosen by which secondary constructor built the job. The copy
 * mode moves the input into an output in chunks, updating runner and registry byte counts and
 * reporting progress, and it settles a shared status deferred. The upload mode skips a prefix of
 * the input, caps the rest at a length and hands it to the runner to write into the connection's
 * output stream.
 */
package unnamed

import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * kind 0 (copy) leaves url, skipBytes, connection and contentLength null, and kind 1 (upload)
 * leaves buffer, status, bytesRead, output and info null; invoke unwraps only its own mode's
 * fields with !!.
 */
class TransferJob private constructor(
    private val kind: Int,
    private val input: InputStream,
    private val length: Long,
    private val runner: TaskRunner,
    private val buffer: ByteArray?,
    private val status: CompletableDeferred<TaskStatus>?,
    private val bytesRead: Ref.IntRef?,
    private val output: OutputStream?,
    private val info: StatusRequest?,
    private val url: String?,
    private val skipBytes: Ref.LongRef?,
    private val connection: HttpURLConnection?,
    private val contentLength: Long?,
) {
    constructor(
        input: InputStream,
        buffer: ByteArray,
        status: CompletableDeferred<TaskStatus>,
        bytesRead: Ref.IntRef,
        output: OutputStream,
        runner: TaskRunner,
        info: StatusRequest,
        length: Long,
    ) : this(0, input, length, runner, buffer, status, bytesRead, output, info, null, null, null, null)

    constructor(
        url: String?,
        input: InputStream,
        skipBytes: Ref.LongRef,
        length: Long,
        connection: HttpURLConnection,
        runner: UploadTaskRunner,
        contentLength: Long?,
    ) : this(1, input, length, runner, null, null, null, null, null, url, skipBytes, connection, contentLength)

    /**
     * Returns Unit in copy mode and whatever transferBody returns in upload mode.
     */
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        if (kind == 0) {
            val status = status!!
            val bytesRead = bytesRead!!
            val buffer = buffer!!
            val output = output!!
            val info = info!!
            try {
                while (true) {
                    // The read asks for up to 8192 bytes, so the buffer must be at least that
                    // long; the count goes into a Ref so the caller sees the last value.
                    bytesRead.element = input.read(buffer, 0, 8192)
                    if (bytesRead.element == -1) break
                    // Cancellation is checked after each read and marks the status failed; the
                    // complete call after the loop then has no effect.
                    if (!scope.isActive) {
                        status.complete(TaskStatus.failed)
                        break
                    }
                    if (bytesRead.element > 0) {
                        output.write(buffer, 0, bytesRead.element)
                        runner.bytesTransferred += bytesRead.element
                        // The registry count is reduced only when an entry for this task id
                        // already exists.
                        val remaining = TaskRegistry.bytesRemaining[info.taskId]
                        if (remaining != null) {
                            TaskRegistry.bytesRemaining[info.taskId] = remaining - bytesRead.element
                        }
                    }
                    val totalBytes = length + runner.startOffset
                    // Example: length 1000, startOffset 500 and 500 bytes transferred give 1000 /
                    // 1500 ≈ 0.667. The cap keeps this mode from ever reporting 1.0.
                    val progress = min((runner.bytesTransferred + runner.startOffset).toDouble() / totalBytes, MAX_PROGRESS)
                    // Progress is reported only for a positive length, and how often is left to
                    // shouldReportProgress.
                    if (length > 0 && runner.shouldReportProgress(progress, System.currentTimeMillis())) {
                        runner.reportProgress(progress, totalBytes, info)
                    }
                }
                // No-op when the job was already marked as failed above
                status.complete(TaskStatus.complete)
            } catch (e: Exception) {
                // An error is recorded only when the status is still open, so an earlier failed
                // result is kept.
                if (!status.isCompleted) {
                    status.completeExceptionally(e)
                }
            }
            return Unit
        }

        if (url != null) {
            // Skips skipBytes.element bytes before sending; a skip call may move fewer bytes.
            var skipped = 0L
            while (skipped < skipBytes!!.element) {
                val moved = input.skip(skipBytes.element - skipped)
                // When skip moves nothing, one byte is read to tell a stall from the end; at the
                // end the loop stops short.
                skipped += if (moved > 0) moved else if (input.read() != -1) 1 else break
            }
        }
        // Both the limiting wrapper and the buffered connection stream are closed by use, even
        // when transferBody throws.
        return LimitedInputStream(input, length).use { limited ->
            DataOutputStream(connection!!.outputStream.buffered()).use { stream ->
                val size = if (url == null) contentLength!! else length
                runner.transferBody(limited, stream, size, runner.task.info)
            }
        }
    }

    private companion object {
        /**
         * Upper bound for progress computed during copying, kept just under 1.
         */
        const val MAX_PROGRESS = 0.999
    }
}
