/*
 * Process-wide state and plumbing for background tasks. TaskRegistry holds concurrent sets and
 * maps, plus a read-write lock that guards every read-modify-write of a JSON map kept in
 * SharedPreferences. WorkerChannels drains an unlimited channel of posts on one Default-dispatcher
 * coroutine. It hands each post to the host's BackgroundChannel, then runs that post's onSuccess
 * or onFail lambda. TaskStore and EnqueueRunner decode a map from preferences, change it and write
 * it back while holding the write lock. EnqueueRunner then enqueues WorkManager work for the task,
 * and NotificationHandler posts one low-importance notification per task.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.WorkManager
import androidx.work.WorkRequest
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** The host's side of the background channel: takes a method call for a task, says whether it got it. */
fun interface BackgroundChannel {
    /**
     * A false return, or an exception, makes the WorkerChannels loop run the post's onFail lambda
     * instead of onSuccess.
     */
    fun post(method: String, task: StatusRequest, arguments: Serializable): Boolean
}

/** The host's listener for task events. */
fun interface TaskEvents {
    fun onTaskFinished(task: StatusRequest)
}

class TaskListener(val events: TaskEvents)

/** The plugin object the host creates. */
class DownloadHost {
    lateinit var applicationContext: Context
}

/** State shared by the tasks of this process. */
object TaskRegistry {
    val tasksToReEnqueue: MutableSet<StatusRequest> = ConcurrentHashMap.newKeySet()
    val pendingTaskData = ConcurrentHashMap<String, String>()
    val localResumeData = ConcurrentHashMap<String, ResumeData>()
    @Volatile
    var backgroundChannel: BackgroundChannel? = null
    val canceledTaskIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val canceledTaskTimes = ConcurrentHashMap<String, Long>()
    /**
     * Held for writing around each decode, change and re-encode of a preferences map, so two
     * concurrent edits cannot overwrite each other's change.
     */
    val prefsLock = ReentrantReadWriteLock()
    val activeTasks = ConcurrentHashMap<String, TaskRunner>()
    val suppressedWorkIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val runningWorkIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile
    var taskListener: TaskListener? = null
    val bytesRemaining = ConcurrentHashMap<String, Long>()
}

class BackgroundPost(
    val task: StatusRequest,
    val method: String,
    val arg: Serializable,
    val onFail: Function1<*, *>?,
    val onSuccess: Function1<*, *>?
)

/** Posts for the host, handed to [TaskRegistry.backgroundChannel] in order as they come. */
object WorkerChannels {
    /**
     * With unlimited capacity a sender never waits; posts queue in arrival order until the loop
     * below takes them.
     */
    val backgroundPostChannel = Channel<BackgroundPost>(Channel.UNLIMITED)
    val removeTaskChannel = Channel<String>(Channel.UNLIMITED)
    @Volatile
    var lastRemoveTaskTime = 0L

    /**
     * The loop starts on first access to this object and handles one post at a time, so a slow
     * host call delays every later post.
     */
    init {
        CoroutineScope(Dispatchers.Default).launch {
            for (post in backgroundPostChannel) {
                // A missing channel, a false return and a thrown exception all count as not
                // posted; only the exception is logged.
                val posted = try {
                    TaskRegistry.backgroundChannel?.post(post.method, post.task, post.arg) ?: false
                } catch (e: Exception) {
                    Log.w("WorkerChannels", "Could not post ${post.method}: $e")
                    false
                }
                // A no-argument suspend lambda compiles to a one-argument function that takes the
                // continuation, so a one-argument callback such as TaskCallback can be stored in
                // these Function1 fields and called here.
                @Suppress("UNCHECKED_CAST")
                (if (posted) post.onSuccess else post.onFail)?.let { (it as suspend () -> Any?)() }
            }
        }
    }
}

object TaskStore {
    private val taskMapSerializer = MapSerializer(String.serializer(), StatusRequest.serializer())

    /** The stored task map, empty when none is stored. */
    @JvmStatic
    fun getTaskMap(prefs: SharedPreferences): MutableMap<String, StatusRequest> = json.decodeFromString(
        taskMapSerializer, prefs.getString("com.bbflight.background_downloader.taskMap.v2", "{}")!!
    ).toMutableMap()

    /** Removes [mapKey] from the JSON map kept in [prefs] under [prefsKey]. */
    @JvmStatic
    fun removeMapEntry(prefsKey: String, mapKey: String, prefs: SharedPreferences) {
        TaskRegistry.prefsLock.write {
            // A missing key decodes from "{}" to an empty map; removing an absent key leaves the
            // map unchanged, but it is still written back.
            val map = json.decodeFromString<MutableMap<String, String>>(prefs.getString(prefsKey, "{}")!!)
            map.remove(mapKey)
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // next reader under the lock already sees the change.
            prefs.edit().putString(prefsKey, json.encodeToString(map)).apply()
        }
    }
}

class EnqueueAction(
    val context: Context,
    val task: StatusRequest,
    val pendingData: String?,
    val resumeData: ResumeData?,
    val extra: Any?,
    val defaultsMask: Int
)

/** Enqueues tasks again: stores each in the task map and gives it WorkManager work. */
object EnqueueRunner {
    @JvmStatic
    fun run(action: EnqueueAction?) {
        // A null action marks the end of a re-enqueue batch: it is only logged.
        if (action == null) {
            Log.i("EnqueueRunner", "Re-enqueue batch done")
            return
        }
        val task = action.task
        val prefs = SharedUtils.getPreferences(action.context)
        TaskRegistry.prefsLock.write {
            // The map is re-read inside the lock, so entries added concurrently survive; a task
            // with the same id replaces the old entry.
            val taskMap = TaskStore.getTaskMap(prefs)
            taskMap[task.taskId] = task
            prefs.edit().putString("com.bbflight.background_downloader.taskMap.v2", json.encodeToString(taskMap)).apply()
        }
        // The work is enqueued after the map write, so the task is already in the in-memory
        // preferences when the work starts.
        WorkManager.getInstance(action.context).enqueue(WorkRequest(setOf("taskId=" + task.taskId)))
    }
}

class NotificationHandler {
    /** Posts or updates the task's notification: its configured content, titled by the status. */
    fun update(context: Context, update: TaskStatusUpdate): Any? {
        val manager = context.getSystemService(NotificationManager::class.java)
        // On Android 8 and later a notification needs an existing channel, so the channel is
        // created on every call; creating an existing id again adds no second channel.
        manager.createNotificationChannel(NotificationChannel("tasks", "Tasks", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(context, "tasks")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(update.status.name)
            .setContentText(update.task.notificationConfig?.content)
            .build()
        // The id is the task id's hash, so later updates for a task replace that task's
        // notification; two task ids with equal hashes would share one notification.
        manager.notify(update.task.taskId.hashCode(), notification)
        return Unit
    }
}

object NotificationUpdates {
    val handler = NotificationHandler()
}
