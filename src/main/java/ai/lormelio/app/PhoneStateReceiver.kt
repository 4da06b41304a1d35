/*
 * Handles system phone-state broadcasts. When the state extra reports IDLE, it calls
 * CallReconciliationWorker.enqueue with a two-second delay and reason "phone_state_idle"; other
 * states are only logged. It keeps no state, so every IDLE broadcast calls enqueue again.
 */
package ai.lormelio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log

class PhoneStateReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "Lormelio"
        private const val RECONCILIATION_DELAY_SECONDS = 2L
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent?.action == TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
            val stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
            Log.d(TAG, "[PhoneStateReceiver] Received ACTION_PHONE_STATE_CHANGED state=$stateStr")

            // When call state goes IDLE, schedule CallReconciliationWorker after delay
            if (stateStr == TelephonyManager.EXTRA_STATE_IDLE) {
                Log.d(TAG, "[PhoneStateReceiver] Phone state went IDLE. Scheduling CallReconciliationWorker (delay=${RECONCILIATION_DELAY_SECONDS}s)")
                CallReconciliationWorker.enqueue(context, delaySeconds = RECONCILIATION_DELAY_SECONDS, reason = "phone_state_idle")
            }
        }
    }
}
