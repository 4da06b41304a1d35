/*
 * Bridges call features to the React Native JavaScript side. It places single calls, brings
 * MainActivity forward, starts and stops CallObserverForegroundService, and parses a lead list
 * that it hands to AutoCallManager to drive auto-calling. It also owns one call-state listener on
 * TelephonyManager: TelephonyCallback on API 31+ and PhoneStateListener below that. Both kinds
 * forward every state change to PhoneStateMachine.onCallStateChanged. The listener is registered
 * in initialize() and removed in onCatalystInstanceDestroy(), and the two nullable listener fields
 * act as the "registered" flag, so every unregister must clear them. Promise methods mostly reject
 * with a per-method code on failure, but bringAppToForeground and a missing READ_PHONE_STATE
 * resolve false instead.
 */
package ai.lormelio.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

class PhoneStateModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Assigned on each registration attempt and reused by internalUnregister, so unregistering
     * talks to the same manager the listener was added to.
     */
    private var telephonyManager: TelephonyManager? = null
    /**
     * Non-null means the API 31+ callback was registered; the duplicate-registration guards and
     * isListenerRegistered test it.
     */
    private var telephonyCallback: TelephonyCallback? = null
    /**
     * Below-API-31 counterpart of telephonyCallback, with the same meaning as a registration flag.
     */
    private var legacyListener: PhoneStateListener? = null

    /**
     * JavaScript looks the module up under this string in NativeModules.
     */
    override fun getName(): String {
        return "PhoneStateModule"
    }

    /**
     * No promise is taken, so JavaScript cannot learn whether the service actually started.
     */
    @ReactMethod
    fun startForegroundService() {
        Log.d("Lormelio", "PhoneStateModule.startForegroundService() → starting service")
        CallObserverForegroundService.startService(reactContext)
    }

    @ReactMethod
    fun stopForegroundService() {
        Log.d("Lormelio", "PhoneStateModule.stopForegroundService() → stopping service")
        CallObserverForegroundService.stopService(reactContext)
    }

    @ReactMethod
    fun makePhoneCall(phoneNumber: String, promise: Promise) {
        try {
            if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Log.e("Lormelio", "[PhoneStateModule] makePhoneCall failed: CALL_PHONE permission not granted")
                promise.reject("PERMISSION_DENIED", "CALL_PHONE permission is not granted.")
                return
            }

            // Keeps only digits and '+', so "+1 (555) 010-2000" becomes "+15550102000"; input with
            // none of these gives an empty number, which is still dialed.
            val cleanNumber = phoneNumber.replace(Regex("[^0-9+]"), "")
            var isPlaced = false
            
            // A failure here, such as a SecurityException, is logged and leaves isPlaced false, so
            // the intent fallback still runs.
            try {
                val telecomManager = reactContext.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
                if (telecomManager != null) {
                    val uri = android.net.Uri.fromParts("tel", cleanNumber, null)
                    val extras = android.os.Bundle()
                    telecomManager.placeCall(uri, extras)
                    isPlaced = true
                    Log.d("Lormelio", "[PhoneStateModule] makePhoneCall placed via TelecomManager for $cleanNumber")
                }
            } catch (e: Exception) {
                Log.w("Lormelio", "[PhoneStateModule] TelecomManager.placeCall failed: ${e.message}")
            }

            if (!isPlaced) {
                val intent = Intent(Intent.ACTION_CALL).apply {
                    data = android.net.Uri.parse("tel:$cleanNumber")
                    // Needed because the activity is started from a non-activity context.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                reactContext.startActivity(intent)
                Log.d("Lormelio", "[PhoneStateModule] makePhoneCall directly invoked ACTION_CALL for $cleanNumber")
            }
            
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("Lormelio", "[PhoneStateModule] makePhoneCall error: ${e.message}", e)
            promise.reject("CALL_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun bringAppToForeground(promise: Promise?) {
        try {
            val intent = Intent(reactContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            reactContext.startActivity(intent)
            Log.d("Lormelio", "[PhoneStateModule] bringAppToForeground executed")
            promise?.resolve(true)
        } catch (e: Exception) {
            Log.e("Lormelio", "[PhoneStateModule] bringAppToForeground error: ${e.message}", e)
            promise?.resolve(false)
        }
    }

    @ReactMethod
    fun startAutoCall(leadsArray: ReadableArray, promise: Promise) {
        try {
            val leads = mutableListOf<AutoCallLead>()
            for (i in 0 until leadsArray.size()) {
                val map = leadsArray.getMap(i)
                if (map != null) {
                    val id = if (map.hasKey("id")) map.getString("id") ?: "" else ""
                    val customerName = if (map.hasKey("customerName")) map.getString("customerName") ?: "" else ""
                    val phoneNumber = if (map.hasKey("phoneNumber")) map.getString("phoneNumber") ?: "" else ""
                    val status = if (map.hasKey("status")) map.getString("status") ?: "new" else "new"
                    // Leads without a phone number are skipped
                    if (phoneNumber.isNotEmpty()) {
                        leads.add(
                            AutoCallLead(
                                id = id,
                                customerName = customerName,
                                phoneNumber = phoneNumber,
                                status = status
                            )
                        )
                    }
                }
            }
            // Rejects before AutoCallManager is touched, so an all-invalid list leaves any current
            // session alone.
            if (leads.isEmpty()) {
                promise.reject("EMPTY_LIST", "No valid leads provided for auto calling")
                return
            }

            // Hands over the context again, as initialize() does, before the session starts.
            AutoCallManager.setReactContext(reactContext)
            val started = AutoCallManager.start(reactContext.applicationContext, leads)
            // Resolves with start's own Boolean, so JavaScript can receive false without a
            // rejection.
            promise.resolve(started)
        } catch (e: Exception) {
            Log.e("Lormelio", "[PhoneStateModule] startAutoCall error: ${e.message}", e)
            promise.reject("START_FAILED", e.message, e)
        }
    }

    /**
     * This and the next four methods only forward to AutoCallManager; resolving true means the
     * call did not throw, not that the session changed state.
     */
    @ReactMethod
    fun stopAutoCall(promise: Promise) {
        try {
            AutoCallManager.stop(reactContext.applicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STOP_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun pauseAutoCall(promise: Promise) {
        try {
            // The only control call that takes no context.
            AutoCallManager.pause()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("PAUSE_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun resumeAutoCall(promise: Promise) {
        try {
            AutoCallManager.resume(reactContext.applicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("RESUME_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun callNextNow(promise: Promise) {
        try {
            AutoCallManager.callNextNow(reactContext.applicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("CALL_NEXT_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun skipLead(promise: Promise) {
        try {
            AutoCallManager.skipLead(reactContext.applicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SKIP_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun getAutoCallState(promise: Promise) {
        try {
            // Resolved as returned, so its shape is decided by AutoCallManager.
            val stateMap = AutoCallManager.getStateMap()
            promise.resolve(stateMap)
        } catch (e: Exception) {
            promise.reject("GET_STATE_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun registerPhoneStateListener(promise: Promise?) {
        if (telephonyCallback != null || legacyListener != null) {
            Log.d("Lormelio", "[PhoneStateModule] Listener already registered — SKIPPING")
            promise?.resolve(true)
            return
        }
        Log.d("Lormelio", "[PhoneStateModule] Listener registration requested")
        telephonyManager = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("Lormelio", "[PhoneStateModule] Permission available")
            // Unregister if already registered
            internalUnregister()

            // Shared by both API paths; the third argument names which listener type produced the
            // event.
            val onStateChanged = { state: Int, incomingNumber: String?, source: String ->
                PhoneStateMachine.onCallStateChanged(reactContext, state, incomingNumber, source)
            }
            
            // TelephonyCallback exists only from API 31; older devices use the deprecated listen()
            // API.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31+
                registerTelephonyCallbackApi31(onStateChanged)
            } else {
                registerLegacyPhoneStateListener(onStateChanged)
            }
            promise?.resolve(true)
        } else {
            Log.e("Lormelio", "[PhoneStateModule] Register failed: READ_PHONE_STATE permission is missing")
            promise?.resolve(false)
        }
    }

    @ReactMethod
    fun unregisterPhoneStateListener() {
        internalUnregister()
    }

    @ReactMethod
    fun isListenerRegistered(promise: Promise) {
        // Reads only the local fields and never queries the system.
        val registered = telephonyCallback != null || legacyListener != null
        Log.d("Lormelio", "[PhoneStateModule] isListenerRegistered = $registered")
        promise.resolve(registered)
    }

    @Suppress("DEPRECATION")
    private fun internalUnregister() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val callback = telephonyCallback
                if (callback != null) {
                    telephonyManager?.unregisterTelephonyCallback(callback)
                    telephonyCallback = null
                    Log.d("Lormelio", "[PhoneStateModule] Listener unregistered")
                }
            } else {
                val listener = legacyListener
                if (listener != null) {
                    telephonyManager?.listen(listener, PhoneStateListener.LISTEN_NONE)
                    legacyListener = null
                    Log.d("Lormelio", "[PhoneStateModule] Listener unregistered")
                }
            }
        } catch (e: Exception) {
            Log.e("Lormelio", "[PhoneStateModule] Error unregistering listener: ${e.message}")
        }
    }

    /**
     * Passes a null promise so the listener comes up without JavaScript involvement. If permission
     * is not yet granted, this silently does nothing and JavaScript must call
     * registerPhoneStateListener later.
     */
    override fun initialize() {
        super.initialize()
        AutoCallManager.setReactContext(reactContext)
        registerPhoneStateListener(null)
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun registerTelephonyCallbackApi31(onStateChanged: (Int, String?, String) -> Unit) {
        try {
            if (telephonyCallback != null) {
                Log.d("Lormelio", "[PhoneStateModule] Listener already registered — SKIPPING")
                return
            }

            // Implementing only CallStateListener limits delivery to call-state changes.
            val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                override fun onCallStateChanged(state: Int) {
                    Log.d(
                        "Lormelio",
                        "TelephonyCallback onCallStateChanged() | Thread: ${Thread.currentThread().name} | RawState: $state | PrevStateInt: ${PhoneStateMachine.getLastState()} | CurrStateInt: $state"
                    )
                    // CallStateListener does not provide the phone number
                    onStateChanged(state, null, "TelephonyCallback")
                }
            }
            // The field is set before the system call, so a throw from registerTelephonyCallback
            // still leaves it marked as registered.
            telephonyCallback = callback
            // The main executor makes onCallStateChanged run on the main thread.
            telephonyManager?.registerTelephonyCallback(ContextCompat.getMainExecutor(reactContext), callback)
            Log.d("Lormelio", "[PhoneStateModule] Listener registered (TelephonyCallback API ${Build.VERSION.SDK_INT})")
        } catch (e: Exception) {
            Log.e("Lormelio", "[PhoneStateModule] Register failed (TelephonyCallback): ${e.message}")
        }
    }

    @Suppress("DEPRECATION")
    private fun registerLegacyPhoneStateListener(onStateChanged: (Int, String?, String) -> Unit) {
        try {
            if (legacyListener != null) {
                Log.d("Lormelio", "[PhoneStateModule] Listener already registered — SKIPPING")
                return
            }
            // Unlike the API 31 callback, this path also receives the phone number, which is
            // forwarded as is.
            val listener = object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    super.onCallStateChanged(state, phoneNumber)
                    onStateChanged(state, phoneNumber, "PhoneStateListener")
                }
            }
            legacyListener = listener
            // LISTEN_CALL_STATE limits delivery to call-state changes; internalUnregister ends
            // them with LISTEN_NONE.
            telephonyManager?.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
            Log.d("Lormelio", "[PhoneStateModule] Listener registered (PhoneStateListener API ${Build.VERSION.SDK_INT})")
        } catch (e: Exception) {
            Log.e("Lormelio", "[PhoneStateModule] Register failed (PhoneStateListener): ${e.message}")
        }
    }

    /**
     * Runs when the React instance is torn down, so the system stops invoking a lambda that holds
     * this context.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        internalUnregister()
    }

    /**
     * React Native's NativeEventEmitter calls this and removeListeners on the module; this module
     * keeps no listener count, so both do nothing.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // No-op
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // No-op
    }
}
