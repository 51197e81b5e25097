/*
 * Uploads queued messages from a local outbox to a remote budget API in pages of up to 200, as a
 * background WorkManager job. enqueue schedules the job under one unique name, so repeated
 * triggers queue behind each other instead of running in parallel. doWork reads the sync key from
 * Prefs, sends each page, removes it from Outbox and records a count and label through markSent.
 * Each failure is mapped to retry or failure with its own cap on attempts, and its reason is saved
 * in lastError.
 */
package com.galvonex.gpayledger.sync

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.galvonex.gpayledger.data.Prefs
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drains the outbox to the site. Enqueued as unique work; the drain loops
 * until the queue is empty. A batch is cleared from the outbox only after the
 * site has answered for it.
 */
class UploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Every branch returns a Result, which WorkManager uses to decide whether to run the job again
     * with the backoff set in enqueue.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val prefs = Prefs(ctx)
        val outbox = Outbox(ctx)
        val key = prefs.syncKey
        if (key == null) {
            // captured messages stay in the outbox until a key is set
            prefs.lastError = "No sync key yet: paste it in the app"
            // runAttemptCount counts earlier attempts of this request, so a missing key is retried
            // at most 30 times before the job fails.
            return@withContext if (runAttemptCount < 30) Result.retry() else Result.failure()
        }
        return@withContext try {
            // An empty outbox skips the loop and returns success at once.
            var batch = outbox.loadAll(200)
            while (batch.isNotEmpty()) {
                val outcomes = BudgetApi.send(key, "phone", batch)
                // only now, with the site's answer in hand, does the local copy
                // go away
                outbox.remove(batch.map { it.id })

                // Outcomes flagged already are not counted; if every outcome is already known, the
                // label falls back to the batch size, such as "200 message(s)".
                val fresh = outcomes.filter { !it.already }
                val last = fresh.lastOrNull()
                val label = last?.let { describe(it) } ?: "${batch.size} message(s)"
                prefs.markSent(fresh.size, label)
                Log.i(TAG, "sent ${batch.size}: $label")

                // a short page means the queue is empty; don't re-query
                if (batch.size < 200) break
                batch = outbox.loadAll(200)
            }
            Result.success()
        } catch (e: BudgetApi.HttpError) {
            Log.w(TAG, "upload: $e")
            when {
                // the site refused the key; the outbox is untouched
                e.code == 401 || e.code == 403 -> {
                    prefs.lastError = "The site refused the sync key"
                    // Key refusals retry up to 10 times, other HTTP errors up to 20 and network
                    // errors up to 30.
                    if (runAttemptCount < 10) Result.retry() else Result.failure()
                }
                // a malformed request won't get better; request timeout and rate limiting will
                e.code in 400..499 && e.code != 408 && e.code != 429 -> {
                    prefs.lastError = e.message
                    outbox.remove(outbox.loadAll(200).map { it.id })
                    Result.failure()
                }
                else -> {
                    prefs.lastError = e.message
                    if (runAttemptCount < 20) Result.retry() else Result.failure()
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "upload offline: $e")
            prefs.lastError = e.message
            if (runAttemptCount < 30) Result.retry() else Result.failure()
        } catch (e: Exception) {
            Log.e(TAG, "upload broken", e)
            prefs.lastError = e.toString()
            Result.failure()
        }
    }

    companion object {
        private const val TAG = "GPayLedger"
        private const val DRAIN = "drain"

        fun enqueue(context: Context) {
            // The job runs only while a network is connected, and retries back off exponentially
            // from 30 seconds.
            val req = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("upload")
                .build()

            // APPEND_OR_REPLACE chains a new request after a pending drain, or starts a new chain
            // if the earlier one failed or was cancelled.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(DRAIN, ExistingWorkPolicy.APPEND_OR_REPLACE, req)
        }

        fun describe(o: BudgetApi.Outcome): String {
            // The sign is dropped and two decimals are kept, so -45.5 becomes "₹45.50"; a null
            // amount gives an empty part, which the blank filter removes.
            val amt = o.amount?.let { "₹" + String.format(Locale.ENGLISH, "%.2f", abs(it)) } ?: ""
            // Uses the first non-null of payee, account and kind.
            val who = o.payee ?: o.account ?: o.kind
            val detail = listOf(amt, who).filter { it.isNotBlank() }.joinToString(" ")
            // Any unrecognised status falls through to the waiting text.
            return when (o.status) {
                "recorded" -> "Recorded $detail"
                "duplicate" -> "$detail (already known)"
                "skipped" -> "$detail (not a transaction)"
                else -> "$detail: waiting in the log"
            }
        }
    }
}
