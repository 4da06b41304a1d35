/*
 * Tests the call-log native module against a stub call-log provider registered in place of the
 * system one. It covers reads by count, id and time range, number matching within a window, a
 * scored best match for a call session, and the local pending-upload records. The module comes
 * from the package's createNativeModules, as React Native would build it. Each call settles a
 * TestPromise that the helpers await and unpack. READ_CALL_LOG is granted in setUp, and one test
 * revokes it to see the reads reject.
 */
package ai.lormelio.app

import android.Manifest
import android.provider.CallLog.Calls
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CallLogProvider

@RunWith(RobolectricTestRunner::class)
class NativeCallLogModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fixed base in epoch milliseconds; the calls sit at offsets from it.
     */
    private val t = 1_700_000_000_000L
    private lateinit var callLog: CallLogProvider
    private lateinit var module: NativeCallLogModule

    @Before
    fun setUp() {
        resetSingletons()
        callLog = CallLogProvider.register()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        module = LormelioPackage().createNativeModules(RecordingReactContext(app)).filterIsInstance<NativeCallLogModule>().single()
    }

    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await()
    /**
     * Collects one string field from each map of the resolved array, in the order the module
     * returned them.
     */
    private fun column(key: String, block: (TestPromise) -> Unit) =
        (call(block).value as ReadableArray).let { rows -> (0 until rows.size()).map { rows.getMap(it)!!.getString(key) } }
    /**
     * Null when the promise resolved without a map, which is how a find reports no match.
     */
    private fun id(block: (TestPromise) -> Unit) = call(block).map?.getString("_id")

    @Test
    fun getLatestCallsGetCallByIdAndGetCallsBetweenReadTheCallLog() {
        val a = callLog.addCall("+15550100001", Calls.OUTGOING_TYPE, 30, t, "Ana")
        val b = callLog.addCall("5550100002", Calls.INCOMING_TYPE, 12, t + 60_000)
        val c = callLog.addCall("5550100003", Calls.MISSED_TYPE, 0, t + 120_000)
        // Newest first: c at t+120 s, then b at t+60 s; a limit of 2 leaves out a.
        assertEquals(listOf("$c", "$b"), column("_id") { module.getLatestCalls(2, it) })
        // A limit of 0 returns every call rather than none.
        assertEquals(listOf("$c", "$b", "$a"), column("_id") { module.getLatestCalls(0, it) })

        val row = call { module.getCallById("$a", it) }.map!!
        // The date comes back as a double, as bridge numbers do, and phoneAccountId is the value
        // the stub provider fills in.
        assertEquals(listOf("+15550100001", t.toDouble(), 30, Calls.OUTGOING_TYPE, "Ana", "1"),
            listOf(row.getString("number"), row.getDouble("date"), row.getInt("duration"), row.getInt("type"),
                row.getString("cachedName"), row.getString("phoneAccountId")))
        // An unknown id resolves null rather than rejecting.
        assertNull(call { module.getCallById("999", it) }.value)
        // Both bounds are inclusive.
        assertEquals(listOf("$b", "$a"), column("_id") { module.getCallsBetween(t.toDouble(), t + 60_000.0, it) })

        // Without READ_CALL_LOG the reads reject rather than resolve empty.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG)
        assertEquals("CALL_LOG_ERROR", call { module.getLatestCalls(5, it) }.code)
    }

    @Test
    fun findOutgoingAndIncomingCallMatchTheLastTenDigitsWithinTheWindow() {
        // The stored numbers differ in country code, leading zero and spacing, yet "+91 98765
        // 43210" and "09876543210" both end in the same ten digits, 9876543210.
        val out = callLog.addCall("+91 98765 43210", Calls.OUTGOING_TYPE, 40, t)
        val rejected = callLog.addCall("09876543210", Calls.REJECTED_TYPE, 0, t + 1_000)
        callLog.addCall("5550100009", Calls.OUTGOING_TYPE, 20, t + 2_000)
        val (s, e) = t.toDouble() to t + 10_000.0
        assertEquals("$out", id { module.findOutgoingCall("9876543210", s, e, it) })
        // The rejected call is found by the incoming search, so rejected counts as incoming.
        assertEquals("$rejected", id { module.findIncomingCall("+919876543210", s, e, it) })
        // Moving the window start 1 ms past t shuts out the outgoing call that began at exactly t.
        assertNull(id { module.findOutgoingCall("9876543210", s + 1, e, it) })
        // The only call with that number is outgoing, so the incoming search finds nothing.
        assertNull(id { module.findIncomingCall("5550100009", s, e, it) })
    }

    @Test
    fun findBestMatchingCallScoresDirectionNumberTimeAndAccountFromAHundred() {
        val outgoing = callLog.addCall("+15550100001", Calls.OUTGOING_TYPE, 40, t)
        callLog.addCall("+15550100001", Calls.INCOMING_TYPE, 10, t + 2_000)
        // The session ends at the given time and rang from one minute before it.
        fun session(number: String, end: Long) =
            JavaOnlyMap.of("phoneNumber", number, "direction", "OUTGOING", "ringStartTime", end - 60_000.0, "endTime", end.toDouble())
        val best = call { module.findBestMatchingCall(session("(555) 010-0001", t + 1_000), it) }.map!!
        // The outgoing call wins with score 300, while the incoming call with the same number 2 s
        // after t is passed over.
        assertEquals("$outgoing" to 300, best.getString("_id") to best.getInt("matchScore"))

        // A call with no number never reaches 100, whatever else fits.
        callLog.addCall("", Calls.OUTGOING_TYPE, 25, t + 600_000)
        assertNull(call { module.findBestMatchingCall(session("", t + 600_000), it) }.value)
    }

    @Test
    fun callRecordsStayPendingUntilMarkedUploadedAndKeepTheMatchedRecording() {
        val db = CallRecordDatabaseHelper.getInstance(app)
        for ((id, start) in listOf("1" to t, "2" to t + 60_000)) {
            // Each record lasts 30 s, and the two start a minute apart.
            db.insertCallRecord(NativeCallRecord(id, "+15550100001", "OUTGOING", "OUTGOING", 2, start, 30, start + 30_000, "COMPLETED"))
        }
        assertEquals(listOf("1", "2"), column("callLogId") { module.getPendingCallRecords(it) })
        // Storing the backend id takes record 1 out of the pending list.
        assertEquals(true, call { module.markCallUploaded("1", "backend-1", it) }.value)
        assertEquals(listOf("2"), column("callLogId") { module.getPendingCallRecords(it) })
        assertEquals(true, call { module.markRecordingMatched("1", "content://rec/1", it) }.value)

        // All records are listed with the newest start first, whatever their upload status, and a
        // limit of 0 means all of them.
        assertEquals(listOf("2", "1"), column("callLogId") { module.getAllCallRecords(0, it) })
        assertEquals(listOf("2"), column("callLogId") { module.getAllCallRecords(1, it) })
        // With limit 5 both rows come back, and index 1 is record 1, the older one.
        val uploaded = (call { module.getAllCallRecords(5, it) }.value as ReadableArray).getMap(1)!!
        assertEquals(listOf("SUCCESS", "backend-1", "content://rec/1", true),
            listOf(uploaded.getString("uploadStatus"), uploaded.getString("backendCallId"),
                uploaded.getString("recordingPath"), uploaded.getBoolean("recordingMatched")))
    }
}
