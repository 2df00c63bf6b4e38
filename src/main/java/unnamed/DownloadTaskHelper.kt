/*
 * DownloadTaskHelper is one class that plays several roles, and its `kind` value selects what it
 * returns from `extract` and `build`; most of the other interface methods return fixed values or
 * do nothing. Its main logic is `updateTaskStatus`. That method either re-enqueues a task marked
 * in `TaskRegistry.tasksToReEnqueue`, or it maps the status to a progress value, builds a
 * `TaskStatusUpdate`, posts it on `WorkerChannels.backgroundPostChannel` and, for final states,
 * clears the task from preferences and WorkManager. Preference reads and writes go through
 * `TaskRegistry.prefsLock`, so `storeMapEntry` and the task-map rewrite never interleave their
 * read-modify-write cycles.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.work.WorkManager
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Collections
import kotlin.concurrent.write
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * `kind` is checked only in `extract` (13 reads notification data) and `build` (4 gives a Uri
 * loader); the companion creates instances with 13 and 14.
 */
class DownloadTaskHelper(@JvmField val kind: Int) : Seeker, MediaInitializer, TaskLifecycle, LoaderFactory,
    Startable, ConfigProvider, Component {

    override fun read(input: MediaInput): Long {
        return -1L
    }

    /**
     * The payload must be a `Bundle`, or the cast throws; a missing "notification_data" entry
     * yields null.
     */
    override fun extract(holder: PayloadHolder): Any? = when (kind) {
        13 -> {
            val intent = (holder.payload() as Bundle).getParcelable<Intent>("notification_data")
            if (intent != null) NotificationData(intent) else null
        }

        else -> null
    }

    /**
     * `ClockSync.lock` lets only one caller through the check-then-set, so `baseTime` is written
     * once, on the first start; later calls return at the `started` check and keep it.
     */
    override fun start() {
        synchronized(ClockSync.lock) {
            val stateLock = ClockSync.stateLock
            synchronized(stateLock) {
                if (ClockSync.started) return // Already started
            }
            val now = ClockSync.currentTime()
            synchronized(stateLock) {
                ClockSync.baseTime = now
                ClockSync.started = true
            }
        }
    }

    override fun createSeekIndex(): SeekIndex = UnseekableIndex(-9223372036854775807L)

    override fun teardown() {}

    @Throws(IOException::class)
    override fun initExtractor(extractor: MediaExtractor, data: Any) {
        // `data` must be a `ByteBuffer`, or the cast throws before the extractor is touched.
        val byteBuffer = data as ByteBuffer
        extractor.setDataSource(ByteBufferMediaSource(1, byteBuffer))
    }

    override fun initRetriever(retriever: MediaMetadataRetriever, data: Any) {
        val byteBuffer = data as ByteBuffer
        retriever.setDataSource(ByteBufferMediaSource(1, byteBuffer))
    }

    /**
     * `DEFAULT`, `HIGHEST` and `VERY_LOW` each get a `PriorityConfig`, and only `VERY_LOW` carries
     * the `DEVICE_IDLE` flag.
     */
    override fun get(): Any? {
        val clock = ClockSource(12)
        val configs = HashMap<Priority, PriorityConfig>()
        val defaultPriority = Priority.DEFAULT
        val noFlags: Set<*>? = Collections.EMPTY_SET
        if (noFlags != null) {
            configs[defaultPriority] = PriorityConfig(30000L, 86400000L, noFlags)
            val highestPriority = Priority.HIGHEST
            if (noFlags != null) {
                configs[highestPriority] = PriorityConfig(1000L, 86400000L, noFlags)
                val veryLowPriority = Priority.VERY_LOW
                if (noFlags != null) {
                    val flags = arrayOf(SchedulerFlag.DEVICE_IDLE)
                    val idleFlags: Set<*>? = Collections.unmodifiableSet(HashSet(Arrays.asList(*flags)))
                    if (idleFlags != null) {
                        configs[veryLowPriority] = PriorityConfig(86400000L, 86400000L, idleFlags)
                        // Three entries satisfy this only when `Priority` has at most three
                        // values; any further unconfigured priority leads to the illegal-state
                        // path.
                        if (configs.keys.size >= Priority.values().size) {
                            return QueueConfig(clock, configs)
                        }
                        Failures.illegalState("Not all priorities have been configured")
                        return null
                    }
                    throw NullPointerException("Null flags")
                }
                throw NullPointerException("Null flags")
            }
            throw NullPointerException("Null flags")
        }
        throw NullPointerException("Null flags")
    }

    override fun startSeek(position: Long) {}

    fun accepts(text: CharSequence): Boolean {
        return false
    }

    /**
     * Kind 4 wraps the registry's Uri-to-InputStream loader; every other kind wraps the
     * `RemoteUrl` one.
     */
    override fun build(factory: LoaderRegistry): ModelLoader = when (kind) {
        4 -> UriStreamLoader(factory.build(Uri::class.java, InputStream::class.java), 0)
        else -> UrlStreamLoader(factory.build(RemoteUrl::class.java, InputStream::class.java))
    }

    /**
     * Processes a change in status for the [task]
     *
     * Sends a status update via the background channel if requested, and for
     * final states stores the update, removes the task from the stored task map
     * and updates the notification if one is configured
     */
    suspend fun updateTaskStatus(
        task: StatusRequest,
        status: TaskStatus,
        prefs: SharedPreferences,
        taskException: TaskException? = null,
        responseBody: String? = null,
        responseHeaders: Map<String, String>? = null,
        responseStatusCode: Int? = null,
        mimeType: String? = null,
        charSet: String? = null,
        context: Context
    ): Any? {
        // A task marked for re-enqueue is enqueued again instead of being reported
        if ((status.isFinalState() || status == TaskStatus.paused) &&
            TaskRegistry.tasksToReEnqueue.remove(task)
        ) {
            // Only paused, canceled and failed are re-enqueued; a complete or notFound task is
            // still dropped from the set, then falls through to normal reporting below.
            if (status == TaskStatus.paused || status == TaskStatus.canceled || status == TaskStatus.failed) {
                EnqueueRunner.run(
                    EnqueueAction(
                        context,
                        task,
                        TaskRegistry.pendingTaskData[task.taskId],
                        TaskRegistry.localResumeData[task.taskId],
                        null,
                        48
                    )
                )
            }
            // Once the last marked task is gone, `EnqueueRunner` is run with null.
            if (TaskRegistry.tasksToReEnqueue.isEmpty()) {
                EnqueueRunner.run(null)
            }
            if (status == TaskStatus.paused || status == TaskStatus.canceled || status == TaskStatus.failed) {
                if (TaskRegistry.backgroundChannel != null) {
                    // The listener gets an `enqueued` update instead of the incoming status, and
                    // only if the task asked for status updates.
                    if (task.updates != UpdateKind.status && task.updates != UpdateKind.statusAndProgress) {
                        return Unit
                    }
                    val enqueuedUpdate = TaskStatusUpdate(
                        task, TaskStatus.enqueued, null, null, null, null, null, null
                    )
                    runInBackground(
                        "statusUpdate", task, enqueuedUpdate.argList(),
                        StatusUpdateStorer(task, enqueuedUpdate, prefs, null, 0)
                    )
                }
                // A re-enqueued task returns here, so it is not stored, removed from the task map
                // or notified.
                return Unit
            }
        }
        var newStatus = status
        // A cancel overrides any later status, e.g. a `complete` that arrives after a cancel is
        // reported as `canceled`.
        if (TaskRegistry.canceledTaskIds.contains(task.taskId)) {
            newStatus = TaskStatus.canceled
        }
        // A failure with retries left skips the -1.0 progress, yet its status is still posted even
        // when the task did not request status updates.
        val isFailedRetry = newStatus == TaskStatus.failed && task.retriesRemaining > 0
        val postUpdate: Boolean
        when (newStatus) {
            TaskStatus.complete -> {
                // Progress carries the outcome: 1.0 complete, -1.0 failed, -2.0 canceled, -3.0
                // notFound, -5.0 paused.
                sendProgressUpdate(task, 1.0, prefs, -1L, -1.0, -1000L)
                postUpdate = true
            }

            TaskStatus.failed -> {
                if (!isFailedRetry) {
                    sendProgressUpdate(task, -1.0, prefs, -1L, -1.0, -1000L)
                }
                postUpdate = true
            }

            TaskStatus.canceled -> {
                // Only post one cancellation per task within 3 seconds
                val now = System.currentTimeMillis()
                // Entries 3000 ms or older are pruned before the check; a cancel at t=0 suppresses
                // a repeat at t=2000, but a repeat at t=3500 is posted again.
                val canceledTimes = TaskRegistry.canceledTaskTimes
                val iterator = canceledTimes.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (now - entry.value >= 3000L) {
                        iterator.remove()
                    }
                }
                // This is the only branch that can leave `postUpdate` false.
                postUpdate = canceledTimes[task.taskId] == null
                if (postUpdate) {
                    canceledTimes[task.taskId] = System.currentTimeMillis()
                    sendProgressUpdate(task, -2.0, prefs, -1L, -1.0, -1000L)
                }
            }

            TaskStatus.notFound -> {
                sendProgressUpdate(task, -3.0, prefs, -1L, -1.0, -1000L)
                postUpdate = true
            }

            TaskStatus.paused -> {
                sendProgressUpdate(task, -5.0, prefs, -1L, -1.0, -1000L)
                postUpdate = true
            }

            else -> {
                postUpdate = true
            }
        }
        var exception = taskException
        var statusCode = responseStatusCode
        // A final update keeps an exception only when failed (defaulting to `general`) and a
        // status code only for complete or notFound; header keys are lowercased, so two keys
        // differing only in case collapse to the later one.
        val update = if (newStatus.isFinalState()) {
            if (newStatus == TaskStatus.failed) {
                if (exception == null) exception = TaskException(ErrorCode.general)
            } else {
                exception = null
            }
            if (newStatus != TaskStatus.complete && newStatus != TaskStatus.notFound) {
                statusCode = null
            }
            val headers = if (responseHeaders != null) {
                responseHeaders.filter { it.key != null && it.value != null }
                    .mapKeys { it.key.lowercase() }
            } else null
            TaskStatusUpdate(task, newStatus, exception, responseBody, statusCode, headers, mimeType, charSet)
        } else {
            TaskStatusUpdate(task, newStatus, null, null, null, null, null, null)
        }
        if (postUpdate) {
            if (task.updates == UpdateKind.status || task.updates == UpdateKind.statusAndProgress || isFailedRetry) {
                // Final updates are saved under the task id first, replacing any earlier entry, so
                // they survive if the post fails.
                val updateJsonString = json.encodeToString(TaskStatusUpdate.serializer(), update)
                if (newStatus.isFinalState()) {
                    storeMapEntry(
                        "com.bbflight.background_downloader.statusUpdateMap.v2", task.taskId,
                        updateJsonString, prefs
                    )
                }
                val argList = update.argList()
                val onFail = StatusUpdateStorer(task, updateJsonString, prefs, null, 1)
                // A success callback is attached only for final states.
                val onSuccess = if (newStatus.isFinalState()) TaskCallback(task, prefs, null, 1) else null
                WorkerChannels.backgroundPostChannel.send(
                    BackgroundPost(task, "statusUpdate", argList, onFail, onSuccess)
                )
            }
        }
        // Non-final states stop here, so the task stays in the stored task map.
        if (!newStatus.isFinalState()) {
            return Unit
        }
        // Cancels any WorkManager work tagged with the task id and waits for the result on the IO
        // dispatcher; a failure is only logged, and removal continues.
        if (newStatus == TaskStatus.failed) {
            // a failed task may still be scheduled for a retry, so cancel its work
            val operation = WorkManager.getInstance(context).cancelAllWorkByTag("taskId=" + task.taskId)
            try {
                withContext(Dispatchers.IO) {
                    operation.result.get()
                }
            } catch (e: Throwable) {
                Log.w("BackgroundDownloader", "Could not kill task wih id ${task.taskId} in operation: $operation")
            }
        }
        // remove the task from persistent storage
        TaskRegistry.prefsLock.write {
            val taskMap = TaskStore.getTaskMap(prefs)
            taskMap.remove(task.taskId)
            val editor = prefs.edit()
            editor.putString(
                "com.bbflight.background_downloader.taskMap.v2",
                json.encodeToString(MapSerializer(String.serializer(), StatusRequest.serializer()), taskMap)
            )
            editor.apply()
        }
        // The removal time is recorded before the task id is sent on the removal channel.
        WorkerChannels.lastRemoveTaskTime = System.currentTimeMillis()
        WorkerChannels.removeTaskChannel.send(task.taskId)
        val notificationConfig = task.notificationConfig
        // The notification is updated only when the config has content.
        if (notificationConfig == null || notificationConfig.content == null) {
            return Unit
        }
        return NotificationUpdates.handler.update(context, update)
    }

    companion object {

        @JvmField
        val instance = DownloadTaskHelper(13)

        @JvmField
        val emptyInstance = DownloadTaskHelper(14)

        /**
         * Posts [method] with [arg] for [task] on the background channel
         */
        @JvmStatic
        suspend fun runInBackground(
            method: String,
            task: StatusRequest,
            arg: Serializable,
            onFail: Function1<*, *>? = null
        ): Any? {
            // Posts carry only a failure callback; success is null.
            return WorkerChannels.backgroundPostChannel.send(BackgroundPost(task, method, arg, onFail, null))
        }

        @JvmStatic
        suspend fun sendProgressUpdate(
            task: StatusRequest,
            progress: Double,
            prefs: SharedPreferences,
            expectedFileSize: Long,
            networkSpeed: Double,
            timeRemaining: Long
        ): Any? {
            // Progress is posted only for tasks that asked for progress or statusAndProgress
            // updates.
            val updates = task.updates
            if (updates != UpdateKind.progress && updates != UpdateKind.statusAndProgress) {
                return Unit
            }
            // List order is progress, expected size, speed, remaining time; status callers pass
            // -1L, -1.0 and -1000L for the last three.
            return runInBackground(
                "progressUpdate", task,
                listOf(progress, expectedFileSize, networkSpeed, timeRemaining) as Serializable,
                ProgressCallback(task, progress, expectedFileSize, prefs, null)
            )
        }

        /**
         * Stores [resumeData] locally and posts it on the background channel
         */
        @JvmStatic
        suspend fun resumeTask(resumeData: ResumeData, prefs: SharedPreferences): Any? {
            // Storing before posting lets a later re-enqueue in `updateTaskStatus` pass this
            // resume data along.
            TaskRegistry.localResumeData[resumeData.task.taskId] = resumeData
            return runInBackground(
                "resumeData", resumeData.task,
                listOf(resumeData.data, resumeData.startByte, resumeData.extra) as Serializable,
                TaskCallback(resumeData, prefs, null, 0)
            )
        }

        /**
         * Stores [value] under [mapKey] in the JSON map kept in [prefs] under [prefsKey]
         */
        @JvmStatic
        fun storeMapEntry(
            prefsKey: String,
            mapKey: String,
            value: String,
            prefs: SharedPreferences
        ) {
            // The read-modify-write runs under the write lock; a missing key starts from an empty
            // JSON object, and an existing `mapKey` is overwritten.
            TaskRegistry.prefsLock.write {
                val mapString = prefs.getString(prefsKey, "{}")!!
                val map = json.decodeFromString<MutableMap<String, String>>(mapString)
                map[mapKey] = value
                val editor = prefs.edit()
                editor.putString(prefsKey, json.encodeToString(map))
                editor.apply()
            }
        }
    }
}
