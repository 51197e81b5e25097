/*
 * Stand-in for androidx.work, which no registry here serves: only the members GPay Ledger calls.
 * WorkManager really runs each request's CoroutineWorker on a background thread, one request
 * after another per unique work name, and runs it again after the request's exponential backoff
 * when the worker returns retry. Constraints are kept but not checked.
 */
package androidx.work

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

enum class NetworkType { CONNECTED }

enum class BackoffPolicy { EXPONENTIAL }

enum class ExistingWorkPolicy { APPEND_OR_REPLACE }

class WorkerParameters(val runAttemptCount: Int)

abstract class CoroutineWorker(context: Context, private val params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    val runAttemptCount: Int get() = params.runAttemptCount

    abstract suspend fun doWork(): Result

    enum class Result {
        SUCCESS, RETRY, FAILURE;

        companion object {
            fun success() = SUCCESS
            fun retry() = RETRY
            fun failure() = FAILURE
        }
    }
}

class Constraints private constructor(val requiredNetworkType: NetworkType?) {
    class Builder {
        private var network: NetworkType? = null
        fun setRequiredNetworkType(type: NetworkType) = apply { network = type }
        fun build() = Constraints(network)
    }
}

class OneTimeWorkRequest private constructor(
    val workerClass: Class<out CoroutineWorker>,
    val backoffMillis: Long,
    val tags: Set<String>,
) {
    class Builder(private val workerClass: Class<out CoroutineWorker>) {
        private var backoffMillis = 30_000L
        private val tags = mutableSetOf<String>()
        /**
         * Drops the constraints, so work runs without a network, unlike WorkManager, which holds a
         * request until its constraints are met.
         */
        fun setConstraints(constraints: Constraints) = this
        fun setBackoffCriteria(policy: BackoffPolicy, delay: Long, unit: TimeUnit) =
            apply { backoffMillis = unit.toMillis(delay) }
        fun addTag(tag: String) = apply { tags.add(tag) }
        fun build() = OneTimeWorkRequest(workerClass, backoffMillis, tags)
    }
}

class WorkManager private constructor(private val context: Context) {

    /**
     * The policy is ignored: each request joins the end of its name's queue.
     */
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        synchronized(chains) {
            val chain = chains.getOrPut(name) { ArrayDeque() }
            chain.addLast(request)
            if (chain.size == 1) thread.execute { run(chain, 0) }
        }
    }

    private fun run(chain: ArrayDeque<OneTimeWorkRequest>, attempt: Int) {
        val request = synchronized(chains) { chain.first() }
        val result = try {
            val worker = request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(attempt))
            runBlocking { worker.doWork() }
        } catch (e: Exception) {
            CoroutineWorker.Result.FAILURE
        }
        if (result == CoroutineWorker.Result.RETRY) {
            // 30 s, 60 s, 120 s … capped at five hours, as WorkManager does
            val delay = minOf(request.backoffMillis shl minOf(attempt, 20), 5 * 3_600_000L)
            thread.schedule({ run(chain, attempt + 1) }, delay, TimeUnit.MILLISECONDS)
        } else synchronized(chains) {
            chain.removeFirst()
            if (chain.isNotEmpty()) thread.execute { run(chain, 0) }
        }
    }

    companion object {
        private val chains = HashMap<String, ArrayDeque<OneTimeWorkRequest>>()
        /**
         * One daemon thread runs every queue, so unlike WorkManager, work under different names
         * never runs at once, and queued work is lost when the JVM exits instead of being
         * persisted.
         */
        private val thread = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "WorkManager").apply { isDaemon = true }
        }

        fun getInstance(context: Context) = WorkManager(context.applicationContext)
    }
}
