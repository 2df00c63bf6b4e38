/*
 * Gathers the interfaces, small holders and enums that the rest of the program passes around. Only
 * a few pieces have behaviour. ClockSync keeps one process-wide start state, alongside two lock
 * objects. HelperInternal keeps a TextView's input filters in step with an enabled flag.
 * ProgressDispatcher's companion gives Java code static calls that forward progress and state
 * changes to a host.
 */
package unnamed

import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.text.InputFilter
import android.widget.TextView
import androidx.emoji2.viewsintegration.EmojiInputFilter
import java.io.IOException
import java.util.Date

interface Seeker {
    fun read(input: MediaInput): Long
    fun createSeekIndex(): SeekIndex
    fun startSeek(position: Long)
}

interface MediaInitializer {
    @Throws(IOException::class)
    fun initExtractor(extractor: MediaExtractor, data: Any)
    fun initRetriever(retriever: MediaMetadataRetriever, data: Any)
}

interface LoaderFactory {
    fun build(factory: LoaderRegistry): ModelLoader
}

interface TaskLifecycle {
    fun teardown()
}

interface Startable {
    fun start()
}

interface ConfigProvider {
    fun get(): Any?
}

interface Component {
    fun extract(holder: PayloadHolder): Any?
}

/** The start time, set once by the first start. */
object ClockSync {
    val lock = Any()
    val stateLock = Any()
    var started = false
    var baseTime = 0L
    /**
     * Reads wall-clock milliseconds since the epoch, not a monotonic clock, so the difference
     * between two readings can jump when the system time changes.
     */
    fun currentTime() = System.currentTimeMillis()
}

class ClockSource(val kind: Int)

enum class Priority { DEFAULT, HIGHEST, VERY_LOW }

enum class SchedulerFlag { DEVICE_IDLE }

/**
 * Being a data class, two configs are equal when delta, maxDelay and flags are all equal, and
 * flags compare as sets.
 */
data class PriorityConfig(val delta: Long, val maxDelay: Long, val flags: Set<*>)

class QueueConfig(val clock: ClockSource, val configs: Map<Priority, PriorityConfig>)

fun interface PayloadHolder {
    fun payload(): Any?
}

class NotificationData(val intent: Intent)

/** The caller's registry of loaders, by model and data class. */
fun interface LoaderRegistry {
    fun build(model: Class<*>, data: Class<*>): ModelLoader
}

interface ModelLoader

class UriStreamLoader(val loader: ModelLoader, val kind: Int) : ModelLoader

class UrlStreamLoader(val loader: ModelLoader) : ModelLoader

class RemoteUrl

class DateAdapterFactory(adapterClass: Class<*>) : DateAdapter(adapterClass) {
    /**
     * Returns the very Date instance it is given, unchanged.
     */
    override fun adapt(newDate: Date) = newDate
}

enum class KeyType { SYMMETRIC }

data class KeyTemplate(val typeUrl: String, val keyClass: Class<*>, val keyType: KeyType)

object Config {
    /**
     * initialize only ever sets this to true, so calling it again has no further effect.
     */
    var initialized = false

    @JvmStatic
    fun initialize() {
        initialized = true
    }
}

data class SerializationFunctions(val kind: Int)

data class ConstructorFunctions(val kind: Int)

data class PrimitiveBinding(val keyClass: Class<*>, val primitiveClass: Class<*>, val constructor: ConstructorFunctions)

class EnvelopeAeadKey

class KmsEnvelopeAeadKey

abstract class TextViewHelper {
    abstract fun setEnabled(enabled: Boolean)
    abstract fun setEnabledInternal(enabled: Boolean)
    abstract fun getFilters(filters: Array<InputFilter>): Array<InputFilter>
}

/** While [enabled], the TextView's filters hold one emoji input filter. */
class HelperInternal(private val textView: TextView) {
    /**
     * A JvmField, so Java reads the flag directly. setEnabledInternal changes it without touching
     * the TextView, so the filters follow only at the next setEnabled, or when a caller applies
     * getFilters itself.
     */
    @JvmField var enabled = false
    /**
     * Created once per helper and reused, so enabling again never adds a second instance of this
     * filter.
     */
    private val emojiFilter = EmojiInputFilter(textView)

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        // Rebuilds the list from the TextView's current filters and assigns it back, so the change
        // applies at once.
        textView.filters = getFilters(textView.filters)
    }

    fun setEnabledInternal(enabled: Boolean) {
        this.enabled = enabled
    }

    fun getFilters(filters: Array<InputFilter>): Array<InputFilter> {
        // Drops every EmojiInputFilter, this helper's or another one, so at most one remains and
        // it sits last. For example, [A, Emoji, B] gives [A, B, emojiFilter] when enabled and [A,
        // B] when disabled.
        val others = filters.filter { it !is EmojiInputFilter }
        return (if (enabled) others + emojiFilter else others).toTypedArray()
    }
}

/** Set once the emoji library is loaded. */
class EmojiState {
    companion object {
        @JvmField var instance: EmojiState? = null
    }
}

abstract class ForwardingBase(host: ProgressDispatcher) {
    abstract fun onProgressUpdate(percentage: Int)
    abstract fun onStateChange(state: Int)
}

/** The host that receives progress and state changes. */
interface ProgressDispatcher {
    fun onProgressUpdate(percentage: Int)
    fun onStateChange(state: Int)

    companion object {
        @JvmStatic
        fun dispatchProgressUpdate(host: ProgressDispatcher, percentage: Int) = host.onProgressUpdate(percentage)

        @JvmStatic
        fun dispatchStateChange(host: ProgressDispatcher, state: Int) = host.onStateChange(state)
    }
}

interface Filter

interface TaskResult

interface Connection

interface Callback

interface Payload
