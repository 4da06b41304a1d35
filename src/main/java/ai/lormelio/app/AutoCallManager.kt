/*
 * Runs a call queue one lead at a time. start copies the leads and dials the first one.
 * onCallStateChanged receives telephony states and detects when a call ends, and then a one-second
 * main-thread countdown of GAP_SECONDS dials the next lead until the queue runs out. Most public
 * entry points are synchronized on the object and share the queue, index, countdown and call
 * flags. Dialing tries TelecomManager.placeCall first and falls back to an ACTION_CALL intent; if
 * both fail, the lead is treated as finished. State changes are pushed to React Native as
 * onAutoCallStateChanged events built by getStateMap.
 */
package ai.lormelio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * AutoCallManager maintains the strict native state machine loop, 10-second gap scheduling,
 * and TelecomManager/Intent.ACTION_CALL native fallback.
 */
object AutoCallManager {
    private const val TAG = "AutoCallManager"
    /**
     * Seconds between the end of one call and dialing the next; ticks come once per second, so the
     * next dial happens about this many seconds after the gap starts.
     */
    const val GAP_SECONDS = 10

    // State variables
    @Volatile
    var isActive: Boolean = false
        private set
    @Volatile
    var isPaused: Boolean = false
        private set

    /**
     * Private copy of the leads given to start; stop clears it but finishQueue does not, so a
     * finished queue still reports its last lead in getStateMap.
     */
    private var queue: MutableList<AutoCallLead> = mutableListOf()
    /**
     * Index of the lead being called or, during a gap, of the lead that will be dialed next,
     * because the index is advanced before the gap timer starts.
     */
    private var currentIndex: Int = 0
    private var secondsRemaining: Int = 0
    /**
     * Set when a dial is attempted and cleared when the call is seen to end; an IDLE state only
     * counts as an ending while this is true.
     */
    private var hasCallStarted: Boolean = false
    /**
     * Set at each dial attempt; IDLE reports within 500 ms of it are ignored.
     */
    private var callStartedTimestamp: Long = 0L

    /**
     * Main-looper handler, so countdown ticks and the dials they trigger run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var countdownRunnable: Runnable? = null

    // React Native context used to emit state updates
    private var reactContextRef: ReactApplicationContext? = null

    /**
     * Stores the context used by emitState; until it is set, state events are skipped.
     */
    fun setReactContext(reactContext: ReactApplicationContext) {
        reactContextRef = reactContext
    }

    /**
     * Replaces any running queue with a copy of leads and dials the first one at once; an empty
     * list returns false and leaves the current state as it was.
     */
    @Synchronized
    fun start(context: Context, leads: List<AutoCallLead>): Boolean {
        if (leads.isEmpty()) {
            Log.w(TAG, "Cannot start auto-calling: leads list is empty")
            return false
        }

        // Reset any active call states
        stop(context)

        // stop runs first to cancel an old countdown and emit IDLE, so a tick from the previous
        // queue cannot dial into the new one.
        queue = leads.toMutableList()
        currentIndex = 0
        isActive = true
        isPaused = false
        secondsRemaining = 0
        hasCallStarted = false

        Log.d(TAG, "Starting native background auto-call queue with ${queue.size} leads")
        emitState()

        // Initiate the first lead immediately
        dialCurrentLead(context)
        return true
    }

    /**
     * Cancels any pending countdown, empties the queue, resets the index and flags, then emits the
     * resulting IDLE state.
     */
    @Synchronized
    fun stop(context: Context? = null) {
        cancelCountdown()
        isActive = false
        isPaused = false
        hasCallStarted = false
        queue.clear()
        currentIndex = 0
        secondsRemaining = 0
        Log.d(TAG, "Native auto-call queue stopped")
        emitState()
    }

    /**
     * Acts only while active and not already paused, and does not end a call in progress. If a
     * call ends while paused, the index still advances and a gap starts, but its first tick
     * returns at once, leaving the countdown for resume.
     */
    @Synchronized
    fun pause() {
        if (!isActive || isPaused) return
        isPaused = true
        cancelCountdown()
        Log.d(TAG, "Native auto-call paused with $secondsRemaining seconds remaining")
        emitState()
    }

    /**
     * Starts a fresh one-second countdown from the saved secondsRemaining; paused at 4 seconds,
     * the next lead is dialed about 4 seconds after resume.
     */
    @Synchronized
    fun resume(context: Context) {
        if (!isActive || !isPaused) return
        isPaused = false
        Log.d(TAG, "Native auto-call resumed, continuing countdown with $secondsRemaining seconds")
        emitState()

        // Continue countdown if applicable
        if (secondsRemaining > 0) runCountdown(context)
    }

    /**
     * Cuts the gap short and dials the lead at currentIndex, which is the lead the countdown was
     * waiting for; called during a call, it dials the current lead again.
     */
    @Synchronized
    fun callNextNow(context: Context) {
        if (!isActive) return
        cancelCountdown()
        isPaused = false
        dialCurrentLead(context)
    }

    /**
     * Moves past the current lead and starts a full gap before the next one. With 3 leads and
     * currentIndex 2, the check 2 + 1 < 3 fails, so finishQueue runs instead.
     */
    @Synchronized
    fun skipLead(context: Context) {
        if (!isActive) return
        cancelCountdown()
        if (currentIndex + 1 < queue.size) {
            currentIndex += 1
            startGapTimer(context)
        } else {
            finishQueue()
        }
    }

    /**
     * State machine reaction to OS telephony call state updates.
     */
    @Synchronized
    fun onCallStateChanged(context: Context, currentState: Int, fromState: Int) {
        // Callbacks arriving while no queue is active change nothing.
        if (!isActive) return

        Log.d(TAG, "onCallStateChanged: from=$fromState, current=$currentState, hasStarted=$hasCallStarted")

        when (currentState) {
            TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
                hasCallStarted = true
                emitState()
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                // If a call was running and has now completed
                if (fromState != TelephonyManager.CALL_STATE_IDLE && hasCallStarted) {
                    // Call completed/ended
                    // Thread-race guard / debounce: verify at least 500ms have passed since call started
                    val duration = System.currentTimeMillis() - callStartedTimestamp
                    // IDLE ends the call only when coming from a non-IDLE state after a dial.
                    // Dialed at t=0, an IDLE at 300 ms is ignored and the lead stays current; an
                    // IDLE at 2000 ms advances the queue.
                    if (duration > 500) {
                        onCallCompleted(context)
                    }
                }
            }
        }
    }

    /**
     * Clears the call flag and either advances with a full gap or, after the last lead, finishes
     * the queue. A failed dial also ends up here, so a lead that could not be called does not
     * stall the queue.
     */
    @Synchronized
    private fun onCallCompleted(context: Context) {
        hasCallStarted = false
        val index = currentIndex
        val lead = queue.getOrNull(index)
        Log.d(TAG, "Call completed for lead at index $index (${lead?.customerName})")

        if (currentIndex + 1 < queue.size) {
            currentIndex += 1
            startGapTimer(context)
        } else {
            finishQueue()
        }
    }

    /**
     * Cancels any previous countdown and starts a GAP_SECONDS gap for the lead already at
     * currentIndex, emitting the new state before the first tick.
     */
    private fun startGapTimer(context: Context) {
        cancelCountdown()
        secondsRemaining = GAP_SECONDS
        val index = currentIndex
        val lead = queue.getOrNull(index)
        Log.d(TAG, "Starting native background ${GAP_SECONDS}-second gap timer for next lead (index $index: ${lead?.customerName})")
        emitState()
        runCountdown(context)
    }

    /**
     * Posts a self-rescheduling runnable. Each tick decrements secondsRemaining and emits, and the
     * tick that reaches 0 dials instead of reposting. From 10, ticks fire at about 1 to 10 seconds
     * and the tenth dials.
     */
    private fun runCountdown(context: Context) {
        countdownRunnable = object : Runnable {
            override fun run() {
                if (!isActive || isPaused) return

                secondsRemaining -= 1
                val lead = queue.getOrNull(currentIndex)
                Log.d(TAG, "Native background countdown: $secondsRemaining seconds left before calling ${lead?.customerName}")
                emitState()

                if (secondsRemaining <= 0) {
                    cancelCountdown()
                    dialCurrentLead(context)
                } else {
                    handler.postDelayed(this, 1000)
                }
            }
        }
        // The first tick is delayed a full second, so nothing is counted at time zero.
        handler.postDelayed(countdownRunnable!!, 1000)
    }

    /**
     * Removes the pending tick of the stored runnable and forgets it; does nothing when none is
     * stored.
     */
    private fun cancelCountdown() {
        countdownRunnable?.let {
            handler.removeCallbacks(it)
            countdownRunnable = null
        }
    }

    private fun dialCurrentLead(context: Context) {
        if (!isActive) return
        val lead = queue.getOrNull(currentIndex)
        // An index with no lead ends the queue instead of dialing.
        if (lead == null) {
            finishQueue()
            return
        }

        // Initialize state machine tracking
        hasCallStarted = true
        // The call flag is set before the OS reports any state, so the next IDLE can count as this
        // call ending.
        callStartedTimestamp = System.currentTimeMillis()
        secondsRemaining = 0
        emitState()

        // Keeps only digits and '+', e.g. "+1 (555) 123-4567" becomes "+15551234567".
        val cleanNumber = lead.phoneNumber.replace("[^0-9+]".toRegex(), "")
        Log.d(TAG, "Native dialing $cleanNumber (${lead.customerName}) from background/foreground")

        // Native telephony placement
        var success = false
        try {
            // A null TelecomManager or any exception from placeCall, such as a missing call
            // permission, leads to the intent fallback.
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            if (telecomManager != null) {
                val uri = Uri.fromParts("tel", cleanNumber, null)
                val extras = Bundle()
                telecomManager.placeCall(uri, extras)
                success = true
                Log.d(TAG, "Successfully placed background call via TelecomManager.placeCall for $cleanNumber")
            }
        } catch (e: Exception) {
            Log.w(TAG, "TelecomManager.placeCall failed: ${e.message}, falling back to Intent.ACTION_CALL", e)
        }

        if (!success) {
            // Intent fallback
            try {
                val intent = Intent(Intent.ACTION_CALL).apply {
                    data = Uri.parse("tel:$cleanNumber")
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
                    // Activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                Log.d(TAG, "Successfully invoked Intent.ACTION_CALL for $cleanNumber")
            } catch (e: Exception) {
                // If the intent also fails, the lead is treated as completed, so the machine moves
                // on rather than waiting for a call that was not placed.
                Log.e(TAG, "Error placing ACTION_CALL to ${lead.customerName}: ${e.message}", e)
                // Super-safe fallback by resetting state machine so it doesn't hang
                onCallCompleted(context)
            }
        }
    }

    /**
     * Stops the machine but keeps the queue and index, then emits COMPLETED in place of the IDLE
     * that getStateMap would compute.
     */
    private fun finishQueue() {
        cancelCountdown()
        isActive = false
        isPaused = false
        hasCallStarted = false
        secondsRemaining = 0
        Log.d(TAG, "All leads in native auto-call queue processed!")
        emitState("COMPLETED")
    }

    /**
     * Status is chosen in the order IDLE, PAUSED, IN_CALL, COUNTDOWN, DIALING, so a paused gap
     * reports PAUSED. completedCount equals currentIndex, e.g. 2 while the third lead is called or
     * awaited. currentLead and nextLead are omitted when their index falls outside the queue.
     */
    fun getStateMap(): WritableMap {
        val map = Arguments.createMap()
        val lead = queue.getOrNull(currentIndex)
        val nextLead = queue.getOrNull(currentIndex + 1)

        val status = when {
            !isActive -> "IDLE"
            isPaused -> "PAUSED"
            hasCallStarted -> "IN_CALL"
            secondsRemaining > 0 -> "COUNTDOWN"
            else -> "DIALING"
        }

        map.putString("status", status)
        map.putInt("currentIndex", currentIndex)
        map.putInt("totalLeads", queue.size)
        map.putInt("completedCount", currentIndex)
        map.putInt("secondsRemaining", secondsRemaining)

        val currentLeadMap = lead?.let {
            val leadMap = Arguments.createMap()
            leadMap.putString("id", it.id)
            leadMap.putString("customerName", it.customerName)
            leadMap.putString("phoneNumber", it.phoneNumber)
            leadMap.putString("status", it.status)
            leadMap
        }
        if (currentLeadMap != null) {
            map.putMap("currentLead", currentLeadMap)
        }

        val nextLeadMap = nextLead?.let {
            val leadMap = Arguments.createMap()
            leadMap.putString("id", it.id)
            leadMap.putString("customerName", it.customerName)
            leadMap.putString("phoneNumber", it.phoneNumber)
            leadMap.putString("status", it.status)
            leadMap
        }
        if (nextLeadMap != null) {
            map.putMap("nextLead", nextLeadMap)
        }

        return map
    }

    /**
     * Without an active React instance, events are dropped rather than queued. overrideStatus
     * replaces only the status field, and emit failures are logged and swallowed.
     */
    private fun emitState(overrideStatus: String? = null) {
        val reactContext = reactContextRef
        if (reactContext == null || !reactContext.hasActiveReactInstance()) return

        try {
            val stateMap = getStateMap()
            if (overrideStatus != null) {
                stateMap.putString("status", overrideStatus)
            }
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("onAutoCallStateChanged", stateMap)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to emit onAutoCallStateChanged: ${e.message}")
        }
    }
}
