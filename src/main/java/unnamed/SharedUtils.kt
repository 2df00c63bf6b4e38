/*
 * Provides static helpers for Java callers. One returns the app's default SharedPreferences.
 * Another bridges into kotlinx.coroutines.runBlocking with an untyped two-argument function. A
 * third describes a document as a map.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.documentfile.provider.DocumentFile
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

object SharedUtils {
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Blocks the calling thread until the block finishes and returns the block's result. The cast
     * is unchecked, so block must really be a suspend CoroutineScope.() -> Any?.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    @Throws(InterruptedException::class)
    fun runBlocking(context: CoroutineContext, block: Function2<*, *, *>): Any? =
        kotlinx.coroutines.runBlocking(context, block as suspend CoroutineScope.() -> Any?)

    /** The one description of a document (the context is the caller's), or null when it does not exist. */
    @JvmStatic
    fun describeDocument(doc: DocumentFile, context: Context): Map<String, Any?>? =
        if (!doc.exists()) null else mapOf(
            "uri" to doc.uri.toString(),
            "name" to doc.name,
            "type" to doc.type,
            "isDirectory" to doc.isDirectory,
            "size" to doc.length(),
            "lastModified" to doc.lastModified()
        )
}
