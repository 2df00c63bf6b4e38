/*
 * Robolectric tests of how a task ends and how bytes move: WorkTaskRunner finishing a TaskRunner
 * (kind 3), TransferJob copying a download (kind 0) or sending an upload body (kind 1), and single
 * TaskSuspendLambda cases. A local HttpServer records each request as URI and body in received;
 * the listener collects finished ids in order. TaskRegistry's collections are global, so reset
 * clears them, with ShadowLog, around each test.
 */
package unnamed

import android.util.Log
import androidx.work.*
import androidx.work.WorkInfo.State.*
import com.sun.net.httpserver.HttpServer
import java.io.*
import java.net.*
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import unnamed.TaskStatus.*

@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = SharedUtils.getPreferences(ctx)
    private val wm = WorkManager.getInstance(ctx)
    private val finished = mutableListOf<String>()
    private val posts = LinkedBlockingQueue<Pair<String, Any>>()
    private val received = LinkedBlockingQueue<String>()
    // Port 0 lets the system pick a free port; the request is recorded before the 200 reply, which
    // has no body.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { received += "${it.requestURI} ${it.requestBody.readBytes().decodeToString()}"; it.sendResponseHeaders(200, -1); it.close() }
        start()
    }

    @Before
    fun setUp() = reset().also { TaskRegistry.taskListener = TaskListener { finished += it.taskId } }

    @After
    fun tearDown() = reset().also { server.stop(0) }

    private fun reset() = TaskRegistry.run {
        backgroundChannel = null; taskListener = null
        activeTasks.clear(); bytesRemaining.clear(); canceledTaskTimes.clear(); suppressedWorkIds.clear(); runningWorkIds.clear()
        ShadowLog.reset()
    }

    // Enqueues work tagged taskId=<id>, the tag the cancelling cases match on, and returns its
    // UUID.
    private fun work(id: String) = WorkRequest(setOf("taskId=$id")).also { wm.enqueue(it) }.id
    private fun state(id: UUID) = wm.getWorkInfoById(id).get()!!.state
    private fun map(key: String) = JSONObject(prefs.getString("com.bbflight.background_downloader.$key.v2", "{}")!!)
    private fun saved(id: String) = map("taskStatusMap").optString(id)
    private fun runner(id: String, updates: UpdateKind = UpdateKind.status, retries: Int = 0, workId: Any? = null) =
        TaskRunner(TaskWorker(StatusRequest(id, updates, retries), workId?.toString(), ctx))

    // Sets up what finishing looks at: the runner in activeTasks, the work id in runningWorkIds
    // when given, and isStopped; the status goes in a Ref holder.
    private fun finish(id: String, status: TaskStatus, workId: Any? = null, retries: Int = 0, stopped: Boolean = false) = runBlocking {
        val runner = runner(id, retries = retries, workId = workId).also { it.task.isStopped = stopped; TaskRegistry.activeTasks[id] = it }
        workId?.let { TaskRegistry.runningWorkIds += "$it" }
        WorkTaskRunner(runner, Ref.ObjectRef<TaskStatus>().apply { element = status }).invoke()
    }

    // Runs case n of TaskSuspendLambda with the given receiver and argument on Dispatchers.IO,
    // blocking until it returns.
    @Suppress("UNCHECKED_CAST")
    private fun run(receiver: Any?, argument: Any?, n: Int) =
        runBlocking { withContext(Dispatchers.IO, TaskSuspendLambda(receiver, argument, null, n) as suspend CoroutineScope.() -> Any?) }

    private fun copy(input: InputStream, out: OutputStream, runner: TaskRunner, length: Long, scope: CoroutineScope? = null) =
        CompletableDeferred<TaskStatus>().also {
            runBlocking { TransferJob(input, ByteArray(8192), it, Ref.IntRef(), out, runner, runner.task.info, length)(scope ?: this) }
        }

    @Test
    fun kind3FinishesAndSavesStatusUnlessRetrying() {
        val w = work("t1")
        finish("t1", complete, w)
        assertFalse(TaskRegistry.activeTasks.containsKey("t1") || "$w" in TaskRegistry.runningWorkIds)
        assertEquals("complete", saved("t1"))
        assertTrue(map("statusUpdateMap").has("t1"))
        assertEquals(ENQUEUED, state(w)) // not stopped: work left alone
        // A failure with a retry left saves no status, one with none left saves failed; both still
        // reach the listener.
        finish("t2", failed, retries = 1)
        finish("t3", failed)
        assertEquals("" to "failed", saved("t2") to saved("t3"))
        assertEquals(listOf("t1", "t2", "t3"), finished)
    }

    @Test
    fun kind3NoFinishEventForSuppressedWorkOrCancelWithoutWorkId() {
        val w = work("s1")
        TaskRegistry.suppressedWorkIds += "$w"
        // Finishing suppressed work uses up the suppression and sends no finish event; a cancel
        // without a work id saves canceled but sends none either.
        finish("s1", complete, w)
        assertFalse("$w" in TaskRegistry.suppressedWorkIds)
        finish("s2", canceled)
        assertEquals("canceled", saved("s2"))
        finish("s3", canceled, work("s3"))
        finish("s1", complete, w) // suppression was used up
        assertEquals(listOf("s3", "s1"), finished)
    }

    @Test
    fun kind3CancelsStoppedWorkUnlessCancelledAndLogsBadIds() {
        val w = work("c1")
        val done = work("c2").also { wm.cancelWorkById(it) }
        finish("c1", complete, w, stopped = true)
        finish("c2", complete, done, stopped = true)
        // c2 is already CANCELLED and gets no info log; bad-id cannot be cancelled and gives the
        // only warning.
        finish("c3", complete, "bad-id", stopped = true)
        assertEquals(CANCELLED, state(w))
        val logs = ShadowLog.getLogsForTag("TaskRunner")
        assertEquals(listOf("Cancelled work $w of taskId c1 after a WorkManager stop"), logs.filter { it.type == Log.INFO }.map { it.msg })
        assertTrue(logs.single { it.type == Log.WARN }.msg.startsWith("Could not cancel work bad-id of taskId c3: "))
    }

    @Test
    fun kind0CopiesCountsAndReportsProgressBelowOne() {
        // Queues only progress posts; every other method is answered true without being recorded.
        TaskRegistry.backgroundChannel = BackgroundChannel { m, t, a -> m != "progressUpdate" || posts.add(t.taskId to a) }
        val (data, reads) = ByteArray(8192) { it.toByte() } to mutableListOf<Int>()
        // Notes the length asked for on each read: a full 8192-byte read, then one more that finds
        // the end.
        val input = object : ByteArrayInputStream(data) { override fun read(b: ByteArray, o: Int, n: Int) = super.read(b, o, n).also { reads += n } }
        val runner = runner("p", UpdateKind.progress)
        TaskRegistry.bytesRemaining["p"] = 10000L
        val out = ByteArrayOutputStream()
        assertEquals(complete, copy(input, out, runner, 8192).getCompleted())
        assertArrayEquals(data, out.toByteArray())
        assertEquals(listOf(8192, 8192), reads)
        // bytesRemaining drops by the bytes copied: 10000 - 8192 = 1808.
        assertEquals(8192L to 1808L, runner.bytesTransferred to TaskRegistry.bytesRemaining["p"])
        // Although all 8192 of 8192 bytes were copied, the progress posted is 0.999, not 1.0.
        assertEquals("p" to listOf(0.999, 8192L, -1.0, -1000L), posts.poll(5, SECONDS))
    }

    @Test
    fun kind0FailsWhenInactiveAndCompletesExceptionallyOnError() {
        val out = ByteArrayOutputStream()
        // A scope whose Job is already cancelled makes the copy end as failed before writing
        // anything.
        val inactive = CoroutineScope(Job().apply { cancel() })
        assertEquals(failed, copy(ByteArray(100).inputStream(), out, runner("f"), 100, inactive).getCompleted())
        assertEquals(0, out.size())
        val broken = object : InputStream() { override fun read(): Int = throw IOException("boom") }
        // The read error does not escape runBlocking; it completes the deferred exceptionally with
        // the IOException.
        assertEquals("boom", copy(broken, out, runner("e"), 100).getCompletionExceptionOrNull()?.message)
    }

    @Test
    fun kind1SkipsAndSendsAtMostLengthBytes() {
        val conn = URL("http://127.0.0.1:${server.address.port}/up").openConnection(Proxy.NO_PROXY) as HttpURLConnection
        conn.doOutput = true
        val runner = UploadTaskRunner(TaskWorker(StatusRequest("u"), null, ctx))
        val skip = Ref.LongRef().apply { element = 2 }
        // The Ref skips the first 2 bytes and the length caps the upload at 5, so the server
        // receives 23456.
        val status = runBlocking { TransferJob("x", "0123456789".byteInputStream(), skip, 5, conn, runner, null)(this) }
        assertEquals(complete to 200, status to conn.responseCode)
        assertEquals("/up 23456", received.poll(5, SECONDS))
        // A stream may skip fewer bytes per call than asked for.
        val stepwise = object : FilterInputStream("0123456789".byteInputStream()) {
            override fun skip(n: Long) = super.skip(minOf(n, 1))
        }
        val resumed = URL("http://127.0.0.1:${server.address.port}/up").openConnection(Proxy.NO_PROXY) as HttpURLConnection
        resumed.doOutput = true
        // Skipping one byte per call still reaches offset 2, so the body matches the first upload.
        runBlocking { TransferJob("x", stepwise, skip, 5, resumed, runner, null)(this) }
        assertEquals(200 to "/up 23456", resumed.responseCode to received.poll(5, SECONDS))
    }

    @Test
    fun cases0And1CancelWorkTaggedWithTaskId() {
        val (a, b, ab) = listOf("a", "b", "ab").map(::work)
        // Case 0 cancels through the given WorkManager by exact tag, so work tagged taskId=ab is
        // untouched.
        run(wm, "a", 0)
        assertEquals(CANCELLED to ENQUEUED, state(a) to state(ab))
        run(DownloadHost().apply { applicationContext = ctx }, "b", 1)
        assertEquals(CANCELLED to ENQUEUED, state(b) to state(ab))
        assertThrows(UninitializedPropertyAccessException::class.java) { run(DownloadHost(), "ab", 1) }
    }

    @Test
    fun case2StoresOrRemovesCallbackHandle() {
        val host = DownloadHost().apply { applicationContext = ctx }
        val key = "com.bbflight.background_downloader.callbackDispatcherRawHandle"
        // Case 2 saves a Long handle under the key and removes the key for null.
        run(host, 42L, 2)
        assertEquals(42L, prefs.getLong(key, 0))
        run(host, null, 2)
        assertFalse(prefs.contains(key))
    }

    @Test
    fun case3IsTrueOnlyForInitialRangeAtOrBefore() {
        fun before(a: ByteRange) = TaskSuspendLambda(null, ByteRange(10), null, 3).invoke(a, null)
        // Against ByteRange(10), InitialRange 5 and 10 give true and 11 false; a plain
        // ByteRange(5) gives false.
        assertEquals(listOf(true, true, false, false),
            listOf(InitialRange(5), InitialRange(10), InitialRange(11), ByteRange(5)).map(::before))
    }

    @Test
    fun case16OpensThroughProxyOrDirect() {
        val port = server.address.port
        fun open(url: String, proxy: Proxy?) = (run(URL(url), proxy, 16) as HttpURLConnection).responseCode
        // Through the proxy the local server sees the absolute URL as request URI; with no body
        // the record ends in a space.
        assertEquals(200, open("http://example.invalid/p", Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))))
        assertEquals("http://example.invalid/p ", received.poll(5, SECONDS))
        assertEquals(200, open("http://127.0.0.1:$port/d", null))
        assertEquals("/d ", received.poll(5, SECONDS))
    }
}
