package ai.lormelio.app

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val upgradePrefs get() = app.getSharedPreferences("lormelio_upgrade_prefs", Context.MODE_PRIVATE)
    private val initialized = NativeUpgradeManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }
    private val db get() = CallRecordDatabaseHelper.getInstance(app)

    @Before
    fun settle() {
        // Only the first start in a sandbox runs the checks, in the background: let them end first.
        if (ShadowLog.getLogsForTag("Lormelio").any { it.msg.contains("INITIALIZATION_COMPLETE") }) {
            assertTrue(waitFor { upgradePrefs.contains("native_schema_version") })
        }
        upgradePrefs.edit().clear().commit()
        resetSingletons()
        initWorkManager(app)
    }

    private fun store(id: String, uploadStatus: String, lastError: String? = null) = db.insertCallRecord(
        NativeCallRecord(id, "+15550100$id", "OUTGOING", "OUTGOING", 2, 1_000L * id.toLong(), 5, 1_000L * id.toLong() + 5_000,
            "ENDED", uploadStatus = uploadStatus, lastError = lastError)
    )

    @Test
    fun startRunsTheUpgradeChecks() {
        store("1", "UPLOADING")
        store("2", "FAILED_PERMANENT", "HTTP 401 invalid_token")
        store("3", "FAILED_PERMANENT", "HTTP 422 unprocessable")
        app.getSharedPreferences("calliq_upgrade_prefs", Context.MODE_PRIVATE).edit()
            .putLong("last_initialized_version_code", 0L).putString("legacy_marker", "kept").commit()
        AuthTokenManager.saveAuthConfig(app, "access", "refresh", "http://127.0.0.1:9", null)

        initialized.set(NativeUpgradeManager, false)
        app.onCreate()

        assertTrue(waitFor { upgradePrefs.getInt("native_schema_version", 0) == NativeUpgradeManager.CURRENT_NATIVE_SCHEMA_VERSION })
        assertEquals(1L, upgradePrefs.getLong("last_initialized_version_code", -1L))
        assertEquals("kept", upgradePrefs.getString("legacy_marker", null))
        assertEquals(listOf("PENDING", "AUTH_PENDING", "FAILED_PERMANENT"), listOf("1", "2", "3").map { db.getCallRecord(it)!!.uploadStatus })
        assertEquals(CallObserverForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val workManager = androidx.work.WorkManager.getInstance(app)
        assertEquals(2, listOf(CallSyncWorker.PERIODIC_WORK_NAME, CallSyncWorker.RECONCILIATION_WORK_NAME)
            .count { workManager.getWorkInfosForUniqueWork(it).get().isNotEmpty() })
    }

    @Test
    fun startWithoutSessionOrTrackingLeavesTheServiceStopped() {
        initialized.set(NativeUpgradeManager, false)
        app.onCreate()

        assertTrue(waitFor { upgradePrefs.contains("native_schema_version") })
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun packageReplacedRerunsTheChecks() {
        store("7", "UPLOADING")

        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))

        assertTrue(waitFor { db.getCallRecord("7")!!.uploadStatus == "PENDING" })
    }

    @Test
    fun packageHandsTheJavaScriptAppItsModules() {
        val modules = LormelioPackage().createNativeModules(RecordingReactContext(app))

        assertEquals(listOf("PhoneStateModule", "NativeCallLogModule", "NativeRecordingModule"), modules.map { it.name })
    }
}
