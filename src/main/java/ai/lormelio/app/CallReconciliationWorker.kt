package ai.lormelio.app

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Rescans the call log for calls that the observer missed and stores them; when it stored any, the
 * upload worker is enqueued.
 */
class CallReconciliationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val reason = inputData.getString(KEY_REASON) ?: "unknown"
        Log.d(TAG, "[CallReconciliationWorker] START reason=$reason")
        return try {
            val stored = CallLogManager.runReconciliation(applicationContext)
            Log.d(TAG, "[CallReconciliationWorker] DONE reason=$reason stored=$stored")
            if (stored > 0) {
                CallSyncWorker.enqueue(applicationContext)
            }
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "[CallReconciliationWorker] Reconciliation failed: ${e.message}", e)
            Result.failure()
        }
    }

    companion object {
        private const val TAG = "Lormelio"
        const val WORK_NAME = "lormelio-call-reconciliation"
        private const val KEY_REASON = "reason"

        fun enqueue(context: Context, delaySeconds: Long, reason: String) {
            try {
                val request = OneTimeWorkRequest.Builder(CallReconciliationWorker::class.java)
                    .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                    .setInputData(Data.Builder().putString(KEY_REASON, reason).build())
                    .build()
                // REPLACE restarts the delay on each trigger, so a burst of triggers runs one scan.
                WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    request
                )
                Log.d(TAG, "[CallReconciliationWorker] WORK_SCHEDULED delay=${delaySeconds}s reason=$reason")
            } catch (e: Exception) {
                Log.e(TAG, "[CallReconciliationWorker] Failed to schedule reconciliation: ${e.message}", e)
            }
        }
    }
}
