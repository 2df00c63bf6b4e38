/*
 * Builds a ThumbnailJob from the holder's document and a freshly obtained context, runs it on the
 * IO dispatcher and hands the outcome back to the holder. The hasVersion flag chooses which
 * ThumbnailJob constructor is used. It also chooses whether the result is delivered as it is or
 * cast to DocumentMetadata and turned into a map.
 */
package unnamed

import android.util.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThumbnailLoader(
    private val hasVersion: Boolean,
    private val holder: PreviewHandler,
    private val size: Size,
    private val maxSize: Int,
    private val format: OutputFormat
) {
    suspend operator fun invoke() {
        val contextSource = holder.contextSource
        try {
            if (hasVersion) {
                val doc = holder.doc
                val context = contextSource.context()
                val baseResult = withContext(Dispatchers.IO) {
                    ThumbnailJob(doc, format, context, size, maxSize)(this)
                }
                holder.deliver(baseResult)
            } else {
                val doc = holder.doc
                val context = contextSource.context()
                val result = withContext(Dispatchers.IO) {
                    ThumbnailJob(doc, size, context, maxSize, format)(this)
                }
                holder.deliver((result as DocumentMetadata?)?.toMap())
            }
        } catch (e: Exception) {
            holder.finish(e.message)
        }
    }
}
