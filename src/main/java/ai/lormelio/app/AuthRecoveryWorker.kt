package ai.lormelio.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Network-constrained background worker for recovering authentication sessions.
 */
class AuthRecoveryWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        android.util.Log.d("Lormelio", "[AuthRecoveryWorker] START auth recovery execution")

        // 1. Verify current state
        val currentState = AuthTokenManager.getAuthState(context)
        if (currentState == AuthTokenManager.AuthState.REAUTH_REQUIRED) {
            android.util.Log.w("Lormelio", "[AuthRecoveryWorker] Aborting: session is permanently invalid (REAUTH_REQUIRED)")
            return Result.failure()
        }

        // 2. Try to obtain a valid token
        val validToken = AuthTokenManager.getValidAccessToken(context)
        if (!validToken.isNullOrBlank()) {
            android.util.Log.d("Lormelio", "[AuthRecoveryWorker] SUCCESS: valid token obtained -> restoring state to AUTH_VALID")
            // The state is set before onAuthRestored runs, so the restore flows see AUTH_VALID.
            AuthTokenManager.setAuthState(context, AuthTokenManager.AuthState.AUTH_VALID)
            // Trigger restoration flows
            AuthTokenManager.onAuthRestored(context)
            return Result.success()
        }

        // 3. No token: fail permanently if the session was invalidated, otherwise retry later
        if (AuthTokenManager.getAuthState(context) == AuthTokenManager.AuthState.REAUTH_REQUIRED) {
            android.util.Log.e("Lormelio", "[AuthRecoveryWorker] Refresh resulted in permanent invalidation -> REAUTH_REQUIRED")
            return Result.failure()
        }

        android.util.Log.w("Lormelio", "[AuthRecoveryWorker] Temporary refresh failure, scheduling retry")
        // The retry reuses the backoff and network constraint set in schedule().
        return Result.retry()
    }

    companion object {
        const val WORK_NAME = "lormelio-auth-recovery"

        fun schedule(context: Context) {
            try {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                // Exponential backoff from 10 seconds spaces retries at about 10 s, 20 s, 40 s and
                // so on, and each run also waits for a network connection.
                val request = OneTimeWorkRequest.Builder(AuthRecoveryWorker::class.java)
                    .setConstraints(constraints)
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        10_000L,
                        TimeUnit.MILLISECONDS
                    )
                    .build()

                // REPLACE cancels any pending or running recovery under this name, so only the
                // newest request stays scheduled.
                WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    request
                )
                android.util.Log.d("Lormelio", "[AuthRecoveryWorker] WORK_SCHEDULED uniqueWork=$WORK_NAME constraint=CONNECTED")
            } catch (e: Exception) {
                android.util.Log.e("Lormelio", "[AuthRecoveryWorker] Failed to schedule recovery worker: ${e.message}", e)
            }
        }
    }
}
