package ai.lormelio.app

import android.content.Context
import android.os.Looper
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer

/**
 * The JavaScript side of the bridge: a React context whose JS modules record every emitted event.
 */
class RecordingReactContext(context: Context) : BridgeReactContext(context) {
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    fun events(name: String): List<ReadableMap> = events.filter { it.first == name }.map { it.second as ReadableMap }

    override fun hasActiveReactInstance(): Boolean = true

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            if (method.name == "emit") events.add(args[0] as String to args.getOrNull(1))
            null
        } as T
}

/**
 * A promise as the JavaScript app holds it: settled once, by resolve or by reject with a code.
 */
class TestPromise : Promise {
    private val settled = CountDownLatch(1)
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    val map: ReadableMap? get() = await().value as ReadableMap?

    fun await(): TestPromise {
        check(waitFor { settled.count == 0L }) { "promise not settled" }
        return this
    }

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    private fun fail(code: String?, message: String?) {
        this.code = code ?: "EUNSPECIFIED"
        this.message = message
        settled.countDown()
    }

    override fun reject(code: String, message: String?) = fail(code, message)
    override fun reject(code: String, throwable: Throwable?) = fail(code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message)
    override fun reject(throwable: Throwable) = fail(null, throwable.message)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, throwable.message)
    override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, throwable?.message)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
    @Deprecated("Use reject(code, message)")
    override fun reject(message: String) = fail(null, message)
}

/**
 * Runs the main looper until [done] holds, for at most [timeoutMs] of real time.
 */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
    while (System.nanoTime() < end) {
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(10)
    }
    return done()
}

/**
 * Forgets the process-wide state that Robolectric keeps between tests in one sandbox.
 */
fun resetSingletons() {
    val field = CallRecordDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as CallRecordDatabaseHelper?)?.close()
    field.set(null, null)
    PhoneStateMachine.reset()
    AutoCallManager.stop()
    CallLogManager.setReactContext(null)
}

/**
 * WorkManager with synchronous executors, driven by the test.
 */
fun initWorkManager(context: Context): WorkManager {
    val configuration = Configuration.Builder()
        .setExecutor(SynchronousExecutor())
        .setTaskExecutor(SynchronousExecutor())
        .setMinimumLoggingLevel(Log.DEBUG)
        .build()
    WorkManagerTestInitHelper.initializeTestWorkManager(context, configuration)
    return WorkManager.getInstance(context)
}

/**
 * Lets the newest work under [uniqueName] run (constraints and delays met) and waits until it has
 * finished or asked for a retry.
 */
fun runUniqueWork(context: Context, uniqueName: String): WorkInfo {
    val workManager = WorkManager.getInstance(context)
    val id = workManager.getWorkInfosForUniqueWork(uniqueName).get().last().id
    val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
    driver.setAllConstraintsMet(id)
    driver.setInitialDelayMet(id)
    var info: WorkInfo? = null
    check(waitFor {
        info = workManager.getWorkInfoById(id).get()
        info!!.state.isFinished || (info!!.state == WorkInfo.State.ENQUEUED && info!!.runAttemptCount > 0)
    }) { "work $uniqueName did not end: ${info?.state}" }
    return info!!
}

/**
 * Signs in at the stand-in sign-in service, as the JavaScript app does, and returns the session.
 */
fun signIn(server: BackendServer): JSONObject {
    val body = JSONObject().put("email", "agent@example.com").put("password", "pw").toString()
    val request = Request.Builder().url("${server.baseUrl}/auth/v1/token?grant_type=password")
        .header("apikey", server.apiKey).post(body.toRequestBody("application/json".toMediaType())).build()
    return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
}

/**
 * What the stand-in backend holds: its calls and heartbeats.
 */
fun backendState(server: BackendServer): JSONObject =
    OkHttpClient().newCall(Request.Builder().url("${server.baseUrl}/stub/state").build())
        .execute().use { JSONObject(it.body!!.string()) }
