/*
 * Holds storage-access helpers for a host plugin. They resolve document uris, query and release
 * persisted uri permissions, render thumbnails and describe picked documents. Requests arrive as
 * handler objects that carry the plugin or a context source, and they report back through success,
 * error, deliver or finish. The work itself sits in job classes that are invoked with a coroutine
 * scope and return their result directly.
 */
package unnamed

import android.content.Context
import android.content.UriPermission
import android.graphics.Bitmap
import android.graphics.Point
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Size
import androidx.documentfile.provider.DocumentFile
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope

/**
 * A uri that resolves to a document that does not exist is turned into null too. Callers therefore
 * get null both for a uri that does not resolve and for a missing document.
 */
object DocumentResolver {
    /** The document a (tree or single) uri names, or null when it does not resolve to one. */
    @JvmStatic
    fun fromUri(context: Context, uri: Uri): DocumentFile? =
        (if (DocumentsContract.isTreeUri(uri)) DocumentFile.fromTreeUri(context, uri)
        else DocumentFile.fromSingleUri(context, uri))?.takeIf { it.exists() }
}

/** The host's plugin: its context and the persisted URI permissions it holds. */
class StoragePlugin(val context: Context) {
    /**
     * Built pointing back at this plugin, so it always reaches the plugin's current context and
     * content resolver.
     */
    @JvmField val permissions = PermissionStore(this)
}

/**
 * In queryPermissions, && binds before ||. Any other non-null key keeps no permissions at all.
 * With key "uri" and a null value, every permission is kept, because every string starts with the
 * empty string.
 */
class PermissionStore(@JvmField val host: StoragePlugin) {
    /** The persisted URI permissions; key "uri" keeps those whose uri starts with value, a null key keeps all. */
    fun queryPermissions(key: String?, value: String?): ArrayList<UriPermission> =
        host.context.contentResolver.persistedUriPermissions
            .filterTo(ArrayList()) { key == null || key == "uri" && it.uri.toString().startsWith(value.orEmpty()) }

    /**
     * Rebuilds the mode flags from the permission itself, with bit 1 for read and bit 2 for write,
     * so a read-write grant is released with 1 or 2 = 3.
     */
    fun releasePermission(permission: UriPermission) =
        host.context.contentResolver.releasePersistableUriPermission(
            permission.uri,
            (if (permission.isReadPermission) 1 else 0) or (if (permission.isWritePermission) 2 else 0)
        )
}

/** A permission request from the host; it receives the result. */
abstract class UriPermissionJob(
    @JvmField val plugin: StoragePlugin,
    @JvmField val queryKey: String?,
    @JvmField val queryValue: String?
) {
    abstract fun success(result: Any?)
    abstract fun error(message: String?)
}

/** A request about the directory `doc`; the host receives the result. */
abstract class DocumentCallback(@JvmField val plugin: StoragePlugin) {
    /**
     * Must be assigned before first use. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var doc: DocumentFile
    abstract fun success(result: Any?)
    abstract fun error(message: String?)
}

open class PermissionHolder(@JvmField val plugin: StoragePlugin)

fun interface ContextSource {
    fun context(): Context
}

/** A thumbnail request for `doc`; the host receives the thumbnail or the error message. */
abstract class PreviewHandler(val contextSource: ContextSource, val doc: DocumentFile) {
    abstract fun deliver(result: Any?)
    abstract fun finish(message: String?)
}

/** A picker request; the host receives the description of the document picked. `doc` is the host's own. */
abstract class OpenDocumentHandler(val contextSource: ContextSource, val doc: Any?) {
    abstract fun finish(result: Any?)
}

enum class OutputFormat { PNG, JPEG }

/** A thumbnail: the document's uri, the image size and the encoded image. */
class DocumentMetadata(val uri: Uri, val width: Int, val height: Int, val bytes: ByteArray) {
    /**
     * bytes goes into the map as the same array, not a copy, so later changes to the array show
     * through the map.
     */
    fun toMap(): Map<String, Any?> =
        mapOf("uri" to uri.toString(), "width" to width, "height" to height, "bytes" to bytes)
}

/**
 * Loads `doc`'s thumbnail at `size`, scaled down to at most `maxSize` on its longer side and encoded
 * in `format`. The first argument order uses ContentResolver.loadThumbnail (API 29) and gives the map;
 * the second uses DocumentsContract.getDocumentThumbnail and gives the DocumentMetadata, or null.
 */
class ThumbnailJob private constructor(
    private val doc: DocumentFile,
    private val size: Size,
    private val context: Context,
    private val maxSize: Int,
    private val format: OutputFormat,
    private val legacy: Boolean
) {
    constructor(doc: DocumentFile, format: OutputFormat, context: Context, size: Size, maxSize: Int) :
        this(doc, size, context, maxSize, format, false)

    constructor(doc: DocumentFile, size: Size, context: Context, maxSize: Int, format: OutputFormat) :
        this(doc, size, context, maxSize, format, true)

    operator fun invoke(scope: CoroutineScope): Any? {
        val resolver = context.contentResolver
        // A null thumbnail from the provider ends the job with null before any scaling or
        // encoding.
        var bitmap = if (legacy)
            DocumentsContract.getDocumentThumbnail(resolver, doc.uri, Point(size.width, size.height), null) ?: return null
        else resolver.loadThumbnail(doc.uri, size, null)
        // For example, a 1000 x 500 thumbnail with maxSize 250 gives a scale of 0.25 and a 250 x
        // 125 bitmap. A thumbnail already within maxSize gives a scale of 1 or more and keeps its
        // own size, because it is never scaled up.
        val scale = maxSize.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale < 1) bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        val out = ByteArrayOutputStream()
        // OutputFormat's names match Bitmap.CompressFormat's PNG and JPEG, so valueOf maps them
        // directly. Quality 100 is the highest, and lossless PNG ignores it.
        bitmap.compress(Bitmap.CompressFormat.valueOf(format.name), 100, out)
        val metadata = DocumentMetadata(doc.uri, bitmap.width, bitmap.height, out.toByteArray())
        // The two paths differ only here: the legacy path returns the object, and the other
        // returns its map.
        return if (legacy) metadata else metadata.toMap()
    }
}

/** Gives the document the picker returned: a tree when `flag` is set, else a single document. */
class DocumentOpenJob(
    private val context: Context,
    private val uri: Uri,
    private val flag: Boolean,
    @Suppress("UNUSED_PARAMETER") doc: Any?
) {
    operator fun invoke(scope: CoroutineScope): DocumentFile? =
        if (flag) DocumentFile.fromTreeUri(context, uri) else DocumentFile.fromSingleUri(context, uri)
}

/** An event stream: the host attaches `sink` while it listens; errors go out under `errorCode`. */
open class ChannelOwner(val errorCode: String) {
    @JvmField var sink: EventSinkHandle? = null
}

class ProgressChannelOwner(errorCode: String) : ChannelOwner(errorCode)
