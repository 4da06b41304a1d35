// The example: plays the JavaScript app's part against the app's Android side, under Robolectric
// with the project's manifest and Application, the device stand-ins and the stand-in backend from
// stubs/. It prints what each native method resolves or rejects and every event the app emits.
// Start: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
package example

import ai.lormelio.app.CallSyncWorker
import ai.lormelio.app.LormelioPackage
import ai.lormelio.app.NativeCallLogModule
import ai.lormelio.app.NativeRecordingModule
import ai.lormelio.app.PhoneStateModule
import ai.lormelio.app.TestPromise
import ai.lormelio.app.backendState
import ai.lormelio.app.initWorkManager
import ai.lormelio.app.runUniqueWork
import ai.lormelio.app.signIn
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.CallLog.Calls
import android.telephony.TelephonyManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer
import stubs.CallLogProvider
import stubs.MediaStoreAudioProvider
import stubs.RecordingDocumentsProvider

@RunWith(RobolectricTestRunner::class)
class Example {
    /** The JavaScript side of the bridge: prints every event. */
    class PrintingReactContext(context: Context) : BridgeReactContext(context) {
        /**
         * Reporting an active instance matters because CallLogManager.emitNewRecord returns early
         * without one, and its onNewCallRecord event would never reach the print below.
         */
        override fun hasActiveReactInstance() = true

        /**
         * Any JavaScript module is answered by a proxy that prints only emit calls, with the event
         * name first and the payload second; getOrNull keeps an emit with one argument from
         * throwing.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
                if (method.name == "emit") println("  event ${args[0]}: ${args.getOrNull(1)}")
                // Null is the proxy's answer to every method, which suits emit since it returns
                // nothing.
                null
            } as T
    }

    /** Calls a native method as JavaScript awaits it, and prints the outcome. */
    private fun js(name: String, method: (Promise) -> Unit): Any? {
        // The promise goes to the native method first and is awaited after, so a method that
        // settles on another thread is still seen before printing.
        val promise = TestPromise().also(method).await()
        // A set rejection code wins: a rejected call prints its code and message, and only
        // otherwise the resolved value, which may be null.
        println("$name -> ${promise.code?.let { "rejected $it: ${promise.message}" } ?: promise.value}")
        // Later steps read ids and paths out of this value, such as the match id and the newest
        // file path.
        return promise.value
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = BackendServer().start()
        val callLog = CallLogProvider.register()
        val folder = File(app.filesDir, "Recordings")
        val docs = RecordingDocumentsProvider.register(folder)
        MediaStoreAudioProvider.register(folder)
        // Without READ_CALL_LOG, CallLogManager skips processing, reconciliation and setting its
        // checkpoint, so no call would be stored.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
        initWorkManager(app)
        val react = PrintingReactContext(app)
        // Each module is initialized right after creation, before any native method is called.
        val modules = LormelioPackage().createNativeModules(react).onEach { it.initialize() }
        // single() fails the run if the package creates none or more than one module of this type.
        val phone = modules.filterIsInstance<PhoneStateModule>().single()
        val calls = modules.filterIsInstance<NativeCallLogModule>().single()
        val recordings = modules.filterIsInstance<NativeRecordingModule>().single()
        val main = shadowOf(Looper.getMainLooper())
        // Drains the main looper after each state change, so listeners posted to the main thread
        // react before the next step.
        fun phoneGoes(state: Int) {
            shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state)
            main.idle()
        }

        val session = signIn(server)
        println("sign-in -> user ${session.getJSONObject("user").getString("id")}")
        js("saveFullAuthConfig") {
            // expires_at arrives in seconds and is stored as epoch milliseconds, as
            // AuthTokenManager.getExpiresAt expects, so 1700000000 becomes 1700000000000; both
            // URLs point at the same server, so token refreshes go there too.
            calls.saveFullAuthConfig(JavaOnlyMap.of(
                "accessToken", session.getString("access_token"), "refreshToken", session.getString("refresh_token"),
                "expiresAt", session.getLong("expires_at") * 1000.0, "agentId", session.getJSONObject("user").getString("id"),
                "apiBaseUrl", server.baseUrl, "supabaseUrl", server.baseUrl, "supabaseKey", server.apiKey), it)
        }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Resuming the host gives the context a current activity for the folder picker to start
        // from.
        react.onHostResume(activity)
        js("chooseRecordingFolder") {
            recordings.chooseRecordingFolder(it)
            // The request code is read back from the started intent, so the result delivered next
            // matches the picker's request.
            val picker = shadowOf(activity).nextStartedActivityForResult
            // The pick is answered inside the same call, before the promise is awaited, with the
            // documents provider's tree uri.
            react.onActivityResult(activity, picker.requestCode, Activity.RESULT_OK, Intent().setData(docs.treeUri))
        }
        js("initializeTracking") { calls.initializeTracking(it) }

        // A call: the phone rings, is answered and hung up; the phone's recorder and call log keep it.
        val dialledAt = System.currentTimeMillis()
        // The number is dialled in formatted form while the log row below is written in digits
        // only, so matching has to treat both as one number.
        js("makePhoneCall") { phone.makePhoneCall("+1 (555) 010-0001", it) }
        phoneGoes(TelephonyManager.CALL_STATE_RINGING)
        phoneGoes(TelephonyManager.CALL_STATE_OFFHOOK)
        File(folder, "Call_+15550100001.m4a").writeText("stand-in recording")
        // With 42 seconds from dialledAt, CallLogManager.toRecord estimates the end at dialledAt +
        // 42000 ms.
        callLog.addCall("+15550100001", Calls.OUTGOING_TYPE, 42, dialledAt)
        phoneGoes(TelephonyManager.CALL_STATE_IDLE)
        // Advances the main looper three seconds, so work delayed after the hang-up also runs.
        main.idleFor(Duration.ofSeconds(3))

        val match = js("findBestMatchingCall") {
            // The window runs from dial time to now and so covers the logged call's start.
            calls.findBestMatchingCall(JavaOnlyMap.of("phoneNumber", "+1 (555) 010-0001", "direction", "OUTGOING",
                "ringStartTime", dialledAt.toDouble(), "endTime", System.currentTimeMillis().toDouble()), it)
        } as ReadableMap
        // Asks for one file and takes the first entry, the file written during the call.
        val newest = (js("listFilesInFolder") { recordings.listFilesInFolder(docs.treeUri.toString(), 1, it) } as ReadableArray).getMap(0)!!
        js("markRecordingMatched") { calls.markRecordingMatched(match.getString("_id")!!, newest.getString("path")!!, it) }
        js("triggerCallSyncWorker") { calls.triggerCallSyncWorker(it) }
        // The printed state is the outcome of running the work queued under the sync worker's
        // unique name.
        println("CallSyncWorker -> ${runUniqueWork(app, CallSyncWorker.WORK_NAME).state}")
        println("backend holds -> ${backendState(server).toString(2)}")

        js("startAutoCall") {
            phone.startAutoCall(JavaOnlyArray.of(
                JavaOnlyMap.of("id", "lead-1", "customerName", "Ana", "phoneNumber", "+1 555 010 0002"),
                JavaOnlyMap.of("id", "lead-2", "customerName", "Ben", "phoneNumber", "+1 555 010 0003")), it)
        }
        // Each pass is one auto-dialled lead: answered, then hung up, with ten seconds of looper
        // time for anything posted after it.
        repeat(2) {
            phoneGoes(TelephonyManager.CALL_STATE_OFFHOOK)
            Thread.sleep(600) // AutoCallManager takes an IDLE within 500 ms of dialling for a flicker.
            phoneGoes(TelephonyManager.CALL_STATE_IDLE)
            main.idleFor(Duration.ofSeconds(10))
        }
        js("getAutoCallState") { phone.getAutoCallState(it) }
        server.stop()
    }
}
