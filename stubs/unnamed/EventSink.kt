// Stand-in for the host engine's event sink (the end of an event stream): keeps what it was sent.
package unnamed

interface EventSinkHandle

class EventSinkImpl : EventSinkHandle {
    val sent = mutableListOf<Any?>()

    fun success(event: Any?) {
        sent += event
    }

    fun error(code: String?, message: String?, details: Any?) {
        sent.add(listOf(code, message, details))
    }
}
