/*
 * Tests the phone-state module's calling and auto-dialer features under Robolectric. It places
 * calls through TelecomManager or an ACTION_CALL fallback, brings the app forward, and walks a
 * lead queue through IN_CALL, COUNTDOWN, PAUSED and COMPLETED. Call state is faked by setting the
 * shadow TelephonyManager's state and idling the main looper, after initialize has run with
 * READ_PHONE_STATE granted. The gap timers run on the main looper, so idleFor advances them in
 * virtual time, while the 500 ms guard needs a real sleep. State is read by polling
 * getAutoCallState and from the last onAutoCallStateChanged event.
 */
package ai.lormelio.app

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.CALL_STATE_IDLE as IDLE
import android.telephony.TelephonyManager.CALL_STATE_OFFHOOK as OFFHOOK
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneStateModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())
    private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    private lateinit var react: RecordingReactContext
    private lateinit var phone: PhoneStateModule

    @Before
    fun setUp() {
        resetSingletons()
        react = RecordingReactContext(app)
        phone = LormelioPackage().createNativeModules(react).filterIsInstance<PhoneStateModule>().single()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        phone.initialize()
    }

    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await()
    /**
     * The numbers actually placed through TelecomManager, in order.
     */
    private fun dialled() = telecom.allOutgoingCalls.map { it.address.schemeSpecificPart }
    private fun state() = call { phone.getAutoCallState(it) }.map!!
    private fun lastEvent() = react.events("onAutoCallStateChanged").last()
    /**
     * Status, index of the current lead and seconds left, the triple that most assertions compare.
     */
    private fun ReadableMap.show() = listOf(getString("status"), getInt("currentIndex"), getInt("secondsRemaining"))
    /**
     * A lead map with id, name and number; startAutoCall drops a map that has no phoneNumber.
     */
    private fun lead(number: String) = JavaOnlyMap.of("id", number, "customerName", "Lead $number", "phoneNumber", number)
    private fun phoneGoes(state: Int) {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state)
        main.idle()
    }

    /** The lead answers and hangs up; AutoCallManager, timing by the wall clock, ignores an IDLE within 500 ms. */
    private fun endCall() {
        phoneGoes(OFFHOOK)
        Thread.sleep(600)
        phoneGoes(IDLE)
    }

    @Test
    fun makePhoneCallPlacesTheCleanedNumberOrFallsBackToActionCall() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Spaces, parentheses and dashes are stripped and the plus sign is kept.
        assertEquals(true, call { phone.makePhoneCall("+1 (555) 010-2030", it) }.value)
        assertEquals(listOf("+15550102030"), dialled())

        // TelecomManager refusing the call leaves the ACTION_CALL intent.
        telecom.setCallPhonePermission(false)
        assertEquals(true, call { phone.makePhoneCall("555.010.2031", it) }.value)
        // The dots are stripped too, and NEW_TASK is set because the activity is started from
        // outside an activity.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_CALL, "tel:5550102031", Intent.FLAG_ACTIVITY_NEW_TASK),
            listOf(intent.action, intent.dataString, intent.flags))

        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        assertEquals("PERMISSION_DENIED", call { phone.makePhoneCall("5550102032", it) }.code)
        // When the permission is denied the module rejects and starts no intent at all.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun bringAppToForegroundStartsMainActivityReorderedToFront() {
        assertEquals(true, call { phone.bringAppToForeground(it) }.value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            intent.flags)
    }

    @Test
    fun autoDialerCallsEachLeadAfterATenSecondGapThatPauseHolds() {
        // The only entry lacks a phone number, which leaves nothing to call.
        assertEquals("EMPTY_LIST", call { phone.startAutoCall(JavaOnlyArray.of(JavaOnlyMap.of("id", "x")), it) }.code)
        val leads = JavaOnlyArray.of(lead("+1 555-010-0001"), JavaOnlyMap.of("id", "x"), lead("5550100002"))
        assertEquals(true, call { phone.startAutoCall(leads, it) }.value)
        // The first lead is dialled at once; the entry without a number is left out, so there are
        // two leads in all.
        assertEquals(listOf("+15550100001"), dialled())
        assertEquals(listOf("IN_CALL", 0, 0), state().show())
        assertEquals(2, state().getInt("totalLeads"))

        // An IDLE within 500 ms of dialling is taken for a flicker, not the end of the call.
        phoneGoes(OFFHOOK)
        phoneGoes(IDLE)
        assertEquals(listOf("IN_CALL", 0, 0), state().show())
        endCall()
        // Once the call ends, the index moves to the next lead and a 10 s countdown starts.
        assertEquals(listOf("COUNTDOWN", 1, 10), lastEvent().show())
        assertEquals(1, lastEvent().getInt("completedCount"))

        // Pausing 3 s into the gap freezes it at 7 s, and a minute of idling does not move it.
        main.idleFor(Duration.ofSeconds(3))
        call { phone.pauseAutoCall(it) }
        main.idleFor(Duration.ofSeconds(60))
        assertEquals(listOf("PAUSED", 1, 7), state().show())
        call { phone.resumeAutoCall(it) }
        // Resume goes on from 7 s: nothing is dialled after 6 s, and the second lead is dialled at
        // 7 s.
        main.idleFor(Duration.ofSeconds(6))
        assertEquals(1, dialled().size)
        main.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("+15550100001", "5550100002"), dialled())

        // Pausing and resuming during the call places no second call.
        call { phone.pauseAutoCall(it) }
        call { phone.resumeAutoCall(it) }
        // Pause and resume during IN_CALL start no countdown, so 5 s later nothing more has been
        // dialled.
        main.idleFor(Duration.ofSeconds(5))
        assertEquals(2, dialled().size)
        endCall()
        // Ending the last lead's call emits COMPLETED, after which polling reads IDLE.
        assertEquals("COMPLETED", lastEvent().getString("status"))
        assertEquals("IDLE", state().getString("status"))
    }

    @Test
    fun skipLeadCallNextNowAndStopDuringTheGap() {
        // Four leads; only the first is dialled until its call ends.
        call { phone.startAutoCall(JavaOnlyArray.from((1..4).map { lead("555010000$it") }), it) }
        endCall()
        main.idleFor(Duration.ofSeconds(4))
        // Skipping during the gap drops lead 2 and restarts the 10 s countdown on lead 3, at index
        // 2.
        call { phone.skipLead(it) }
        assertEquals(listOf("COUNTDOWN", 2, 10), state().show())
        // Lead 3 is dialled at once, and 20 s of idling while that call is up dials nothing else.
        call { phone.callNextNow(it) }
        main.idleFor(Duration.ofSeconds(20))
        assertEquals(listOf("5550100001", "5550100003"), dialled())
        endCall()
        // Skipping the last lead ends the queue.
        call { phone.skipLead(it) }
        // Skipping lead 4 in its gap moves the index to 3, past the last lead, so the queue
        // completes without a fourth call.
        assertEquals(listOf("COMPLETED", 3, 0), lastEvent().show())
        assertEquals(2, dialled().size)
        call { phone.stopAutoCall(it) }
        // Stopping clears the queue entirely, including the lead count.
        assertEquals(listOf("IDLE", 0, 0), state().show())
        assertEquals(0, state().getInt("totalLeads"))
    }
}
