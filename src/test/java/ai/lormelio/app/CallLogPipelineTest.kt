package ai.lormelio.app

import android.Manifest
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import android.provider.CallLog.Calls
import android.telephony.TelephonyManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CallLogProvider

@RunWith(RobolectricTestRunner::class)
class CallLogPipelineTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var callLog: CallLogProvider
    private lateinit var react: RecordingReactContext
    private lateinit var workManager: WorkManager
    private lateinit var module: NativeCallLogModule

    @Before
    fun setUp() {
        resetSingletons()
        workManager = initWorkManager(app)
        callLog = CallLogProvider.register()
        react = RecordingReactContext(app)
        module = NativeCallLogModule(react)
    }

    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await()
    private fun grantCallLog() = shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
    private fun stored() = CallRecordDatabaseHelper.getInstance(app).getAllRecords().map { it.callLogId }.sorted()
    private fun newRecordEvents() = react.events("onNewCallRecord").map { it.getString("callLogId") }
    private fun uploadsQueued() =
        workManager.getWorkInfosByTag(CallSyncWorker::class.java.name).get().count { it.periodicityInfo == null }

    @Test
    fun initializeTrackingImportsOnlyLaterCallsUntilDisabled() {
        grantCallLog()
        callLog.addCall("+15550100001", Calls.OUTGOING_TYPE, 30)
        module.initialize()
        assertEquals(true, call { module.initializeTracking(it) }.value)
        CallLogManager.processNewCalls(app)
        assertEquals(emptyList<String>(), stored())

        val missed = callLog.addCall("+15550100002", Calls.INCOMING_TYPE, 0, name = "Ana")
        CallLogManager.processNewCalls(app)
        val record = CallRecordDatabaseHelper.getInstance(app).getCallRecord("$missed")!!
        assertEquals(listOf("INCOMING", "MISSED", "MISSED"), listOf(record.direction, record.callType, record.status))
        assertEquals("Ana" to "1", record.cachedName to record.phoneAccountId)
        assertEquals(listOf("$missed"), newRecordEvents())
        assertEquals(1, uploadsQueued())

        assertEquals(true, call { module.disableTracking(it) }.value)
        callLog.addCall("+15550100003", Calls.OUTGOING_TYPE, 12)
        CallLogManager.processNewCalls(app)
        assertEquals(0, call { module.runReconciliation(it) }.value)
        assertEquals(listOf("$missed"), stored())
        assertEquals(1, uploadsQueued())
    }

    @Test
    fun withoutReadCallLogNothingIsReadAndNoCheckpointIsSetUntilGranted() {
        callLog.addCall("+15550100001", Calls.OUTGOING_TYPE, 30)
        module.initialize()
        call { module.initializeTracking(it) }
        CallLogManager.processNewCalls(app)
        assertEquals(0, call { module.runReconciliation(it) }.value)

        // Granted later, the history that was there before is still not imported.
        grantCallLog()
        CallLogManager.processNewCalls(app)
        assertEquals(0, call { module.runReconciliation(it) }.value)
        assertEquals(emptyList<String>(), stored())
        val next = callLog.addCall("+15550100002", Calls.OUTGOING_TYPE, 5)
        CallLogManager.processNewCalls(app)
        assertEquals(listOf("$next"), stored())
    }

    @Test
    fun runReconciliationStoresTheCallTheObserverMissedOnce() {
        grantCallLog()
        callLog.addCall("+15550100001", Calls.OUTGOING_TYPE, 30)
        CallLogManager.initializeTrackingBaseline(app)
        CallLogManager.enableTracking(app)
        val missed = callLog.addCall("+15550100002", Calls.OUTGOING_TYPE, 0)
        // A relaunch that turns tracking on again keeps the baseline, so the call is not skipped.
        CallLogManager.initializeTrackingBaseline(app)
        CallLogManager.setReactContext(react)

        assertEquals(1, call { module.runReconciliation(it) }.value)
        assertEquals(0, call { module.runReconciliation(it) }.value)
        assertEquals(listOf("$missed"), stored())
        assertEquals("NO_ANSWER", CallRecordDatabaseHelper.getInstance(app).getCallRecord("$missed")!!.status)
        assertEquals(listOf("$missed"), newRecordEvents())
        // The observer's later pass over the same row stores and announces nothing more.
        CallLogManager.processNewCalls(app)
        assertEquals(listOf("$missed"), newRecordEvents())
    }

    @Test
    fun foregroundServiceKeepsTheObserverThatStoresNewCalls() {
        grantCallLog()
        CallLogManager.initializeTrackingBaseline(app)
        CallLogManager.enableTracking(app)
        val phone = PhoneStateModule(react)
        phone.startForegroundService()
        val started = shadowOf(app).nextStartedService
        assertEquals(CallObserverForegroundService::class.java.name, started.component!!.className)

        val controller = Robolectric.buildService(CallObserverForegroundService::class.java, started).create().startCommand(0, 1)
        val service = controller.get()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.foregroundServiceType)
        assertTrue(shadowOf(service).lastForegroundNotification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(1, shadowOf(app.contentResolver).getContentObservers(Calls.CONTENT_URI).size)

        val id = callLog.addCall("+15550100009", Calls.INCOMING_TYPE, 42)
        assertTrue(waitFor { stored() == listOf("$id") })

        phone.stopForegroundService()
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
        controller.destroy()
        assertTrue(shadowOf(app.contentResolver).getContentObservers(Calls.CONTENT_URI).isEmpty())
    }

    @Test
    fun phoneStateIdleBroadcastRunsDelayedReconciliation() {
        grantCallLog()
        CallLogManager.initializeTrackingBaseline(app)
        CallLogManager.enableTracking(app)
        app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE)
        )
        shadowOf(Looper.getMainLooper()).idle()
        val queued = workManager.getWorkInfosForUniqueWork(CallReconciliationWorker.WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, queued.state)
        assertEquals(2_000L, queued.initialDelayMillis)

        val id = callLog.addCall("+15550100004", Calls.OUTGOING_TYPE, 61)
        assertEquals(WorkInfo.State.SUCCEEDED, runUniqueWork(app, CallReconciliationWorker.WORK_NAME).state)
        assertEquals(listOf("$id"), stored())
        assertTrue(workManager.getWorkInfosForUniqueWork(CallSyncWorker.WORK_NAME).get().isNotEmpty())
    }

    @Test
    fun phoneStateListenerEmitsStatesBringsAppForwardAndStoresTheCall() {
        grantCallLog()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        module.initialize()
        call { module.initializeTracking(it) }
        val phone = PhoneStateModule(react)
        assertEquals(true, call { phone.registerPhoneStateListener(it) }.value)

        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        val main = shadowOf(Looper.getMainLooper())
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        main.idle()
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        main.idle()
        val id = callLog.addCall("+15550100005", Calls.INCOMING_TYPE, 75)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        main.idle()

        val states = react.events("onPhoneStateChanged")
        assertEquals(listOf("RINGING", "OFFHOOK", "IDLE"), states.map { it.getString("state") })
        assertEquals("OFFHOOK -> IDLE", states.last().getString("transition"))
        val front = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, front.component!!.className)
        assertTrue(front.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)

        main.idleFor(Duration.ofMillis(3_000))
        assertEquals(listOf("$id"), stored())
        assertEquals(listOf("$id"), newRecordEvents())
    }
}
