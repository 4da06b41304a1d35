package ai.lormelio.app

import android.app.Application
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.react.bridge.JavaOnlyMap
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BackendServer

@RunWith(RobolectricTestRunner::class)
class AuthTokenManagerTest {
    private lateinit var app: Application
    private lateinit var module: NativeCallLogModule
    private lateinit var db: CallRecordDatabaseHelper
    private val server = BackendServer().start()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        resetSingletons()
        initWorkManager(app)
        module = NativeCallLogModule(RecordingReactContext(app))
        db = CallRecordDatabaseHelper.getInstance(app)
    }

    @After
    fun tearDown() = server.stop()

    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await()

    /** A session from the stand-in sign-in service, saved through the module. */
    private fun signInAndSave(expiresAt: Long): JSONObject {
        val session = signIn(server)
        save(session.getString("access_token"), session.getString("refresh_token"), expiresAt)
        return session
    }

    private fun save(access: String, refresh: String, expiresAt: Long) = call {
        module.saveFullAuthConfig(JavaOnlyMap.of(
            "accessToken", access, "refreshToken", refresh, "apiBaseUrl", server.baseUrl,
            "folderUri", "content://tree/calls", "agentId", "agent-1", "orgId", "org-1",
            "supabaseUrl", server.baseUrl, "supabaseKey", server.apiKey, "expiresAt", expiresAt.toDouble()), it)
    }

    private fun heartbeats() = backendState(server).getJSONArray("heartbeats")

    private fun insert(id: String, status: String) = db.insertCallRecord(NativeCallRecord(
        id, "5550100", "OUTGOING", "OUTGOING", 2, 1_000L, 30, 31_000L, "ANSWERED", uploadStatus = status))

    private fun status(id: String) = db.getCallRecord(id)!!.uploadStatus

    private fun inAnHour() = System.currentTimeMillis() + 3_600_000L

    @Test
    fun savedConfigIsReadBackAndClearedButInstallationIdStays() {
        save("access-1", "refresh-1", 1_900_000_000_000L)
        val stored = call { module.getStoredAuthConfig(it) }.map!!
        assertEquals("access-1", stored.getString("accessToken"))
        assertEquals("refresh-1", stored.getString("refreshToken"))
        assertEquals(server.baseUrl, stored.getString("apiBaseUrl"))
        assertEquals("content://tree/calls", stored.getString("folderUri"))
        assertEquals("agent-1", stored.getString("agentId"))
        assertEquals("org-1", stored.getString("orgId"))
        assertEquals(1_900_000_000_000.0, stored.getDouble("expiresAt"), 0.0)
        assertEquals("AUTH_VALID", call { module.getAuthState(it) }.map!!.getString("authState"))

        val id = call { module.getDeviceInstallationId(it) }.value as String
        call { module.clearAuthConfig(it) }
        assertNull(call { module.getStoredAuthConfig(it) }.value)
        assertEquals(id, call { module.getDeviceInstallationId(it) }.value)
        val history = call { module.getAuthState(it) }.map!!.getArray("authHistory")!!
        assertTrue(history.getString(history.size() - 1)!!.contains(" clear "))
    }

    @Test
    fun tokenIsRefreshedWithinAMinuteOfExpiryAndWhenForced() {
        val session = signInAndSave(inAnHour())
        val first = session.getString("access_token")
        assertEquals(first, call { module.getValidAccessTokenFromNative(it) }.map!!.getString("accessToken"))

        save(first, session.getString("refresh_token"), System.currentTimeMillis() + 30_000L)
        val refreshed = call { module.getValidAccessTokenFromNative(it) }.map!!
        val second = refreshed.getString("accessToken")!!
        assertNotEquals(first, second)
        assertNotEquals(session.getString("refresh_token"), refreshed.getString("refreshToken"))
        assertTrue(refreshed.getDouble("expiresAt") > inAnHour() - 60_000.0)

        val forced = call { module.forceRefreshTokenFromNative(it) }.map!!
        assertNotEquals(second, forced.getString("accessToken"))
        assertEquals("AUTH_VALID", forced.getString("authState"))

        val diag = call { module.getAuthState(it) }.map!!
        assertEquals(2.0, diag.getDouble("lastRefreshCounter"), 0.0)
        assertEquals("refresh", diag.getString("lastAuthSource"))
        assertEquals(200, diag.getInt("lastAuthHttpStatus"))
        // Refreshes keep the sign-in's session, as the token's claims tell.
        val claims = String(java.util.Base64.getUrlDecoder().decode(first.split('.')[1]))
        assertEquals(JSONObject(claims).getString("session_id"), diag.getString("sessionId"))
    }

    @Test
    fun concurrentCallersRefreshOnce() {
        signInAndSave(System.currentTimeMillis() - 1_000L)
        val gate = CountDownLatch(1)
        val tokens = arrayOfNulls<String>(4)
        val threads = List(4) { i ->
            Thread { gate.await(); tokens[i] = AuthTokenManager.getValidAccessToken(app) }.apply { start() }
        }
        gate.countDown()
        threads.forEach { it.join(10_000) }
        // A second refresh would spend the rotated refresh token and be refused.
        assertEquals(AuthTokenManager.AuthState.AUTH_VALID, AuthTokenManager.getAuthState(app))
        assertEquals(1, tokens.toSet().size)
        assertEquals(1L, AuthTokenManager.getAuthDiagnostics(app).lastRefreshCounter)
    }

    @Test
    fun refusedRefreshRequiresSignInAndMovesPendingRows() {
        val stale = signInAndSave(inAnHour())
        call { module.forceRefreshTokenFromNative(it) }
        // The app saves the pair it held before the rotation: its refresh token is spent.
        save(stale.getString("access_token"), stale.getString("refresh_token"), 1L)
        insert("1", "PENDING"); insert("2", "AUTH_PENDING"); insert("3", "FAILED_RETRYABLE")

        val result = call { module.getValidAccessTokenFromNative(it) }.map!!
        assertEquals("REAUTH_REQUIRED", result.getString("authState"))
        assertEquals("invalid_grant", result.getString("lastErrorCode"))
        assertFalse(result.hasKey("accessToken"))
        assertEquals(listOf("REAUTH_REQUIRED", "REAUTH_REQUIRED", "FAILED_RETRYABLE"), listOf("1", "2", "3").map(::status))
        assertEquals(400, AuthTokenManager.getAuthDiagnostics(app).httpStatus)
        assertFalse(call { module.sendPresenceHeartbeat(null, it) }.value as Boolean)
    }

    @Test
    fun passingFailureSchedulesRecoveryThatRestoresAuthAndRecords() {
        val session = signInAndSave(System.currentTimeMillis() - 1_000L)
        insert("7", "AUTH_PENDING_TEMPORARY")
        server.stop()

        assertNull(AuthTokenManager.getValidAccessToken(app))
        assertEquals(AuthTokenManager.AuthState.AUTH_TEMPORARY_FAILURE, AuthTokenManager.getAuthState(app))
        assertEquals("NETWORK_ERROR", AuthTokenManager.getLastAuthErrorCode(app))
        assertEquals(session.getString("refresh_token"), AuthTokenManager.getRefreshToken(app))
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AuthRecoveryWorker.WORK_NAME).get()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.single().state)

        // A run that fails again retries with backoff; it is not replaced by a new request.
        val retried = runUniqueWork(app, AuthRecoveryWorker.WORK_NAME)
        assertEquals(scheduled.single().id to 1, retried.id to retried.runAttemptCount)
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)

        server.start()
        assertEquals(WorkInfo.State.SUCCEEDED, runUniqueWork(app, AuthRecoveryWorker.WORK_NAME).state)
        assertEquals(AuthTokenManager.AuthState.AUTH_VALID, AuthTokenManager.getAuthState(app))
        assertNull(AuthTokenManager.getLastAuthError(app))
        assertEquals("PENDING", status("7"))
        assertEquals(1, heartbeats().length())
    }

    @Test
    fun heartbeatReachesBackendAndA401IsRefreshedOnceAndRetried() {
        signInAndSave(inAnHour())
        assertTrue(call { module.sendPresenceHeartbeat(null, it) }.value as Boolean)

        server.expireAccessTokens()
        assertTrue(call { module.sendPresenceHeartbeat("on_break", it) }.value as Boolean)
        val sent = heartbeats()
        assertEquals(2, sent.length())
        assertTrue(sent.getJSONObject(1).getBoolean("break_active"))
        assertEquals(1L, AuthTokenManager.getAuthDiagnostics(app).lastRefreshCounter)
    }

    @Test
    fun recoverAuthPendingRecordsReturnsTheCountMoved() {
        signInAndSave(inAnHour())
        insert("1", "AUTH_PENDING"); insert("2", "AUTH_PENDING_TEMPORARY")
        insert("3", "REAUTH_REQUIRED"); insert("4", "FAILED_RETRYABLE")
        assertEquals(3, call { module.recoverAuthPendingRecords(it) }.value)
        assertEquals(listOf("PENDING", "PENDING", "PENDING", "FAILED_RETRYABLE"), listOf("1", "2", "3", "4").map(::status))
    }

    @Test
    fun oldCalliqValuesAreCopiedOnceIntoEmptyPrefs() {
        app.getSharedPreferences("lormelio_auth_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        app.getSharedPreferences("calliq_auth_prefs", Context.MODE_PRIVATE).edit()
            .putString("access_token", "old-access").putString("refresh_token", "old-refresh")
            .putString("api_base_url", "https://old.example").putLong("expires_at", 5L)
            .putString("device_installation_id", "old-device").commit()

        AuthTokenManager.checkAndRunAuthMigration(app)
        assertEquals("old-access", AuthTokenManager.getAccessToken(app))
        assertEquals("https://old.example", AuthTokenManager.getApiBaseUrl(app))
        assertEquals(5L, AuthTokenManager.getExpiresAt(app))
        assertEquals("old-device", AuthTokenManager.getDeviceInstallationId(app))

        // Signing out leaves nothing for a later start to copy again.
        AuthTokenManager.clearAuth(app)
        AuthTokenManager.checkAndRunAuthMigration(app)
        assertFalse(AuthTokenManager.hasAuth(app))
        assertEquals("old-device", AuthTokenManager.getDeviceInstallationId(app))
    }
}
