package ai.lormelio.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.work.WorkManager
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the signed-in session (tokens, backend URL, sign-in service settings, recording folder)
 * in the app's preferences, refreshes the access token at the sign-in service when it is about
 * to expire, and tracks whether the session is valid, briefly unreachable or needs a new sign-in.
 */
object AuthTokenManager {
    private const val TAG = "Lormelio"
    private const val PREFS_NAME = "lormelio_auth_prefs"
    private const val OLD_PREFS_NAME = "calliq_auth_prefs"

    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_API_BASE_URL = "api_base_url"
    private const val KEY_FOLDER_URI = "folder_uri"
    private const val KEY_ORG_ID = "org_id"
    private const val KEY_AGENT_ID = "agent_id"
    private const val KEY_SUPABASE_URL = "supabase_url"
    private const val KEY_SUPABASE_KEY = "supabase_key"
    private const val KEY_EXPIRES_AT = "expires_at"
    private const val KEY_AUTH_STATE = "auth_state"
    private const val KEY_LAST_ERROR = "last_auth_error"
    private const val KEY_LAST_ERROR_CODE = "last_auth_error_code"
    private const val KEY_LAST_EVENT_AT = "last_auth_event_at"
    private const val KEY_LAST_EVENT_SOURCE = "last_auth_event_source"
    private const val KEY_LAST_EVENT_STATUS = "last_auth_event_status"
    private const val KEY_REFRESH_COUNTER = "refresh_counter"
    private const val KEY_LAST_REFRESH_AT = "last_refresh_at"
    private const val KEY_LAST_COUNTER_JUMP = "last_counter_jump"
    private const val KEY_HISTORY = "auth_history"
    private const val KEY_INSTALLATION_ID = "device_installation_id"
    private const val KEY_MIGRATION_CHECKED = "auth_migration_checked"

    /** A token with less than this left before expiresAt is refreshed before use. */
    private const val REFRESH_MARGIN_MS = 60_000L
    private const val HISTORY_LIMIT = 20

    enum class AuthState { AUTH_VALID, AUTH_TEMPORARY_FAILURE, REAUTH_REQUIRED }

    data class AuthDiagnostics(
        val timestamp: Long,
        val source: String?,
        val httpStatus: Int,
        val hasRefreshToken: Boolean,
        val sessionId: String?,
        val tokenIssuedAt: Long,
        val lastRefreshCounter: Long,
        val lastRefreshAt: Long,
        val lastCounterJump: String?
    )

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /** Held for the whole of a refresh, so concurrent callers refresh once. */
    private val refreshLock = Any()
    private val historyLock = Any()

    private fun prefs(context: Context): SharedPreferences {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.contains(KEY_MIGRATION_CHECKED)) migrateOldPrefs(context, prefs)
        return prefs
    }

    /**
     * Copies the values stored under the old prefs name when the new prefs are empty. The checked
     * flag it leaves keeps the copy from happening again, also after clearAuth.
     */
    @Synchronized
    private fun migrateOldPrefs(context: Context, prefs: SharedPreferences) {
        if (prefs.contains(KEY_MIGRATION_CHECKED)) return
        val editor = prefs.edit()
        if (prefs.all.isEmpty()) {
            val oldPrefs = context.applicationContext.getSharedPreferences(OLD_PREFS_NAME, Context.MODE_PRIVATE)
            for ((k, v) in oldPrefs.all) {
                when (v) {
                    is Long -> editor.putLong(k, v)
                    is Int -> editor.putInt(k, v)
                    is String -> editor.putString(k, v)
                    is Boolean -> editor.putBoolean(k, v)
                    is Float -> editor.putFloat(k, v)
                }
            }
            if (oldPrefs.all.isNotEmpty()) {
                Log.d(TAG, "[Auth] MIGRATION copied ${oldPrefs.all.size} values from $OLD_PREFS_NAME")
            }
        }
        editor.putBoolean(KEY_MIGRATION_CHECKED, true).commit()
    }

    fun checkAndRunAuthMigration(context: Context) {
        prefs(context)
    }

    fun saveAuthConfig(
        context: Context,
        accessToken: String,
        refreshToken: String,
        apiBaseUrl: String,
        folderUri: String?,
        orgId: String? = null,
        agentId: String? = null,
        supabaseUrl: String? = null,
        supabaseKey: String? = null,
        expiresAt: Long = 0L
    ) {
        // Optional values left null (or a blank folder) keep what is stored, so the short call
        // form does not drop the sign-in service settings saved by the full one.
        val editor = prefs(context).edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putString(KEY_API_BASE_URL, apiBaseUrl.trimEnd('/'))
            .putLong(KEY_EXPIRES_AT, expiresAt)
        if (!folderUri.isNullOrBlank()) editor.putString(KEY_FOLDER_URI, folderUri)
        if (orgId != null) editor.putString(KEY_ORG_ID, orgId)
        if (agentId != null) editor.putString(KEY_AGENT_ID, agentId)
        if (supabaseUrl != null) editor.putString(KEY_SUPABASE_URL, supabaseUrl.trimEnd('/'))
        if (supabaseKey != null) editor.putString(KEY_SUPABASE_KEY, supabaseKey)
        if (accessToken.isNotBlank()) {
            editor.putString(KEY_AUTH_STATE, AuthState.AUTH_VALID.name)
                .remove(KEY_LAST_ERROR)
                .remove(KEY_LAST_ERROR_CODE)
        }
        editor.commit()
        recordEvent(context, "save", 0, "tokenPresent=${accessToken.isNotBlank()} expiresAt=$expiresAt")
    }

    fun saveFolderUri(context: Context, folderUri: String) {
        prefs(context).edit().putString(KEY_FOLDER_URI, folderUri).apply()
    }

    /**
     * Signs out: every stored value goes except the installation id, the auth history and the
     * refresh counter, which keeps counting so a caller waiting on a refresh is never misled.
     */
    fun clearAuth(context: Context) {
        val prefs = prefs(context)
        val kept = setOf(KEY_INSTALLATION_ID, KEY_HISTORY, KEY_REFRESH_COUNTER, KEY_MIGRATION_CHECKED)
        val editor = prefs.edit()
        for (key in prefs.all.keys) {
            if (key !in kept) editor.remove(key)
        }
        editor.commit()
        recordEvent(context, "clear", 0, "session cleared")
    }

    fun getAccessToken(context: Context): String? = prefs(context).getString(KEY_ACCESS_TOKEN, null)

    fun getRefreshToken(context: Context): String? = prefs(context).getString(KEY_REFRESH_TOKEN, null)

    fun getApiBaseUrl(context: Context): String = prefs(context).getString(KEY_API_BASE_URL, null) ?: ""

    fun getRecordingFolderUri(context: Context): String? = prefs(context).getString(KEY_FOLDER_URI, null)

    fun getAgentId(context: Context): String? = prefs(context).getString(KEY_AGENT_ID, null)

    fun getOrgId(context: Context): String? = prefs(context).getString(KEY_ORG_ID, null)

    /** Epoch milliseconds; 0 when unknown. */
    fun getExpiresAt(context: Context): Long = prefs(context).getLong(KEY_EXPIRES_AT, 0L)

    fun hasAuth(context: Context): Boolean =
        !getAccessToken(context).isNullOrBlank() || !getRefreshToken(context).isNullOrBlank()

    /**
     * The stored state; with none stored, a stored session counts as valid and no session as
     * needing a sign-in.
     */
    fun getAuthState(context: Context): AuthState {
        val stored = prefs(context).getString(KEY_AUTH_STATE, null)
        val state = AuthState.entries.firstOrNull { it.name == stored }
        return state ?: if (hasAuth(context)) AuthState.AUTH_VALID else AuthState.REAUTH_REQUIRED
    }

    fun setAuthState(context: Context, state: AuthState) {
        val editor = prefs(context).edit().putString(KEY_AUTH_STATE, state.name)
        if (state == AuthState.AUTH_VALID) editor.remove(KEY_LAST_ERROR).remove(KEY_LAST_ERROR_CODE)
        editor.commit()
        Log.d(TAG, "[Auth] STATE=$state")
    }

    fun getLastAuthError(context: Context): String? = prefs(context).getString(KEY_LAST_ERROR, null)

    fun getLastAuthErrorCode(context: Context): String? = prefs(context).getString(KEY_LAST_ERROR_CODE, null)

    /**
     * Returns the stored access token while more than a minute is left before it expires (or its
     * expiry is unknown); otherwise, or when forced, refreshes it at the sign-in service. Blocking:
     * call it off the main thread. Null when there is no session, when the session needs a new
     * sign-in, or when the refresh failed; getAuthState then tells which.
     */
    fun getValidAccessToken(context: Context, forceRefresh: Boolean = false): String? {
        val app = context.applicationContext
        if (!hasAuth(app)) {
            Log.d(TAG, "[Auth] No session stored")
            return null
        }
        if (getAuthState(app) == AuthState.REAUTH_REQUIRED) {
            Log.w(TAG, "[Auth] Token unavailable: REAUTH_REQUIRED")
            return null
        }
        val counterBefore = prefs(app).getLong(KEY_REFRESH_COUNTER, 0L)
        val token = getAccessToken(app)
        if (!forceRefresh && !token.isNullOrBlank() && !isNearExpiry(getExpiresAt(app))) {
            return token
        }

        synchronized(refreshLock) {
            // A caller that refreshed meanwhile may have found the session refused.
            if (getAuthState(app) == AuthState.REAUTH_REQUIRED) return null
            val counterNow = prefs(app).getLong(KEY_REFRESH_COUNTER, 0L)
            val stored = getAccessToken(app)
            if (counterNow != counterBefore && !stored.isNullOrBlank() &&
                getAuthState(app) == AuthState.AUTH_VALID) {
                // Another caller refreshed while this one waited: its token is the new one, and
                // refreshing again would spend the rotated refresh token for nothing.
                val jump = "$counterBefore->$counterNow"
                prefs(app).edit().putString(KEY_LAST_COUNTER_JUMP, jump).commit()
                Log.d(TAG, "[Auth] REFRESH_SKIPPED counter=$jump (refreshed by another caller)")
                return stored
            }
            return refreshLocked(app)
        }
    }

    private fun isNearExpiry(expiresAt: Long): Boolean =
        expiresAt > 0L && expiresAt - System.currentTimeMillis() < REFRESH_MARGIN_MS

    private fun refreshLocked(context: Context): String? {
        val prefs = prefs(context)
        val refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null)
        val supabaseUrl = prefs.getString(KEY_SUPABASE_URL, null)
        val supabaseKey = prefs.getString(KEY_SUPABASE_KEY, null)
        if (refreshToken.isNullOrBlank() || supabaseUrl.isNullOrBlank()) {
            val missing = if (refreshToken.isNullOrBlank()) "NO_REFRESH_TOKEN" else "NO_SIGN_IN_SERVICE"
            markReauthRequired(context, missing, "Cannot refresh: $missing", 0)
            return null
        }

        val url = "$supabaseUrl/auth/v1/token?grant_type=refresh_token"
        val body = JSONObject().put("refresh_token", refreshToken).toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(url)
            .addHeader("apikey", supabaseKey ?: "")
            .addHeader("Content-Type", "application/json")
            .post(body)
            .build()

        Log.d(TAG, "[Auth] REFRESH_START")
        try {
            httpClient.newCall(request).execute().use { response ->
                val status = response.code
                val text = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    val json = JSONObject(text)
                    val accessToken = json.getString("access_token")
                    val newRefreshToken = json.optString("refresh_token").ifBlank { refreshToken }
                    val now = System.currentTimeMillis()
                    val expiresAt = when {
                        json.has("expires_in") -> now + json.getLong("expires_in") * 1000L
                        json.has("expires_at") -> json.getLong("expires_at") * 1000L
                        else -> 0L
                    }
                    val counter = prefs.getLong(KEY_REFRESH_COUNTER, 0L) + 1
                    // commit, not apply: the old refresh token is spent, so the new one must be on
                    // disk before it is handed out.
                    prefs.edit()
                        .putString(KEY_ACCESS_TOKEN, accessToken)
                        .putString(KEY_REFRESH_TOKEN, newRefreshToken)
                        .putLong(KEY_EXPIRES_AT, expiresAt)
                        .putLong(KEY_REFRESH_COUNTER, counter)
                        .putLong(KEY_LAST_REFRESH_AT, now)
                        .putString(KEY_AUTH_STATE, AuthState.AUTH_VALID.name)
                        .remove(KEY_LAST_ERROR)
                        .remove(KEY_LAST_ERROR_CODE)
                        .commit()
                    recordEvent(context, "refresh", status, "ok counter=$counter")
                    Log.d(TAG, "[Auth] REFRESH_SUCCESS counter=$counter expiresAt=$expiresAt")
                    return accessToken
                }

                val error = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
                val code = error.optString("error_code").ifBlank { error.optString("error") }
                    .ifBlank { "HTTP_$status" }
                val message = error.optString("error_description").ifBlank { error.optString("msg") }
                    .ifBlank { "HTTP $status ${text.take(200)}" }
                if (status == 400 || status == 401) {
                    markReauthRequired(context, code, message, status)
                } else {
                    markTemporaryFailure(context, code, message, status)
                }
                return null
            }
        } catch (e: IOException) {
            markTemporaryFailure(context, "NETWORK_ERROR", e.message ?: e.javaClass.simpleName, 0)
        } catch (e: Exception) {
            // An unreadable reply from the sign-in service is treated as passing.
            markTemporaryFailure(context, "BAD_RESPONSE", e.message ?: e.javaClass.simpleName, 0)
        }
        return null
    }

    /** The refresh token was refused: only a new sign-in helps. Pending uploads wait for it. */
    private fun markReauthRequired(context: Context, code: String, message: String, status: Int) {
        prefs(context).edit()
            .putString(KEY_AUTH_STATE, AuthState.REAUTH_REQUIRED.name)
            .putString(KEY_LAST_ERROR, message)
            .putString(KEY_LAST_ERROR_CODE, code)
            .commit()
        recordEvent(context, "refresh", status, "refused $code")
        Log.e(TAG, "[Auth] REFRESH_REFUSED code=$code -> REAUTH_REQUIRED: $message")
        try {
            CallRecordDatabaseHelper.getInstance(context).markReauthRequiredForAllPending("$code: $message")
        } catch (e: Exception) {
            Log.e(TAG, "[Auth] Error moving pending records to REAUTH_REQUIRED: ${e.message}", e)
        }
    }

    /** The refresh could not be done now: the session is kept and a recovery run is scheduled. */
    private fun markTemporaryFailure(context: Context, code: String, message: String, status: Int) {
        prefs(context).edit()
            .putString(KEY_AUTH_STATE, AuthState.AUTH_TEMPORARY_FAILURE.name)
            .putString(KEY_LAST_ERROR, message)
            .putString(KEY_LAST_ERROR_CODE, code)
            .commit()
        recordEvent(context, "refresh", status, "failed $code")
        Log.w(TAG, "[Auth] REFRESH_FAILED_TEMPORARY code=$code: $message")
        // schedule() replaces the work under its name. Done while a recovery is waiting or running
        // (this failure may be its own), that would drop its backoff and start it again at once.
        val recoveryPending = try {
            WorkManager.getInstance(context.applicationContext)
                .getWorkInfosForUniqueWork(AuthRecoveryWorker.WORK_NAME).get()
                .any { !it.state.isFinished }
        } catch (e: Exception) {
            false
        }
        if (recoveryPending) {
            Log.d(TAG, "[Auth] Recovery already scheduled; left to its backoff")
        } else {
            AuthRecoveryWorker.schedule(context)
        }
    }

    /**
     * Moves the records held back for auth to PENDING, asks for an upload run and sends one
     * presence heartbeat. Blocking (the heartbeat). Returns the number of records moved.
     */
    fun onAuthRestored(context: Context): Int {
        val app = context.applicationContext
        val count = CallRecordDatabaseHelper.getInstance(app).recoverAuthPendingRecords()
        recordEvent(app, "restored", 0, "records=$count")
        Log.d(TAG, "[Auth] AUTH_RESTORED recoveredRecords=$count")
        try {
            CallSyncWorker.enqueue(app)
        } catch (e: Exception) {
            Log.e(TAG, "[Auth] Error enqueueing upload after auth restore: ${e.message}", e)
        }
        try {
            AgentPresenceManager.sendHeartbeat(app)
        } catch (e: Exception) {
            Log.e(TAG, "[Auth] Error sending heartbeat after auth restore: ${e.message}", e)
        }
        return count
    }

    fun getAuthDiagnostics(context: Context): AuthDiagnostics {
        val prefs = prefs(context)
        val claims = getAccessToken(context)?.let { decodeJwtClaims(it) }
        return AuthDiagnostics(
            timestamp = prefs.getLong(KEY_LAST_EVENT_AT, 0L),
            source = prefs.getString(KEY_LAST_EVENT_SOURCE, null),
            httpStatus = prefs.getInt(KEY_LAST_EVENT_STATUS, 0),
            hasRefreshToken = !getRefreshToken(context).isNullOrBlank(),
            sessionId = claims?.optString("session_id")?.ifBlank { null },
            tokenIssuedAt = claims?.optLong("iat", 0L) ?: 0L,
            lastRefreshCounter = prefs.getLong(KEY_REFRESH_COUNTER, 0L),
            lastRefreshAt = prefs.getLong(KEY_LAST_REFRESH_AT, 0L),
            lastCounterJump = prefs.getString(KEY_LAST_COUNTER_JUMP, null)
        )
    }

    /** The payload of a JWT-shaped token, or null for any other token. */
    private fun decodeJwtClaims(token: String): JSONObject? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        return try {
            val bytes = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }
    }

    /** Oldest first. */
    fun getAuthHistory(context: Context): List<String> {
        val raw = prefs(context).getString(KEY_HISTORY, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            List(array.length()) { array.getString(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun recordEvent(context: Context, source: String, httpStatus: Int, detail: String) {
        synchronized(historyLock) {
            val now = System.currentTimeMillis()
            val time = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
                .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
                .format(java.util.Date(now))
            val lines = (getAuthHistory(context) + "$time $source HTTP_$httpStatus $detail").takeLast(HISTORY_LIMIT)
            prefs(context).edit()
                .putLong(KEY_LAST_EVENT_AT, now)
                .putString(KEY_LAST_EVENT_SOURCE, source)
                .putInt(KEY_LAST_EVENT_STATUS, httpStatus)
                .putString(KEY_HISTORY, JSONArray(lines).toString())
                .commit()
        }
    }

    @Synchronized
    fun getDeviceInstallationId(context: Context): String {
        val prefs = prefs(context)
        prefs.getString(KEY_INSTALLATION_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALLATION_ID, id).commit()
        return id
    }
}
