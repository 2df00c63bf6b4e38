/*
 * Stores app preferences as a java.util.Properties file, tagging each value with a type letter so
 * it reads back with the same type. settingsStore shares one Repository per file, and its Mutex
 * makes edits run one at a time. editStore edits a mutable copy, while RepositoryUpdateJob applies
 * a transform; both write the result through the repository's writer. Stores read from disk are
 * read-only, so every edit goes through toMutable first.
 */
package unnamed

import android.content.Context
import java.io.File
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The scope of one preferences file. Once closed, it can neither be read nor written. */
open class FileReadTask(val file: File) {
    /**
     * Atomic, so a close on one thread is seen by a read on another. Nothing here ever clears it
     * once set.
     */
    val closed = AtomicBoolean(false)

    fun close() = closed.set(true)

    /** The stored preferences, read-only. A file not written yet reads as empty. */
    fun read(): KeyStore {
        check(!closed.get()) { "This scope has already been closed." }
        // use closes the input stream even when parsing throws.
        return if (file.exists()) file.inputStream().use(DataSerializer::readFrom) else KeyStore(mutable = false)
    }
}

/**
 * Preferences as java.util.Properties lines. Each value starts with a letter for its type (b, i, l,
 * f, d or s for Boolean, Int, Long, Float, Double, String), so it reads back as the same type.
 */
object DataSerializer {
    fun writeTo(data: Any?, out: OutputStream) {
        // For example, key "count" holding Int 5 is written as count=i5, and key "mode" holding
        // "on" as mode=son. Any other value type throws IllegalArgumentException while the lines
        // are being built, before anything is stored.
        val lines = Properties()
        (data as KeyStore).asMap().forEach { (key, value) -> lines[key.name] = "${typeLetter(value)}$value" }
        lines.store(out, null)
    }

    fun readFrom(input: InputStream): KeyStore {
        // load reads the same key=value format that store writes and unescapes the keys and
        // values.
        val lines = Properties().apply { load(input) }
        // Built with mutable false, so the returned store rejects edits until it is copied with
        // toMutable.
        return KeyStore(lines.entries.associateTo(HashMap()) { (name, line) -> PreferenceKey(name as String) to parse(line as String) }, false)
    }

    private fun typeLetter(value: Any) = when (value) {
        is Boolean -> 'b'
        is Int -> 'i'
        is Long -> 'l'
        is Float -> 'f'
        is Double -> 'd'
        is String -> 's'
        else -> throw IllegalArgumentException("Unsupported preference value: $value")
    }

    /**
     * The first character picks the type and the rest is the value, so "i5" gives Int 5 and
     * "btrue" gives true. toBoolean is true only for "true", ignoring case. The letter s, or any
     * unknown letter, returns the rest as a String. A malformed number throws
     * NumberFormatException.
     */
    private fun parse(line: String): Any = line.substring(1).let {
        when (line[0]) {
            'b' -> it.toBoolean()
            'i' -> it.toInt()
            'l' -> it.toLong()
            'f' -> it.toFloat()
            'd' -> it.toDouble()
            else -> it
        }
    }
}

/** Flushes instead of closing, so the owner of the stream can still sync and close it. */
class NonClosingOutputStream(out: OutputStream) : FilterOutputStream(out) {
    /**
     * FilterOutputStream would otherwise write the array one byte at a time. This override passes
     * it to the wrapped stream in one call.
     */
    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

    /**
     * Leaves out open, so writing through this wrapper can never close the underlying stream.
     */
    override fun close() = flush()
}

/**
 * Keys are equal when their names are equal, which lets a key rebuilt from the file find entries
 * stored under an equal key.
 */
data class PreferenceKey(@JvmField val name: String)

object KeySets {
    /** Stands for every key. Compared by identity, so it is a set of its own, not an empty set. */
    @JvmField
    val ALL: Set<String> = Collections.unmodifiableSet(HashSet())
}

/** Preferences by key. Stores read from a file are read-only; edits go to a copy from toMutable. */
class KeyStore(
    @JvmField val entries: MutableMap<PreferenceKey, Any> = HashMap(),
    private val mutable: Boolean = true,
) {
    /**
     * Returns a read-only view over entries, not a copy, so later edits to this store show through
     * it.
     */
    fun asMap(): Map<PreferenceKey, Any> = Collections.unmodifiableMap(entries)

    fun checkMutable() = check(mutable) { "This KeyStore is read-only: edit a copy from toMutable()." }

    fun remove(key: PreferenceKey) {
        checkMutable()
        entries.remove(key)
    }

    operator fun set(key: PreferenceKey, value: Any) {
        checkMutable()
        entries[key] = value
    }

    /**
     * Copies the entries into a new HashMap and uses the default mutable true. Edits to the copy
     * never reach this store, and an edit on the original still fails checkMutable.
     */
    fun toMutable() = KeyStore(HashMap(entries))
}

/** A preferences file whose transactions run one at a time. */
class Repository(file: File) {
    /**
     * A coroutine Mutex, so a transaction can suspend while holding it without blocking a thread.
     */
    private val lock = Mutex()
    val writer = FileWriteTask(file)

    fun read() = writer.read()

    /** Runs job holding the lock. flag true means the caller already holds it (it is not reentrant). */
    suspend fun <T> runInTransaction(flag: Boolean, job: suspend () -> T): T = if (flag) job() else lock.withLock { job() }
}

/**
 * Reads the repository's data, applies transform (a plain (KeyStore) -> KeyStore) and writes and
 * returns the result. flag is runInTransaction's: this job takes no lock of its own.
 */
class RepositoryUpdateJob(
    private val repository: Repository,
    private val transform: Function1<*, *>,
    @Suppress("UNUSED_PARAMETER") flag: Boolean,
) : suspend () -> KeyStore {
    /**
     * The data is read, transformed and then written, so a transform that throws leaves the file
     * untouched.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(): KeyStore =
        (transform as (KeyStore) -> KeyStore)(repository.read()).also { repository.writer.write(it) }
}

/**
 * getOrPut on a ConcurrentHashMap puts only if the key is absent, so callers that race all receive
 * the one Repository kept for a file, even if an extra one is built and dropped.
 */
private val stores = ConcurrentHashMap<File, Repository>()

/** The settings of the app, in a file under filesDir. One Repository per file, so edits serialize. */
fun settingsStore(context: Context): Repository =
    File(context.filesDir, "settings.properties").let { stores.getOrPut(it) { Repository(it) } }

/** Runs job on a mutable copy of the store's data inside its transaction, then writes and returns the copy. */
suspend fun editStore(store: Repository, job: suspend (KeyStore) -> Unit): KeyStore = store.runInTransaction(false) {
    // The read, the edit and the write all run inside the lock, so two editStore calls on one
    // repository never interleave. If job throws, nothing is written.
    store.read().toMutable().also {
        job(it)
        store.writer.write(it)
    }
}

/** An editStore job that sets the boolean preference key to flag. */
class SetPreferenceJob(private val key: PreferenceKey, private val flag: Boolean) : suspend (KeyStore) -> Unit {
    override suspend fun invoke(store: KeyStore) {
        // Stores a Boolean, which DataSerializer writes with the letter b and reads back as a
        // Boolean.
        store[key] = flag
    }
}

class SettingsHost(val context: Context)
