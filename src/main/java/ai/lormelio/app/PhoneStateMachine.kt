/*
 * Keeps the last telephony call state and turns each real change into side effects. Repeated
 * states are dropped. On a change it notifies AutoCallManager, emits an onPhoneStateChanged event
 * to JavaScript when React is running, and on any return to idle brings MainActivity forward and
 * schedules two call-log scans. All of this runs under one lock so transitions are handled in
 * order.
 */
package ai.lormelio.app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

object PhoneStateMachine {
    /**
     * Starts at IDLE, so the first RINGING or OFFHOOK report counts as a change.
     */
    @Volatile
    private var lastState = TelephonyManager.CALL_STATE_IDLE

    /**
     * Any value other than the three known states is named IDLE, although the numeric state stays
     * distinct for comparisons.
     */
    private fun getStateName(state: Int): String {
        return when (state) {
            TelephonyManager.CALL_STATE_IDLE -> "IDLE"
            TelephonyManager.CALL_STATE_RINGING -> "RINGING"
            TelephonyManager.CALL_STATE_OFFHOOK -> "OFFHOOK"
            else -> "IDLE"
        }
    }

    @Synchronized
    fun onCallStateChanged(reactContext: ReactApplicationContext, currentState: Int, phoneNumber: String?, source: String) {
        // reset() sets IDLE again, so an IDLE report right after a reset is ignored here.
        if (currentState == lastState) {
            return // Ignore duplicate states
        }

        val lastStateName = getStateName(lastState)
        val currentStateName = getStateName(currentState)
        val transition = "$lastStateName -> $currentStateName"
        
        // Debug log
        android.util.Log.d("Lormelio", "Phone State Transition: $transition ($source)")

        // The previous state is kept before the overwrite because AutoCallManager and the call-end
        // check below both need it.
        val prevState = lastState
        lastState = currentState

        // Notify AutoCallManager of the transition
        try {
            // An exception is logged, not thrown, so the JS event and call-end handling still
            // happen.
            AutoCallManager.onCallStateChanged(reactContext.applicationContext, currentState, prevState)
        } catch (e: Exception) {
            android.util.Log.e("Lormelio", "[PhoneStateMachine] Error in AutoCallManager.onCallStateChanged: ${e.message}", e)
        }

        // Normalize React state labels
        var jsStateName = currentStateName
        var endedBeforeAnswer = false

        // The state label always equals currentStateName; only RINGING to IDLE adds something, the
        // isMissedOrRejected flag, while transitions such as IDLE to OFFHOOK match no branch.
        when {
            prevState == TelephonyManager.CALL_STATE_IDLE && currentState == TelephonyManager.CALL_STATE_RINGING -> {
                jsStateName = "RINGING"
            }
            prevState == TelephonyManager.CALL_STATE_RINGING && currentState == TelephonyManager.CALL_STATE_OFFHOOK -> {
                jsStateName = "OFFHOOK"
            }
            prevState == TelephonyManager.CALL_STATE_OFFHOOK && currentState == TelephonyManager.CALL_STATE_IDLE -> {
                jsStateName = "IDLE"
            }
            prevState == TelephonyManager.CALL_STATE_RINGING && currentState == TelephonyManager.CALL_STATE_IDLE -> {
                jsStateName = "IDLE"
                endedBeforeAnswer = true
            }
        }

        // Prepare event payload for JS listeners
        val params = Arguments.createMap().apply {
            putString("state", jsStateName)
            // A null number is sent as an empty string.
            putString("phoneNumber", phoneNumber ?: "")
            putString("transition", transition)
            if (endedBeforeAnswer) {
                putBoolean("isMissedOrRejected", true)
            }
        }

        // Emit to JS only if a React instance is active
        if (reactContext.hasActiveReactInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("onPhoneStateChanged", params)
        }

        // NATIVE TRIGGER: On call end (OFFHOOK->IDLE or RINGING->IDLE), bring app to foreground and trigger log processing
        if (currentState == TelephonyManager.CALL_STATE_IDLE && prevState != TelephonyManager.CALL_STATE_IDLE) {
            val appContext = reactContext.applicationContext
            
            // Bring Lormelio to the foreground
            try {
                val mainActivityIntent = Intent(appContext, MainActivity::class.java).apply {
                    // NEW_TASK is required when starting an activity from an application context;
                    // REORDER_TO_FRONT brings an existing MainActivity forward.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                }
                appContext.startActivity(mainActivityIntent)
                android.util.Log.d("Lormelio", "[PhoneStateMachine] Brought Lormelio to foreground on call end (IDLE)")
            } catch (e: Exception) {
                android.util.Log.w("Lormelio", "[PhoneStateMachine] Could not bring app to foreground: ${e.message}")
            }

            // Both scans are posted to the main looper, one at 1200 ms and one at 3000 ms, so
            // every call end runs processNewCalls twice.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    android.util.Log.d("Lormelio", "[PhoneStateMachine] Triggering CallLogManager.processNewCalls on call end (IDLE)")
                    CallLogManager.processNewCalls(appContext)
                } catch (e: Exception) {
                    android.util.Log.e("Lormelio", "[PhoneStateMachine] Error processing calls on IDLE: ${e.message}", e)
                }
            }, 1200)
            
            // Secondary retry trigger at 3s
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    CallLogManager.processNewCalls(appContext)
                } catch (e: Exception) {
                    android.util.Log.e("Lormelio", "[PhoneStateMachine] Error in secondary retry on IDLE: ${e.message}", e)
                }
            }, 3000)
        }
    }
    
    fun getLastState(): Int = lastState
    fun reset() {
        lastState = TelephonyManager.CALL_STATE_IDLE
    }
}
