/*
 * Drives the call sync worker end to end against a local stub backend. Each test stores call rows,
 * may match a recording file served through a stub documents provider, and triggers work through
 * the native module. The WorkManager test driver then runs that work, and the assertions read both
 * the local row and the backend's state. Setup order matters: singletons are reset and WorkManager
 * is initialised before the helper and module are built. A real sign-in supplies the tokens saved
 * into AuthTokenManager, so uploads carry a valid session unless a test expires or replaces it.
 */
package ai.lormelio.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BackendServer
import stubs.RecordingDocumentsProvider

@RunWith(RobolectricTestRunner::class)
class CallSyncWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started as the instance is built, so each test gets its own server, which tearDown stops.
     */
    private val server = BackendServer().start()
    private val folder = File(app.filesDir, "Recordings")
    private lateinit var db: CallRecordDatabaseHelper
    private lateinit var module: NativeCallLogModule
    private lateinit var docs: RecordingDocumentsProvider

    @Before
    fun setUp() {
        resetSingletons()
        initWorkManager(app)
        db = CallRecordDatabaseHelper.getInstance(app)
        module = NativeCallLogModule(RecordingReactContext(app))
        docs = RecordingDocumentsProvider.register(folder)
        val session = signIn(server)
        saveSession(session.getString("refresh_token"), session.getString("access_token"))
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The org and agent ids given here are the ones the first test expects to find in the uploaded
     * call.
     */
    private fun saveSession(refresh: String, access: String) = AuthTokenManager.saveAuthConfig(
        app, access, refresh, server.baseUrl, docs.treeUri.toString(), "org-1", "agent-1", server.baseUrl, server.apiKey)

    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await()

    /** A stored call, with its recording matched as the app does when [recording] is named. */
    private fun track(id: String, recording: String? = null, backendCallId: String? = null) {
        // Start time is the id as seconds in milliseconds. For example, id "1" starts at 1000 ms
        // and ends at 31000 ms, which fits the 30 second duration.
        db.insertCallRecord(NativeCallRecord(id, "5550100", "OUTGOING", "OUTGOING", 2, id.toLong() * 1000, 30,
            id.toLong() * 1000 + 30_000, "ANSWERED", backendCallId = backendCallId))
        if (recording == null) return
        File(folder, recording).writeText("audio of $id")
        // Matching goes through the module with a document URI, as the app does, so the worker
        // later reads the recording by that URI.
        call { module.markRecordingMatched(id, docs.documentUri(recording).toString(), it) }
    }

    private fun sync(): WorkInfo {
        // The module resolves true once the work is enqueued; runUniqueWork then releases its
        // constraints and delay and waits for the outcome.
        assertEquals(true, call { module.triggerCallSyncWorker(it) }.value)
        return runUniqueWork(app, CallSyncWorker.WORK_NAME)
    }

    private fun record(id: String) = db.getCallRecord(id)!!

    private fun backendCalls() = backendState(server).getJSONArray("calls")

    @Test
    fun triggerCallSyncWorkerUploadsCallAndRecordingThenDeletesTheLocalRecording() {
        track("1", "call1.m4a")
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)

        val stored = backendCalls().getJSONObject(0)
        val sent = stored.getJSONObject("call")
        assertEquals(listOf("1", "5550100", "agent-1", "org-1", AuthTokenManager.getDeviceInstallationId(app)),
            listOf("call_log_id", "phone_number", "agent_id", "org_id", "device_installation_id").map(sent::getString))
        // The recording travels as Base64, and decoding it back to the file's text shows that the
        // bytes sent are those of the matched file.
        assertEquals("audio of 1", String(Base64.getDecoder().decode(stored.getString("recording_base64"))))
        val r = record("1")
        // Success stores the id the backend assigned and marks the recording confirmed and deleted
        // on the device.
        assertEquals(listOf("SUCCESS", stored.getString("id"), true, true, "DELETED"),
            listOf(r.uploadStatus, r.backendCallId, r.backendRecordingConfirmed, r.localRecordingDeleted, r.localDeleteStatus))
        assertFalse(File(folder, "call1.m4a").exists())
    }

    @Test
    fun enqueueUploadUploadsJustThatRecord() {
        track("1")
        track("2")
        call { module.enqueueUpload("2", it) }
        // enqueueUpload uses its own unique work name, suffixed with the call id, so it runs apart
        // from the general sync.
        assertEquals(WorkInfo.State.SUCCEEDED, runUniqueWork(app, "${CallSyncWorker.WORK_NAME}-call-2").state)
        assertEquals(listOf("PENDING", "SUCCESS"), listOf(record("1").uploadStatus, record("2").uploadStatus))
        assertEquals("2", backendCalls().getJSONObject(0).getJSONObject("call").getString("call_log_id"))
        // Exactly one call reached the backend, so record 1 was never touched and stays PENDING.
        assertEquals(1, backendCalls().length())
    }

    @Test
    fun expiredTokenAnswered401IsRefreshedOnceAndTheUploadGoesOn() {
        track("1")
        val refreshToken = AuthTokenManager.getRefreshToken(app)
        // Invalidates issued access tokens, so the stored one is answered with 401 on first use.
        server.expireAccessTokens()
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        assertEquals("SUCCESS", record("1").uploadStatus)
        // The refresh rotates the refresh token, and the diagnostics counter shows that exactly
        // one refresh happened.
        assertNotEquals(refreshToken, AuthTokenManager.getRefreshToken(app))
        assertEquals(1L, AuthTokenManager.getAuthDiagnostics(app).lastRefreshCounter)
    }

    @Test
    fun a401WhoseRefreshIsRefusedWaitsForSignInWithoutRetrying() {
        track("1")
        // Swaps in a refresh token that the server refuses, so the refresh after the 401 fails.
        saveSession("spent-refresh-token", AuthTokenManager.getAccessToken(app)!!)
        server.expireAccessTokens()
        // The work still counts as succeeded: a refused refresh parks the record as
        // REAUTH_REQUIRED instead of asking WorkManager for a retry.
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        assertEquals("REAUTH_REQUIRED", record("1").uploadStatus)
        assertEquals(AuthTokenManager.AuthState.REAUTH_REQUIRED, AuthTokenManager.getAuthState(app))
        assertEquals(0, backendCalls().length())
    }

    @Test
    fun serverDownLeavesTheRecordRetryableAndAsksForARetry() {
        track("1", "call1.m4a")
        server.stop()
        val info = sync()
        // ENQUEUED with one run attempt is how runUniqueWork sees a retry request, and the
        // recording is kept for the next attempt.
        assertEquals(listOf(WorkInfo.State.ENQUEUED, 1), listOf(info.state, info.runAttemptCount))
        val r = record("1")
        assertEquals(listOf("FAILED_RETRYABLE", 1, false), listOf(r.uploadStatus, r.retryCount, r.localRecordingDeleted))
    }

    @Test
    fun aCallAlreadySentOnlySendsItsRecordingAndAnother4xxIsPermanent() {
        // A backendCallId marks the call as already on the backend, so only the recording is sent.
        // The backend does not know this id and answers 4xx.
        track("1", "call1.m4a", backendCallId = "unknown-call")
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        assertEquals(0, backendCalls().length())
        val r = record("1")
        // That 4xx is final: FAILED_PERMANENT, one attempt counted, and the file stays because the
        // recording was never confirmed.
        assertEquals(listOf("FAILED_PERMANENT", 1, false), listOf(r.uploadStatus, r.retryCount, r.backendRecordingConfirmed))
        assertTrue(File(folder, "call1.m4a").exists())
    }

    @Test
    fun reconcileWorkersKeepsTheTwoPeriodicWorks() {
        val workManager = WorkManager.getInstance(app)
        val names = listOf(CallSyncWorker.PERIODIC_WORK_NAME, CallSyncWorker.RECONCILIATION_WORK_NAME)
        // Running reconcile twice must keep the existing periodic works, so each unique name still
        // holds one work with the same id.
        CallSyncWorker.reconcileWorkers(app)
        val first = names.map { workManager.getWorkInfosForUniqueWork(it).get().single().id }
        CallSyncWorker.reconcileWorkers(app)
        assertEquals(first, names.map { workManager.getWorkInfosForUniqueWork(it).get().single().id })
    }
}
