package ai.lormelio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reruns the start-up checks once the app has been replaced by a new version.
 */
class UpgradeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            NativeUpgradeManager.onAppUpgrade(context)
        }
    }
}
