/*
 * Checks how task status, progress and resume data travel from DownloadTaskHelper to the host.
 * setUp swaps TaskRegistry.backgroundChannel for a recorder that queues each post as a (method,
 * argument list) pair and answers with hostTakes. Tests read that queue with next and the stored
 * JSON maps with stored. Posts and storing can finish off the test thread, hence the timed poll
 * and eventually. tearDown resets the global channel and canceled ids.
 */
package unnamed

import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PipelineTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = SharedUtils.getPreferences(context)
    private val posts = LinkedBlockingQueue<Pair<String, List<*>>>()
    /**
     * The channel's answer to each post. With false the tests find the update also saved in
     * preferences; with true a final status is not kept.
     */
    private var hostTakes = true

    @Before
    fun setUp() {
        TaskRegistry.backgroundChannel = BackgroundChannel { method, _, args -> posts.add(method to args as List<*>); hostTakes }
    }

    @After
    fun tearDown() {
        TaskRegistry.backgroundChannel = null
        TaskRegistry.canceledTaskIds.clear()
    }

    /**
     * Waits up to 5 s for the next post; the !! fails the test when none arrives.
     */
    private fun next() = posts.poll(5, TimeUnit.SECONDS)!!

    /**
     * Decodes the JSON map under the key built from what, so stored("statusUpdate") reads the
     * statusUpdateMap.v2 entry; a missing key decodes "{}" to an empty map.
     */
    private fun stored(what: String) =
        json.decodeFromString<Map<String, String>>(prefs.getString("com.bbflight.background_downloader.${what}Map.v2", "{}")!!)

    private fun update(task: StatusRequest, status: TaskStatus, headers: Map<String, String>? = null) = runBlocking {
        DownloadTaskHelper.instance.updateTaskStatus(task, status, prefs, responseHeaders = headers, responseStatusCode = 200, context = context)
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, then asserts once more so a check that never
     * holds fails.
     */
    private fun eventually(check: () -> Boolean) {
        repeat(100) { if (check()) return; Thread.sleep(50) }
        assertTrue(check())
    }

    @Test
    fun finalStatusIsPostedStoredAndRemovedFromTheTaskMap() {
        hostTakes = false
        val task = StatusRequest("done", UpdateKind.statusAndProgress, 0, NotificationConfig("Report ready"))
        EnqueueRunner.run(EnqueueAction(context, task, null, null, null, 48))
        assertTrue("done" in TaskStore.getTaskMap(prefs))
        update(task, TaskStatus.complete, mapOf("Content-Type" to "text/plain"))
        // A complete status with progress updates wanted first posts progress 1.0, with -1, -1.0
        // and -1000 for the other values.
        assertEquals("progressUpdate" to listOf(1.0, -1L, -1.0, -1000L), next())
        val (method, args) = next()
        assertEquals("statusUpdate", method)
        // Header names reach the host lower-cased: Content-Type arrives as content-type.
        assertEquals(listOf(TaskStatus.complete.ordinal, null, null, 200, mapOf("content-type" to "text/plain"), null, null), args)
        assertTrue(stored("statusUpdate")["done"]!!.contains("\"content-type\""))
        assertFalse("done" in TaskStore.getTaskMap(prefs))
        // Drains the channel until tryReceive gives null; last() is the newest id and throws if
        // nothing was sent.
        assertEquals("done", generateSequence { WorkerChannels.removeTaskChannel.tryReceive().getOrNull() }.last())
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Report ready", shadowOf(notification).contentText)
    }

    @Test
    fun postsReachTheHostAndTheirCallbacksRun() {
        val task = StatusRequest("host", UpdateKind.progress)
        update(task, TaskStatus.complete)
        assertEquals("progressUpdate", next().first)
        hostTakes = false
        runBlocking { DownloadTaskHelper.sendProgressUpdate(task, 0.5, prefs, 10L, -1.0, -1000L) }
        assertEquals("progressUpdate", next().first)
        eventually { stored("progressUpdate")["host"].let { it != null && "\"progress\":0.5" in it && "\"expectedFileSize\":10" in it } }
        hostTakes = true
        val final = StatusRequest("taken", UpdateKind.status)
        update(final, TaskStatus.notFound)
        assertEquals("statusUpdate", next().first)
        eventually { "taken" !in stored("statusUpdate") }
        // A request built with the default update kind gets no progress post, as the 300 ms poll
        // shows.
        runBlocking { DownloadTaskHelper.sendProgressUpdate(StatusRequest("quiet"), 0.5, prefs, 10L, -1.0, -1000L) }
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun statusBranches() {
        val retry = StatusRequest("retry", UpdateKind.progress, 2)
        val request = WorkRequest(setOf("taskId=retry")).also { WorkManager.getInstance(context).enqueue(it) }
        // A failed task built with 2 retries is posted with a general TaskException as second
        // argument, and its taskId=retry work is cancelled.
        update(retry, TaskStatus.failed)
        val (method, args) = next()
        assertEquals("statusUpdate", method)
        assertEquals(json.encodeToString(TaskException.serializer(), TaskException(ErrorCode.general)), args[1])
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(context).getWorkInfoById(request.id).get()!!.state)

        val canceled = StatusRequest("cancel", UpdateKind.status)
        // An id in canceledTaskIds turns a complete update into a canceled post; a later canceled
        // update for it posts nothing.
        TaskRegistry.canceledTaskIds.add("cancel")
        update(canceled, TaskStatus.complete)
        assertEquals(TaskStatus.canceled.ordinal, next().second[0])
        update(canceled, TaskStatus.canceled)
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS))

        val again = StatusRequest("again", UpdateKind.status)
        TaskRegistry.tasksToReEnqueue.add(again)
        // A paused task waiting in tasksToReEnqueue is posted as enqueued, put back in the task
        // map through EnqueueRunner, and not stored.
        update(again, TaskStatus.paused)
        assertEquals(TaskStatus.enqueued.ordinal, next().second[0])
        assertTrue("again" in TaskStore.getTaskMap(prefs) && "again" !in stored("statusUpdate"))
        assertTrue(ShadowLog.getLogsForTag("EnqueueRunner").any { it.msg == "Re-enqueue batch done" })
    }

    @Test
    fun resumeDataAndStoredUpdates() {
        hostTakes = false
        val task = StatusRequest("resume")
        val resumeData = ResumeData(task, "partial", 100L)
        // resumeTask keeps the data in localResumeData and posts the partial data, its size and
        // null; the refused post is then stored as JSON.
        runBlocking { DownloadTaskHelper.resumeTask(resumeData, prefs) }
        assertEquals(resumeData, TaskRegistry.localResumeData["resume"])
        assertEquals("resumeData" to listOf("partial", 100L, null), next())
        eventually { stored("resumeData")["resume"] == json.encodeToString(ResumeData.serializer(), resumeData) }

        val update = TaskStatusUpdate(task, TaskStatus.failed, null, null, null, null, null, null)
        // The last argument picks the stored form: 0 stores the update encoded as JSON, 1 stores
        // the given string unchanged.
        StatusUpdateStorer(task, update, prefs, null, 0).invoke(null)
        assertEquals(json.encodeToString(TaskStatusUpdate.serializer(), update), stored("statusUpdate")["resume"])
        StatusUpdateStorer(task, "as posted", prefs, null, 1).invoke(null)
        // storeMapEntry adds to the existing map, so the resume entry survives beside the new one.
        DownloadTaskHelper.storeMapEntry("com.bbflight.background_downloader.statusUpdateMap.v2", "other", "x", prefs)
        assertEquals(mapOf("resume" to "as posted", "other" to "x"), stored("statusUpdate"))
    }
}
