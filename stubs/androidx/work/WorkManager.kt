// Stand-in for androidx.work's WorkManager (its library needs generated Android resources that this
// build does not make): keeps a record of each work (id, tags, state); cancelling sets CANCELLED.
package androidx.work

import android.content.Context
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

class WorkRequest(val tags: Set<String>) {
    val id: UUID = UUID.randomUUID()
}

class WorkInfo(val id: UUID, val tags: Set<String>, @Volatile var state: State) {
    enum class State { ENQUEUED, CANCELLED }
}

class Operation {
    val result: Future<Unit> = CompletableFuture.completedFuture(Unit)
}

class WorkManager private constructor() {
    private val works = ConcurrentHashMap<UUID, WorkInfo>()

    /**
     * Only records the work as ENQUEUED and never runs it, whereas WorkManager schedules and
     * executes the worker through further states.
     */
    fun enqueue(request: WorkRequest): Operation {
        works[request.id] = WorkInfo(request.id, request.tags, WorkInfo.State.ENQUEUED)
        return Operation()
    }

    fun cancelAllWorkByTag(tag: String): Operation {
        works.values.filter { tag in it.tags }.forEach { it.state = WorkInfo.State.CANCELLED }
        return Operation()
    }

    fun cancelWorkById(id: UUID): Operation {
        works[id]?.state = WorkInfo.State.CANCELLED
        return Operation()
    }

    fun getWorkInfoById(id: UUID): Future<WorkInfo?> = CompletableFuture.completedFuture(works[id])

    companion object {
        private val instance = WorkManager()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
