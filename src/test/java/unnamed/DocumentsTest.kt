/*
 * Robolectric tests for storage-access code against a fake ContentProvider registered under the
 * "docs.test" authority. DocsProvider answers only for "dir" and "a.png"; any other id yields an
 * empty cursor or a FileNotFoundException, which drives each not-found branch. setUp writes an 8x6
 * PNG to the cache directory and gives it to the provider. Tests run suspend lambdas through
 * SharedUtils.runBlocking and collect callback output in results. They check thumbnails,
 * descriptions of picked documents, persisted-permission cleanup, document lookups, permission
 * handling and event-channel sends.
 */
package unnamed

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.util.Size
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileNotFoundException
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Documents "dir" (a directory) and "a.png"; any other id is gone. */
class DocsProvider : ContentProvider() {
    lateinit var png: File
    private val docs = mapOf("dir" to Document.MIME_TYPE_DIR, "a.png" to "image/png")
    override fun onCreate() = true
    /**
     * An unknown id returns a cursor with no rows, which callers see as a missing document.
     */
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(projection).apply {
            // For both document and tree-document URIs built below, the last path segment is the
            // document id.
            val id = uri.lastPathSegment!!
            docs[id]?.let { mime ->
                addRow(projection!!.map {
                    // "_data" is filled with "/data/<id>", which the variant-15 test expects back;
                    // every other requested column gets 0L.
                    when (it) { Document.COLUMN_MIME_TYPE -> mime; "_data" -> "/data/$id"; Document.COLUMN_DISPLAY_NAME -> id; else -> 0L }
                })
            }
        }
    override fun openTypedAssetFile(uri: Uri, filter: String, opts: Bundle?): AssetFileDescriptor {
        if (uri.lastPathSegment !in docs) throw FileNotFoundException("gone")
        // Every known id, "dir" included, opens the same PNG; a length of -1 reads to the end of
        // the file.
        return AssetFileDescriptor(ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY), 0, -1)
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Thumbnails need native graphics (ImageDecoder) and the test JVM flag --add-opens java.base/java.io=ALL-UNNAMED. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val plugin = StoragePlugin(ctx)
    private val results = mutableListOf<Any?>()
    private fun tree(id: String) = DocumentsContract.buildTreeDocumentUri("docs.test", id)
    private fun doc(id: String) = DocumentsContract.buildDocumentUri("docs.test", id)
    /**
     * Runs a suspend lambda to completion and returns its result.
     */
    private fun run(lambda: Function2<*, *, *>) = SharedUtils.runBlocking(EmptyCoroutineContext, lambda)
    private fun persisted() = ctx.contentResolver.persistedUriPermissions.map { it.uri }

    /**
     * The context can be swapped so a test can make the resolver fail; success and error both
     * append to results.
     */
    private fun job(context: Context = ctx) = object : UriPermissionJob(StoragePlugin(context), "uri", "content://docs.test/") {
        override fun success(result: Any?) { results += result }
        override fun error(message: String?) { results += "error: $message" }
    }

    @Before
    fun setUp() {
        val png = File(ctx.cacheDir, "a.png")
        // The 8x6 bitmap is encoded losslessly, so decoders see exactly those dimensions.
        png.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // setupContentProvider registers and creates the provider, so the PNG is assigned after
        // creation and before any test queries it.
        Robolectric.setupContentProvider(DocsProvider::class.java, "docs.test").png = png
    }

    @Test
    fun thumbnailLoaderDeliversBothBranchesAndFinishesOnError() = runBlocking {
        fun holder(id: String) = object : PreviewHandler(ContextSource { ctx }, DocumentFile.fromSingleUri(ctx, doc(id))!!) {
            // Encoded bytes are dropped; only uri, width and height are compared.
            override fun deliver(result: Any?) { results += (result as Map<*, *>?)?.filterKeys { it != "bytes" } }
            override fun finish(message: String?) { results += "finish: $message" }
        }
        // With the flag set, 4 yields a 4x3 result (the 8x6 image halved with its aspect kept);
        // with it clear the result stays 8x6 despite 100 being passed; "gone" makes the provider
        // throw, and the handler finishes with that message.
        ThumbnailLoader(true, holder("a.png"), Size(8, 6), 4, OutputFormat.PNG)()
        ThumbnailLoader(false, holder("a.png"), Size(8, 6), 100, OutputFormat.JPEG)()
        ThumbnailLoader(true, holder("gone"), Size(8, 6), 4, OutputFormat.PNG)()
        val uri = doc("a.png").toString()
        assertEquals(listOf(
            mapOf("uri" to uri, "width" to 4, "height" to 3),
            mapOf("uri" to uri, "width" to 8, "height" to 6),
            "finish: gone"
        ), results)
    }

    @Test
    fun workTaskRunnerDescribesPickedDocument() = runBlocking {
        val handler = object : OpenDocumentHandler(ContextSource { ctx }, null) {
            override fun finish(result: Any?) { results += (result as Map<*, *>)["name"] }
        }
        // A document URI and, with the flag set, a tree URI are both described by their display
        // names.
        WorkTaskRunner(handler, Intent().setData(doc("a.png")), false, 1)()
        WorkTaskRunner(handler, Intent().setData(tree("dir")), true, 1)()
        assertEquals(listOf("a.png", "dir"), results)
    }

    @Test
    fun uriPermissionCleanupQueriesAndReleasesGoneDocuments() {
        // Flags 3 grant read and write, so each permission can be persisted.
        ctx.contentResolver.takePersistableUriPermission(tree("dir"), 3)
        ctx.contentResolver.takePersistableUriPermission(tree("gone"), 3)
        // Variant 0 lists persisted permissions in grant order.
        assertEquals(listOf(tree("dir"), tree("gone")), (run(UriPermissionCleanup(job(), null, 0)) as List<*>).map { (it as android.content.UriPermission).uri })
        // Variant 1 releases permissions whose documents are gone, keeping "dir", and reports true
        // to the job's success.
        assertEquals(Unit, run(UriPermissionCleanup(job(), null, 1)))
        assertEquals(listOf(tree("dir")), persisted())
        // A resolver that throws sends the exception message to the job's error instead of
        // escaping.
        val broken = object : ContextWrapper(ctx) { override fun getContentResolver() = throw IllegalStateException("no resolver") }
        run(UriPermissionCleanup(job(broken), null, 1))
        assertEquals(listOf(true, "error: no resolver"), results)
    }

    @Test
    fun documentCases() {
        val dir = File(ctx.cacheDir, "d").apply { mkdirs(); File(this, "x.txt").writeText("hi") }
        // Variant 4 describes a DocumentFile; the directory's name is "d".
        assertEquals("d", (run(TaskSuspendLambda(DocumentFile.fromFile(dir), ctx, null, 4)) as Map<*, *>)["name"])
        val callback = object : DocumentCallback(plugin) {
            override fun success(result: Any?) { results += (result as Map<*, *>?)?.get("size") }
            override fun error(message: String?) { results += message }
        }
        callback.doc = DocumentFile.fromFile(dir)
        // Variant 5 looks up a child by name in callback.doc: "x.txt" yields its size of 2 bytes
        // ("hi"), and "none" adds null to results.
        assertEquals(Unit, run(TaskSuspendLambda(callback, "x.txt", null, 5)))
        run(TaskSuspendLambda(callback, "none", null, 5))
        assertEquals(listOf(2L, null), results)
        // Variant 15 returns the provider's "_data" path, or null for a missing document.
        assertEquals("/data/a.png", run(TaskSuspendLambda(ctx, doc("a.png"), null, 15)))
        assertNull(run(TaskSuspendLambda(ctx, doc("gone"), null, 15)))
    }

    @Test
    fun permissionCasesTakeDescribeAndRelease() {
        val holder = PermissionHolder(plugin)
        // Variant 11 takes the permission even for "gone" and returns null there, so both tree
        // URIs end up persisted.
        assertEquals(true, (run(TaskSuspendLambda(holder, tree("dir"), null, 11)) as Map<*, *>)["isDirectory"])
        assertNull(run(TaskSuspendLambda(holder, tree("gone"), null, 11)))
        assertEquals(listOf(tree("dir"), tree("gone")), persisted())
        // Destructuring follows grant order: "dir" first, then "gone".
        val (kept, gone) = ctx.contentResolver.persistedUriPermissions
        // Variant 8 describes a permitted tree; for a gone document it returns null and releases
        // that permission.
        assertEquals("dir", (run(TaskSuspendLambda(kept, job(), null, 8)) as Map<*, *>)["name"])
        assertNull(run(TaskSuspendLambda(gone, job(), null, 8)))
        assertEquals(listOf(tree("dir")), persisted())
    }

    @Test
    fun channelCasesSendToSinkOrReturnNull() {
        // Each owner is paired with its first variant: that variant sends an error, and the next
        // one sends a value.
        for ((owner, first) in listOf(ChannelOwner("E") to 6, ProgressChannelOwner("P") to 9)) {
            // With no sink attached, both variants return null and nothing is sent.
            assertNull(run(TaskSuspendLambda(owner, "lost", null, first)))
            assertNull(run(TaskSuspendLambda(owner, 0, null, first + 1)))
            val sink = EventSinkImpl()
            owner.sink = sink
            assertEquals(Unit, run(TaskSuspendLambda(owner, "bad", null, first)))
            assertEquals(Unit, run(TaskSuspendLambda(owner, 5, null, first + 1)))
            // The error arrives as a list of the owner's error code, the message and null details;
            // the value arrives as is.
            assertEquals(listOf(listOf(owner.errorCode, "bad", null), 5), sink.sent)
        }
    }
}
