/*
 * Serializes a value into the inherited file unless it has been closed, then syncs the descriptor
 * so the bytes reach storage before the stream closes.
 */
package unnamed

import java.io.File
import java.io.FileOutputStream

class FileWriteTask(file: File) : FileReadTask(file) {
    suspend fun write(data: Any?) {
        check(!closed.get()) { "This scope has already been closed." }
        FileOutputStream(file).use {
            DataSerializer.writeTo(data, NonClosingOutputStream(it))
            it.fd.sync()
        }
    }
}
