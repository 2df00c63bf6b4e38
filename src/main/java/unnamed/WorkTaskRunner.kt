/*
 * Runs one of four jobs picked by kind, with holder and argument cast to the types that kind
 * expects. Kind 0 runs an update job inside a repository transaction, kind 1 opens a document on
 * the IO dispatcher and describes it, and kind 2 stores a preference. Any other kind finishes a
 * task: it clears registry entries, updates and saves the status, notifies a listener and cancels
 * stopped WorkManager work.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Casts in invoke throw ClassCastException if holder or argument do not match the kind.
 */
class WorkTaskRunner(
    private val holder: Any?,
    private val argument: Any?,
    private var flag: Boolean,
    private val kind: Int,
) {
    constructor(repository: Repository, action: Function1<*, *>, flag: Boolean) : this(repository, action, flag, 0)

    constructor(holder: TaskRunner, ref: Ref.ObjectRef<TaskStatus>) : this(holder, ref, false, 3)

    suspend operator fun invoke(): Any? {
        when (kind) {
            0 -> {
                val repository = holder as Repository
                return repository.runInTransaction(
                    flag,
                    RepositoryUpdateJob(repository, argument as Function1<*, *>, flag)
                )
            }
            1 -> {
                val handler = holder as OpenDocumentHandler
                val contextSource = handler.contextSource
                val doc = handler.doc
                val data: Uri = (argument as Intent).data
                val context = contextSource.context()
                val opened = withContext(Dispatchers.IO) {
                    DocumentOpenJob(context, data, flag, doc)(this)
                }
                // A null document finishes the handler with null instead of a description.
                handler.finish((opened as DocumentFile?)?.let { SharedUtils.describeDocument(it, contextSource.context()) })
                return Unit
            }
            2 -> {
                val key = PreferenceKey(holder as String)
                val context = (argument as SettingsHost).context
                editStore(settingsStore(context), SetPreferenceJob(key, flag))
                return Unit
            }
        }

        // Only the TaskRunner constructor, with kind 3, reaches this path.
        val holder = holder as TaskRunner
        @Suppress("UNCHECKED_CAST")
        val ref = argument as Ref.ObjectRef<TaskStatus>
        val task = holder.task

        TaskRegistry.activeTasks.remove(task.info.taskId)
        // flag is reused here: it is true only when the work id was listed as suppressed, and
        // removing it makes that suppression apply once.
        flag = task.workId?.let(TaskRegistry.suppressedWorkIds::remove) ?: false
        DownloadTaskHelper.instance.updateTaskStatus(
            task.info,
            ref.element,
            holder.preferences(),
            holder.failure,
            holder.responseText,
            holder.responseHeaders,
            holder.responseCode,
            holder.contentType,
            holder.resultUri,
            task.context
        )
        // A failed status is saved only once no retries remain, while every other status is always
        // saved.
        if (ref.element != TaskStatus.failed || task.info.retriesRemaining == 0) task.saveStatus(task.info, ref.element)
        // Suppressed work is not reported, and neither are canceled tasks that have no work id.
        if (!flag && (task.workId != null || ref.element != TaskStatus.canceled))
            TaskRegistry.taskListener?.let { it.events.onTaskFinished(task.info) }
        task.workId?.let(TaskRegistry.runningWorkIds::remove)
        // Stopped work is cancelled unless WorkManager already shows it cancelled. The get calls
        // block this coroutine until the futures finish.
        task.workId?.let { workId ->
            if (task.isStopped) {
                try {
                    val workManager = WorkManager.getInstance(task.context)
                    val uuid = UUID.fromString(workId)
                    val status = workManager.getWorkInfoById(uuid).get()
                    if (status?.state != WorkInfo.State.CANCELLED) {
                        workManager.cancelWorkById(uuid).result.get()
                        Log.i(
                            "TaskRunner",
                            "Cancelled work $workId of taskId ${task.info.taskId} after a WorkManager stop"
                        )
                    }
                }
                catch (e: Exception) {
                    Log.w("TaskRunner", "Could not cancel work $workId of taskId ${task.info.taskId}: $e")
                }
            }
        }
        return Unit
    }
}
