package ai.lormelio.app

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * ═══════════════════════════════════════════════════════════════
 * AGENT PRESENCE MANAGER — Singleton heartbeat sender
 * ═══════════════════════════════════════════════════════════════
 *
 * Sends heartbeats to /api/public/agent-heartbeat.
 */
object AgentPresenceManager {
    private const val TAG = "Lormelio"

    /**
     * One lazily built client is shared by every heartbeat, with a 15-second limit on each of
     * connect, read and write.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /** Current agent presence status */
    @Volatile
    var status: String = "online"

    /** Timestamp of last successful heartbeat (epoch ms) */
    @Volatile
    var lastHeartbeatAt: Long = 0L
        private set

    /**
     * Send a single heartbeat to the agent-heartbeat endpoint.
     * Blocking call; run it off the main thread.
     */
    @Synchronized
    fun sendHeartbeat(context: Context, statusOverride: String? = null): Boolean {
        // Returns true only when a heartbeat got a 2xx response; every skip, error response or
        // exception returns false. Being synchronized, concurrent callers send one at a time.
        val app = context.applicationContext

        // AUTH GUARD: Skip heartbeat if no auth configured or re-auth required.
        if (!AuthTokenManager.hasAuth(app)) {
            Log.d(TAG, "[PRESENCE] Heartbeat skipped: no auth configured")
            return false
        }
        // Checked before any token fetch, so no refresh is attempted while the session needs
        // re-authentication.
        if (AuthTokenManager.getAuthState(app) == AuthTokenManager.AuthState.REAUTH_REQUIRED) {
            Log.w(TAG, "[PRESENCE] Heartbeat skipped: REAUTH_REQUIRED")
            return false
        }

        val token = AuthTokenManager.getValidAccessToken(app)
        if (token.isNullOrBlank()) {
            Log.w(TAG, "[PRESENCE] Heartbeat failed: no valid access token available")
            return false
        }

        val baseUrl = AuthTokenManager.getApiBaseUrl(app)
        val url = "$baseUrl/api/public/agent-heartbeat"

        // UTC timestamp with milliseconds and a literal Z. Locale.US keeps the digits ASCII
        // whatever the device locale.
        val nowIso = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .format(java.util.Date())

        // The override applies to this call only; the stored status is left unchanged.
        val currentStatus = statusOverride ?: status
        val body = JSONObject().apply {
            put("status", currentStatus)
            put("last_activity_at", nowIso)
            put("current_call_id", JSONObject.NULL)
            // Derived from the status, case-insensitively, so "ON_BREAK" also sends true.
            put("break_active", currentStatus.equals("on_break", ignoreCase = true))
            put("break_duration_seconds", 0)
            put("idle_seconds", 0)
            put("device_info", JSONObject().apply {
                put("manufacturer", android.os.Build.MANUFACTURER ?: "unknown")
                put("android_version", android.os.Build.VERSION.RELEASE ?: "unknown")
                put("app_version", "1.0.0")
            })
        }

        Log.d(TAG, "[PRESENCE] AUTH_RECOVERED HEARTBEAT_START endpoint=$url status=$currentStatus")
        try {
            val requestBody = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build()

            val response = httpClient.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            val statusCode = response.code

            if (response.isSuccessful) {
                // Only a successful send moves lastHeartbeatAt.
                lastHeartbeatAt = System.currentTimeMillis()
                Log.d(TAG, "[PRESENCE] HEARTBEAT_SUCCESS HTTP_$statusCode body=$responseBody")
                return true
            }
            
            Log.w(TAG, "[PRESENCE] HEARTBEAT_FAILED HTTP_$statusCode body=$responseBody")
            // If token expired, force a refresh and try one more time
            if (statusCode == 401) {
                // On a 401 the token is force-refreshed and the post is retried exactly once with
                // the same body. A failed retry or a blank fresh token falls through to false.
                val freshToken = AuthTokenManager.getValidAccessToken(app, forceRefresh = true)
                if (!freshToken.isNullOrBlank()) {
                    val retryReq = Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer $freshToken")
                        .addHeader("Content-Type", "application/json")
                        .post(requestBody)
                        .build()
                    val retryResp = httpClient.newCall(retryReq).execute()
                    retryResp.close()
                    if (retryResp.isSuccessful) {
                        lastHeartbeatAt = System.currentTimeMillis()
                        Log.d(TAG, "[PRESENCE] HEARTBEAT_SUCCESS HTTP_${retryResp.code} after refresh")
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "[PRESENCE] HEARTBEAT_EXCEPTION: ${e.message}", e)
        }
        return false
    }
}
