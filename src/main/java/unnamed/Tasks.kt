/*
 * Serializable types for tasks and their status reports. StatusRequest's defaults (status updates
 * only, no retries, no notification) let JSON that omits those fields still decode.
 * TaskStatusUpdate.argList flattens an update into the values posted to the host.
 */
package unnamed

import kotlinx.serialization.Serializable

/** A task whose status is reported: which updates it wants, retries left and its notification. */
@Serializable
data class StatusRequest(
    @JvmField val taskId: String,
    val updates: UpdateKind = UpdateKind.status,
    val retriesRemaining: Int = 0,
    val notificationConfig: NotificationConfig? = null
)

@Serializable
data class SerializedBatch(val tasks: List<StatusRequest>)

@Serializable
enum class TaskStatus {
    /**
     * argList sends the status as its ordinal, so reordering these entries changes the numbers the
     * host receives.
     */
    enqueued, complete, notFound, failed, canceled, paused;

    /**
     * enqueued and paused are the only non-final states.
     */
    fun isFinalState() = this == complete || this == notFound || this == failed || this == canceled
}

@Serializable
enum class UpdateKind { status, progress, statusAndProgress }

@Serializable
enum class ErrorCode { general }

enum class BaseDirectory

@Serializable
data class TaskException(val type: ErrorCode)

@Serializable
data class NotificationConfig(val content: String?)

@Serializable
data class ResumeData(val task: StatusRequest, val data: String, val startByte: Long, val extra: String? = null)

@Serializable
data class TaskStatusUpdate(
    val task: StatusRequest,
    val status: TaskStatus,
    val exception: TaskException?,
    val responseBody: String?,
    val responseStatusCode: Int?,
    val responseHeaders: Map<String, String>?,
    val mimeType: String?,
    val charSet: String?
) {
    /** The values posted to the host, the exception as JSON. */
    fun argList() = arrayListOf(
        status.ordinal, exception?.let { json.encodeToString(TaskException.serializer(), it) },
        responseBody, responseStatusCode, responseHeaders, mimeType, charSet
    )
}
