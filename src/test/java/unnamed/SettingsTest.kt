/*
 * Robolectric tests of the file-backed preference store: a write and read round trip through
 * FileWriteTask and FileReadTask, WorkTaskRunner kinds that rewrite a Repository or set a boolean
 * setting, and TaskSuspendLambda cases 12 to 14, chosen by the last constructor argument. Files go
 * in the app's files directory; store builds a KeyStore from pairs and call runs a lambda as a
 * one-argument suspend function.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val dir = RuntimeEnvironment.getApplication().filesDir
    private val a = PreferenceKey("a")
    private val b = PreferenceKey("b")

    private fun store(vararg pairs: Pair<PreferenceKey, Any>) = KeyStore(hashMapOf(*pairs))

    /**
     * Blocks the test thread until the suspend lambda returns its value.
     */
    @Suppress("UNCHECKED_CAST")
    private fun call(lambda: TaskSuspendLambda, value: Any?) = runBlocking { (lambda as suspend (Any?) -> Any?)(value) }

    @Test
    fun fileWriteTaskWritesReadableDataAndFailsOnceClosed() = runBlocking {
        val task = FileWriteTask(File(dir, "write.properties"))
        // One value of each stored type, plus a string holding = and a newline, so the read must
        // give back both the types and the exact text.
        val data = store(a to true, b to "x=y\nz", PreferenceKey("i") to 7, PreferenceKey("l") to 8L,
            PreferenceKey("f") to 1.5f, PreferenceKey("d") to 2.25)
        task.write(data)
        assertEquals(data.asMap(), FileReadTask(task.file).read().asMap())
        task.close()
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { task.write(data) } }
        assertEquals("This scope has already been closed.", e.message)
    }

    @Test
    fun kind0TransformsRepositoryDataAndWritesIt() = runBlocking {
        val file = File(dir, "repo.properties")
        // Adds one to a, treating a missing a as 0; two runs with fresh Repository objects reach 2
        // only because each run reads what the last wrote to the file.
        val increment: (KeyStore) -> KeyStore = { it.toMutable().apply { this[a] = (it.asMap()[a] as Int? ?: 0) + 1 } }
        repeat(2) { WorkTaskRunner(Repository(file), increment, false).invoke() }
        assertEquals(mapOf(a to 2), Repository(file).read().asMap())
    }

    @Test
    fun kind2SetsBooleanPreference() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Kind 2 stores the boolean under the given name in settingsStore, false as well as true.
        WorkTaskRunner("dark", SettingsHost(context), true, 2).invoke()
        WorkTaskRunner("sound", SettingsHost(context), false, 2).invoke()
        assertEquals(mapOf(PreferenceKey("dark") to true, PreferenceKey("sound") to false), settingsStore(context).read().asMap())
    }

    @Test
    fun case13TellsWhetherAnyWantedKeyIsMissing() {
        val data = store(a to 1, b to 2)
        fun missing(wanted: Set<String>?) = call(TaskSuspendLambda(wanted, null, 13), data)
        // c is absent, so the answer is true; KeySets.ALL also counts as missing here, while an
        // empty or null set gives false.
        assertEquals(true, missing(setOf("a", "c")))
        assertEquals(true, missing(KeySets.ALL))
        assertEquals(false, missing(setOf("a", "b")))
        assertEquals(false, missing(emptySet()))
        assertEquals(false, missing(null))
    }

    @Test
    fun case14RemovesNamedKeysOrClearsAll() = runBlocking {
        val repository = Repository(File(dir, "edit.properties"))
        editStore(repository) { it[a] = 1; it[b] = 2 }
        @Suppress("UNCHECKED_CAST")
        fun removal(names: List<String>?) = TaskSuspendLambda(names, null, 14) as suspend (KeyStore) -> Unit
        // Named keys are removed and the absent c is ignored; a null list then clears every key.
        editStore(repository, removal(listOf("a", "c")))
        assertEquals(mapOf(b to 2), repository.read().asMap())
        editStore(repository, removal(null))
        assertEquals(emptyMap<PreferenceKey, Any>(), repository.read().asMap())
        // The null list checks that the store is editable before clearing it.
        assertThrows(IllegalStateException::class.java) { call(TaskSuspendLambda(null, null, 14), repository.read()) }
        Unit
    }

    @Test
    fun case12RunsBlockOnScopeDispatcherAndReturnsItsResult() = runBlocking {
        val suspending: suspend CoroutineScope.() -> Any? = { delay(20); Thread.currentThread().name }
        val immediate: suspend CoroutineScope.() -> Any? = { "now" }
        withContext(Dispatchers.IO) {
            // The block's delay runs on an IO dispatcher worker thread, and the block's result
            // comes back as the case's result.
            assertTrue((call(TaskSuspendLambda(suspending, null, 12), this) as String).startsWith("DefaultDispatcher-worker"))
            assertEquals("now", call(TaskSuspendLambda(immediate, null, 12), this))
        }
        Unit
    }
}
