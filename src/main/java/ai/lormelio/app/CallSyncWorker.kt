package ai.lormelio.app

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONObject

/**
 * Uploads pending call records and their matched recordings to the Lormelio backend, then deletes
 * the local recordings the backend has confirmed.
 *
 * A run started by [enqueueForCall] handles only the record named in its input data; every other
 * run handles all pending records.
 */
class CallSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /** What one HTTP exchange came to: a response, or no token to send it with. */
    private class Reply(val code: Int, val body: String, val noToken: Boolean = false)

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) { sync() }

    private fun sync(): Result {
        val context = applicationContext
        val onlyCallLogId = inputData.getString(KEY_CALL_LOG_ID)
        Log.d(TAG, "[CallSync] START callLogId=${onlyCallLogId ?: "all"} attempt=$runAttemptCount")

        if (!AuthTokenManager.hasAuth(context)) {
            Log.d(TAG, "[CallSync] No auth session configured, nothing to do")
            return Result.success()
        }
        val db = CallRecordDatabaseHelper.getInstance(context)

        if (AuthTokenManager.getAuthState(context) == AuthTokenManager.AuthState.REAUTH_REQUIRED) {
            Log.w(TAG, "[CallSync] Uploads skipped: REAUTH_REQUIRED")
        } else {
            val records = if (onlyCallLogId != null) {
                listOfNotNull(db.getCallRecord(onlyCallLogId))
            } else {
                db.getPendingRecords()
            }
            Log.d(TAG, "[CallSync] ${records.size} record(s) to upload")
            for (listed in records) {
                if (!db.claimForUpload(listed.callLogId)) continue
                // A row left in UPLOADING by any path below goes back to the status it had.
                val fallback = if (listed.uploadStatus == "UPLOADING") "PENDING" else listed.uploadStatus
                val keepGoing = try {
                    // Read again once claimed: a recording may have been matched since the listing.
                    db.getCallRecord(listed.callLogId)?.let { upload(db, it) } ?: true
                } finally {
                    db.rollbackUploadClaim(listed.callLogId, fallback)
                }
                // Without a token the next records would fail the same way: they wait for the next run.
                if (!keepGoing) break
            }
        }

        deleteConfirmedRecordings(db, onlyCallLogId)

        if (AuthTokenManager.getAuthState(context) == AuthTokenManager.AuthState.REAUTH_REQUIRED) {
            return Result.success()
        }
        val workLeft = if (onlyCallLogId != null) {
            db.getPendingRecords().any { it.callLogId == onlyCallLogId }
        } else {
            db.hasPendingRecords()
        }
        Log.d(TAG, "[CallSync] END workLeft=$workLeft")
        return if (workLeft) Result.retry() else Result.success()
    }

    /**
     * Sends one claimed record (the call, unless the backend already has it, then its recording)
     * and marks the outcome. Returns false when no access token could be had.
     */
    private fun upload(db: CallRecordDatabaseHelper, record: NativeCallRecord): Boolean {
        val context = applicationContext
        val id = record.callLogId
        val token = AuthTokenManager.getValidAccessToken(context)
        if (token.isNullOrBlank()) {
            markNoToken(db, id)
            return false
        }
        val baseUrl = AuthTokenManager.getApiBaseUrl(context)

        try {
            val needsRecording = record.recordingMatched && !record.backendRecordingConfirmed
            var backendCallId = record.backendCallId
            if (backendCallId == null) {
                val json = callJson(record).toString().toRequestBody(JSON)
                val reply = send(token) { bearer ->
                    Request.Builder().url("$baseUrl/api/public/calls")
                        .addHeader("Authorization", "Bearer $bearer")
                        .post(json)
                        .build()
                }
                if (!reply.isSuccess()) return markFailure(db, id, reply, "CALL")
                val newId = JSONObject(reply.body).optString("id")
                if (newId.isBlank()) {
                    db.markFailed(id, true, "CALL_NO_ID: HTTP ${reply.code} body=${reply.body.take(200)}")
                    return true
                }
                // Stored at once, so a later failure of the recording never sends the call twice.
                db.markSuccess(id, newId)
                backendCallId = newId
                Log.d(TAG, "[CallSync] callLogId=$id CALL_SENT backendCallId=$newId")
            } else if (!needsRecording) {
                db.markSuccess(id, backendCallId)
            }
            if (!needsRecording) return true

            val recordingPath = record.recordingPath
            val body = if (recordingPath.isNullOrBlank()) null else recordingBody(Uri.parse(recordingPath))
            if (body == null) {
                db.markFailed(id, false, "RECORDING_UNREADABLE: '${recordingPath ?: ""}' not found")
                return true
            }
            val reply = send(token) { bearer ->
                Request.Builder().url("$baseUrl/api/public/calls/$backendCallId/recording")
                    .addHeader("Authorization", "Bearer $bearer")
                    .post(body)
                    .build()
            }
            if (!reply.isSuccess()) return markFailure(db, id, reply, "RECORDING")
            if (JSONObject(reply.body).optBoolean("recording_confirmed", false)) {
                db.markRecordingConfirmed(id, backendCallId)
                Log.d(TAG, "[CallSync] callLogId=$id RECORDING_CONFIRMED backendCallId=$backendCallId")
            } else {
                db.markFailed(id, true, "RECORDING_NOT_CONFIRMED: body=${reply.body.take(200)}")
            }
        } catch (e: IOException) {
            Log.w(TAG, "[CallSync] callLogId=$id network error: ${e.message}")
            db.markFailed(id, true, "NETWORK_ERROR: ${e.message}")
        } catch (e: Exception) {
            // Such as a lost folder grant (given back by choosing the folder again) or a reply
            // that is not JSON.
            Log.e(TAG, "[CallSync] callLogId=$id upload error: ${e.message}", e)
            db.markFailed(id, true, "${e.javaClass.simpleName}: ${e.message}")
        }
        return true
    }

    /**
     * Sends the request with [token]; a 401 gets one forced token refresh and one more send.
     */
    private fun send(token: String, request: (String) -> Request): Reply {
        val first = execute(request(token))
        if (first.code != 401) return first
        Log.w(TAG, "[CallSync] HTTP 401, forcing a token refresh")
        val fresh = AuthTokenManager.getValidAccessToken(applicationContext, forceRefresh = true)
        if (fresh.isNullOrBlank()) return Reply(401, first.body, noToken = true)
        return execute(request(fresh))
    }

    private fun execute(request: Request): Reply =
        httpClient.newCall(request).execute().use { response ->
            Reply(response.code, response.body?.string() ?: "")
        }

    private fun Reply.isSuccess() = !noToken && code in 200..299

    /** Marks a reply that is not a success; returns false when there is no token to go on with. */
    private fun markFailure(db: CallRecordDatabaseHelper, id: String, reply: Reply, what: String): Boolean {
        val detail = "${what}_HTTP_${reply.code}: ${reply.body.take(200)}"
        Log.w(TAG, "[CallSync] callLogId=$id $detail")
        when {
            reply.noToken -> {
                markNoToken(db, id)
                return false
            }
            reply.code == 401 -> db.markAuthPending(id, "AUTH_REJECTED: $detail")
            reply.code in 400..499 -> db.markFailed(id, false, detail)
            else -> db.markFailed(id, true, detail)
        }
        return true
    }

    private fun markNoToken(db: CallRecordDatabaseHelper, id: String) {
        when (AuthTokenManager.getAuthState(applicationContext)) {
            AuthTokenManager.AuthState.REAUTH_REQUIRED ->
                db.markReauthRequired(id, "REAUTH_REQUIRED: session is no longer valid")
            AuthTokenManager.AuthState.AUTH_TEMPORARY_FAILURE ->
                db.markAuthTemporaryFailure(id, "REFRESH_FAILED: temporary token refresh failure")
            else -> db.markAuthPending(id, "No valid auth token")
        }
    }

    /** The call as the backend takes it: the record's call fields plus the device and agent ids. */
    private fun callJson(record: NativeCallRecord): JSONObject {
        val context = applicationContext
        return JSONObject().apply {
            put("call_log_id", record.callLogId)
            put("phone_number", record.phoneNumber)
            put("direction", record.direction)
            put("call_type", record.callType)
            put("raw_android_type", record.rawAndroidType)
            put("start_timestamp", record.startTimestamp)
            put("duration_seconds", record.durationSeconds)
            put("estimated_end_timestamp", record.estimatedEndTimestamp)
            put("status", record.status)
            put("cached_name", record.cachedName ?: JSONObject.NULL)
            put("phone_account_id", record.phoneAccountId ?: JSONObject.NULL)
            put("recording_matched", record.recordingMatched)
            put("created_at", record.createdAt)
            put("device_installation_id", AuthTokenManager.getDeviceInstallationId(context))
            put("agent_id", AuthTokenManager.getAgentId(context) ?: JSONObject.NULL)
            put("org_id", AuthTokenManager.getOrgId(context) ?: JSONObject.NULL)
        }
    }

    /**
     * A body streaming the recording from its URI (opened again for each send), or null when the
     * recording is gone.
     */
    private fun recordingBody(uri: Uri): RequestBody? {
        val resolver = applicationContext.contentResolver
        try {
            resolver.openInputStream(uri)?.close() ?: return null
        } catch (e: FileNotFoundException) {
            return null
        }
        val type = resolver.getType(uri)?.takeIf { it.startsWith("audio/") }?.toMediaTypeOrNull()
            ?: "application/octet-stream".toMediaType()
        return object : RequestBody() {
            override fun contentType(): MediaType = type
            override fun writeTo(sink: BufferedSink) {
                val input = resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
                input.source().use { sink.writeAll(it) }
            }
        }
    }

    /** Deletes the local recordings the backend has confirmed and marks each result. */
    private fun deleteConfirmedRecordings(db: CallRecordDatabaseHelper, onlyCallLogId: String?) {
        for (record in db.getPendingDeleteRecords()) {
            if (onlyCallLogId != null && record.callLogId != onlyCallLogId) continue
            val path = record.recordingPath
            if (path.isNullOrBlank()) {
                db.markLocalDeleteFailed(record.callLogId, false, "NO_RECORDING_PATH")
                continue
            }
            val result = RecordingStorageHelper.deleteRecording(applicationContext, Uri.parse(path))
            Log.d(TAG, "[CallSync] callLogId=${record.callLogId} LOCAL_DELETE success=${result.success} reason=${result.reason}")
            if (result.success) {
                db.markLocalDeleteSuccess(record.callLogId)
            } else {
                db.markLocalDeleteFailed(record.callLogId, result.reason != RecordingStorageHelper.REASON_UNSUPPORTED_URI, result.reason)
            }
        }
    }

    companion object {
        private const val TAG = "Lormelio"
        const val WORK_NAME = "lormelio-call-sync"
        const val PERIODIC_WORK_NAME = "lormelio-call-sync-periodic"
        const val RECONCILIATION_WORK_NAME = "lormelio-call-reconciliation-periodic"
        const val KEY_CALL_LOG_ID = "callLogId"

        private val JSON = "application/json; charset=utf-8".toMediaType()

        private val httpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        private fun networkConstraints() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        private fun oneTimeRequest(callLogId: String?): OneTimeWorkRequest {
            val builder = OneTimeWorkRequest.Builder(CallSyncWorker::class.java)
                .setConstraints(networkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            if (callLogId != null) builder.setInputData(workDataOf(KEY_CALL_LOG_ID to callLogId))
            return builder.build()
        }

        /**
         * Uploads every pending record once a network is there. A request made while a run is
         * going is appended after it, so records added meanwhile are not left for the periodic run.
         */
        fun enqueue(context: Context) {
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                oneTimeRequest(null)
            )
            Log.d(TAG, "[CallSync] WORK_SCHEDULED uniqueWork=$WORK_NAME")
        }

        /** Uploads the one record [callLogId] once a network is there. */
        fun enqueueForCall(context: Context, callLogId: String) {
            val name = "$WORK_NAME-call-$callLogId"
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                name,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                oneTimeRequest(callLogId)
            )
            Log.d(TAG, "[CallSync] WORK_SCHEDULED uniqueWork=$name")
        }

        /**
         * Keeps the two periodic works enqueued: the upload every 15 minutes with a network, and
         * the call-log reconciliation every 15 minutes. Works already enqueued are kept.
         */
        fun reconcileWorkers(context: Context) {
            val workManager = WorkManager.getInstance(context.applicationContext)
            val upload = PeriodicWorkRequest.Builder(CallSyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(networkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            workManager.enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, upload)
            val reconciliation = PeriodicWorkRequest.Builder(CallReconciliationWorker::class.java, 15, TimeUnit.MINUTES)
                .build()
            workManager.enqueueUniquePeriodicWork(RECONCILIATION_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, reconciliation)
            Log.d(TAG, "[CallSync] PERIODIC_WORK_KEPT $PERIODIC_WORK_NAME, $RECONCILIATION_WORK_NAME")
        }
    }
}
