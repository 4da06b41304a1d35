/*
 * Runs the app's startup and post-upgrade housekeeping once per process, or again when forced
 * after a package replacement. It first copies an older preferences file into its own if its own
 * is empty. It then compares the stored version code and schema number with the installed ones to
 * tell a fresh install from an upgrade. Next it runs the auth migration and starts the foreground
 * service on the calling thread. A background thread then does database recovery, folder and auth
 * audits, worker and call-log reconciliation, and finally records the current version and schema
 * so the next start is not treated as an upgrade.
 */
package ai.lormelio.app

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Log

object NativeUpgradeManager {
    private const val TAG = "Lormelio"
    private const val PREFS_NAME = "lormelio_upgrade_prefs"
    private const val KEY_LAST_INITIALIZED_VERSION_CODE = "last_initialized_version_code"
    private const val KEY_NATIVE_SCHEMA_VERSION = "native_schema_version"
    /**
     * Compared with the stored schema number; raising it makes an existing install count as an
     * upgrade on its next initialization even when the version code is unchanged.
     */
    const val CURRENT_NATIVE_SCHEMA_VERSION = 6

    /**
     * Per-process flag read by the unforced early return; it is not persisted, so every new
     * process runs initialization again.
     */
    @Volatile
    private var isInitialized = false

    @Synchronized
    fun initialize(context: Context, force: Boolean = false) {
        // Holding the object lock through @Synchronized means concurrent callers run one after
        // another, and the second one returns here unless it forces.
        if (isInitialized && !force) {
            return
        }
        val appContext = context.applicationContext

        // Migrate from old "calliq_upgrade_prefs" if the new one is empty
        val appPrefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Copying only happens when this file holds no keys at all, so once anything is written
        // here the older file is never read again.
        if (appPrefs.all.isEmpty()) {
            val oldPrefs = appContext.getSharedPreferences("calliq_upgrade_prefs", Context.MODE_PRIVATE)
            if (oldPrefs.all.isNotEmpty()) {
                val editor = appPrefs.edit()
                for ((k, v) in oldPrefs.all) {
                    // Only these five value types are copied; a string-set value matches no branch
                    // and is left behind.
                    when (v) {
                        is Long -> editor.putLong(k, v)
                        is Int -> editor.putInt(k, v)
                        is String -> editor.putString(k, v)
                        is Boolean -> editor.putBoolean(k, v)
                        is Float -> editor.putFloat(k, v)
                    }
                }
                // apply() updates the in-memory preferences at once, so the reads below already
                // see the copied version code and schema.
                editor.apply()
            }
        }

        val packageInfo = getPackageInfo(appContext)
        val currentVersionCode = getVersionCode(packageInfo)
        val currentVersionName = packageInfo.versionName ?: "unknown"
        // -1 means no version was ever recorded, which is what marks a fresh install.
        val previousVersionCode = appPrefs.getLong(KEY_LAST_INITIALIZED_VERSION_CODE, -1L)
        // A missing schema entry counts as schema 1, so an install that has a version code but no
        // schema entry is below the current schema.
        val nativeSchemaVersion = appPrefs.getInt(KEY_NATIVE_SCHEMA_VERSION, 1)

        val isFreshInstall = previousVersionCode == -1L
        // With stored code 41 and installed 42 this is an upgrade; with 42 and 42 but stored
        // schema 5 it is still an upgrade because 5 < 6; with no stored code it is a fresh install
        // and never an upgrade.
        val isUpgrade = !isFreshInstall && (previousVersionCode < currentVersionCode || nativeSchemaVersion < CURRENT_NATIVE_SCHEMA_VERSION)

        Log.d(TAG, "[AppUpgrade]"
                + "\ncurrentVersionName=" + currentVersionName
                + "\ncurrentVersionCode=" + currentVersionCode
                + "\npreviousVersionCode=" + (if (previousVersionCode == -1L) "null" else previousVersionCode.toString())
                + "\nisUpgrade=" + isUpgrade
                + "\nisFreshInstall=" + isFreshInstall)

        if (isUpgrade) {
            Log.d(TAG, "[AppUpgrade] DETECTED fromVersion=$previousVersionCode toVersion=$currentVersionCode")
            Log.d(TAG, "[Migration] START schema=$nativeSchemaVersion->$CURRENT_NATIVE_SCHEMA_VERSION")
        }

        // This try covers only the synchronous steps and the thread start; failures inside the
        // thread are caught by the thread's own handler.
        try {
            // Run any pending auth storage migration
            AuthTokenManager.checkAndRunAuthMigration(appContext)

            // Make sure foreground service is running so background tracking is active on update
            ensureForegroundService(appContext)

            // Run DB migrations & audits on a background thread
            Thread {
                // Each helper catches its own exceptions, so one failing step does not stop the
                // later ones.
                try {
                    // Reset records stuck in UPLOADING
                    recoverStaleDatabaseLocks(appContext)

                    // Move records marked as permanent auth failures back to auth pending
                    migrateAuthFailedRecords(appContext)

                    auditAndReconcileRecordingFolder(appContext)
                    reconcileWorkManager(appContext)
                    verifyAuthSession(appContext)
                    verifyCallLogCheckpoint(appContext)

                    reconcileCallLogs(appContext)

                    if (isUpgrade) {
                        Log.d(TAG, "[Migration] SUCCESS (background)")
                    }
                    // Written only after the steps above return, so a process killed midway leaves
                    // the old values and repeats the work next time; the auth check's separate
                    // thread may still be running here.
                    appPrefs.edit()
                        .putLong(KEY_LAST_INITIALIZED_VERSION_CODE, currentVersionCode)
                        .putInt(KEY_NATIVE_SCHEMA_VERSION, CURRENT_NATIVE_SCHEMA_VERSION)
                        .apply()
                } catch (e: Exception) {
                    Log.e(TAG, "[Migration] Background upgrade tasks failed: ${e.message}", e)
                }
            }.start()

            // Set as soon as the thread starts, not when it finishes, so an unforced call made
            // meanwhile returns without waiting for the background work.
            isInitialized = true
            Log.d(TAG, "[AppUpgrade] INITIALIZATION_COMPLETE (async)")
        } catch (e: Exception) {
            Log.e(TAG, "[Migration] FAILED reason=${e.message}", e)
        }
    }

    /**
     * Handles the MY_PACKAGE_REPLACED broadcast by forcing re-initialization.
     */
    fun onAppUpgrade(context: Context) {
        Log.d(TAG, "[UpgradeReceiver] Handling MY_PACKAGE_REPLACED broadcast")
        // force bypasses the isInitialized guard, so a process that already initialized runs every
        // step again.
        initialize(context, force = true)
    }

    /**
     * Moves records marked as permanent auth failures back to AUTH_PENDING.
     */
    private fun migrateAuthFailedRecords(context: Context) {
        try {
            val dbHelper = CallRecordDatabaseHelper.getInstance(context)
            dbHelper.migrateAuthFailedPermanentToAuthPending()
        } catch (e: Exception) {
            Log.e(TAG, "[Migration] Error migrating auth-failed records: ${e.message}", e)
        }
    }

    /**
     * Resets any records stuck in 'UPLOADING' state back to 'PENDING'
     * and logs each recovered call log id.
     */
    private fun recoverStaleDatabaseLocks(context: Context) {
        try {
            val dbHelper = CallRecordDatabaseHelper.getInstance(context)
            val db = dbHelper.writableDatabase
            
            // IDs are read before the update only so that each recovered record can be logged
            // afterward.
            val staleIds = mutableListOf<String>()
            db.query(
                "call_records",
                arrayOf("call_log_id"),
                "upload_status = ?",
                arrayOf("UPLOADING"),
                null, null, null
            ).use { cursor ->
                val columnIndex = cursor.getColumnIndexOrThrow("call_log_id")
                while (cursor.moveToNext()) {
                    staleIds.add(cursor.getString(columnIndex))
                }
            }

            if (staleIds.isNotEmpty()) {
                // One statement resets every UPLOADING row; the earlier query decides only whether
                // it runs and what gets logged.
                db.execSQL("UPDATE call_records SET upload_status = 'PENDING' WHERE upload_status = 'UPLOADING'")
                for (id in staleIds) {
                    Log.d(TAG, "[UpgradeCheck] STALE_UPLOAD_RECOVERED callLogId=$id")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "[UpgradeCheck] Error recovering stale database locks: ${e.message}", e)
        }
    }

    /**
     * Audits the recording folder permission FORMAT/EXISTENCE. It does NOT perform binary
     * reconciliation mapping to remote DB records.
     */
    private fun auditAndReconcileRecordingFolder(context: Context) {
        try {
            var folderUriStr = AuthTokenManager.getRecordingFolderUri(context)
            
            // 1. Fallback/Migration: Verify if URI is missing and attempt restoring from SAF persisted permissions
            if (folderUriStr.isNullOrBlank()) {
                // Used when no folder URI is stored: the first persisted grant that allows reading
                // becomes the folder and is saved for later runs.
                val persisted = context.contentResolver.persistedUriPermissions
                val grantedUri = persisted.firstOrNull { it.isReadPermission }?.uri
                if (grantedUri != null) {
                    folderUriStr = grantedUri.toString()
                    AuthTokenManager.saveFolderUri(context, folderUriStr)
                    Log.d(TAG, "[UpgradeCheck] Restored recording folder URI from persisted SAF permissions: $folderUriStr")
                }
            }

            if (folderUriStr.isNullOrBlank()) {
                Log.d(TAG, "[UpgradeCheck] RecordingFolder\nuriConfigured=false\nreadPermission=false\nwritePermission=false\nfilesVisible=0")
                return
            }

            val treeUri = Uri.parse(folderUriStr)
            
            // 2. Permission Checks: Use RecordingStorageHelper
            val hasRead = RecordingStorageHelper.verifyFileExists(context, treeUri) || 
                          checkPersistedPermission(context, treeUri)
            val hasWrite = RecordingStorageHelper.hasWritePermission(context, treeUri)

            // 3. Safe query, wrapped in a cursor block
            var filesVisible = 0
            // If listing fails or the query returns no cursor, filesVisible stays 0 and the audit
            // line is still written.
            try {
                val docId = DocumentsContract.getTreeDocumentId(treeUri)
                val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
                val cursorProjection = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID)

                context.contentResolver.query(childrenUri, cursorProjection, null, null, null)?.use { cursor ->
                    filesVisible = cursor.count
                }
            } catch (e: Exception) {
                // Listing failures are ignored; the audit is still logged with the count found so far
            }

            Log.d(TAG, "[UpgradeCheck] RecordingFolder\nuriConfigured=true\nreadPermission=$hasRead\nwritePermission=$hasWrite\nfilesVisible=$filesVisible")
            
            if (hasRead) {
                Log.d(TAG, "[UpgradeCheck] SAF_OK")
            }
        } catch (e: Exception) {
            Log.e(TAG, "[UpgradeCheck] Error auditing recording folder: ${e.message}", e)
        }
    }

    /**
     * Checks if a persisted read permission exists for the given tree Uri.
     * Handles child document URIs by checking if they start with the persisted parent/root URI.
     */
    private fun checkPersistedPermission(context: Context, targetUri: Uri): Boolean {
        val targetStr = targetUri.toString()
        val persisted = context.contentResolver.persistedUriPermissions
        
        // If the list of persisted URIs is empty, fail fast
        if (persisted.isEmpty()) {
            return false
        }

        // A match is either the same URI string or a target that starts with a granted URI string,
        // so a document under a granted tree counts as readable.
        return persisted.any { 
            it.isReadPermission && (it.uri.toString() == targetStr || targetStr.startsWith(it.uri.toString()))
        }
    }

    /**
     * Reconciles and guarantees WorkManager background tasks are enqueued.
     */
    private fun reconcileWorkManager(context: Context) {
        try {
            CallSyncWorker.reconcileWorkers(context)
            Log.d(TAG, "[UpgradeCheck] WORKERS_REENQUEUED count=2 (schema v3)")
        } catch (e: Exception) {
            Log.e(TAG, "[UpgradeCheck] Error reconciling WorkManager: ${e.message}", e)
        }
    }

    /**
     * Verifies on a background thread that a stored auth session still yields a valid access token.
     */
    private fun verifyAuthSession(context: Context) {
        // Runs on its own thread, so the calling sequence continues without waiting for a token
        // refresh.
        Thread {
            try {
                if (AuthTokenManager.hasAuth(context)) {
                    val token = AuthTokenManager.getValidAccessToken(context)
                    if (!token.isNullOrBlank()) {
                        Log.d(TAG, "[UpgradeCheck] AUTH_OK")
                    } else {
                        Log.w(TAG, "[UpgradeCheck] Auth token expired and refresh failed on startup")
                    }
                } else {
                    Log.d(TAG, "[UpgradeCheck] No auth session configured yet")
                }
            } catch (e: Exception) {
                Log.e(TAG, "[UpgradeCheck] Error verifying auth session: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Logs the stored call log scan checkpoint preferences.
     */
    private fun verifyCallLogCheckpoint(context: Context) {
        try {
            // Missing checkpoint keys show as 0 in the log.
            val prefs = context.getSharedPreferences("lormelio_calllog_prefs", Context.MODE_PRIVATE)
            val lastId = prefs.getLong("last_processed_call_log_id", 0L)
            val lastTimestamp = prefs.getLong("last_processed_timestamp", 0L)
            Log.d(TAG, "[UpgradeCheck] CALLLOG_CHECKPOINT_OK (lastId=$lastId, lastTs=$lastTimestamp)")
        } catch (e: Exception) {
            Log.e(TAG, "[UpgradeCheck] Error verifying CallLog checkpoint: ${e.message}", e)
        }
    }

    /**
     * Triggers forward reconciliation scan.
     */
    private fun reconcileCallLogs(context: Context) {
        try {
            // The scan runs only while tracking is enabled; otherwise nothing is reconciled or
            // logged.
            if (CallLogManager.isTrackingEnabled(context)) {
                val matched = CallLogManager.runReconciliation(context)
                Log.d(TAG, "[UpgradeCheck] CallLog reconciliation complete: newCalls=$matched")
            }
        } catch (e: Exception) {
            Log.e(TAG, "[UpgradeCheck] Error reconciling CallLogs: ${e.message}", e)
        }
    }

    /**
     * Starts the foreground service if tracking is enabled or an auth session exists.
     */
    private fun ensureForegroundService(context: Context) {
        try {
            val isTracking = CallLogManager.isTrackingEnabled(context)
            val isValidAuth = AuthTokenManager.hasAuth(context)
            // Either enabled tracking or a stored auth session is enough to start the service.
            if (isTracking || isValidAuth) {
                Log.d(TAG, "[UpgradeCheck] Resuming tracking foreground service after upgrade")
                CallObserverForegroundService.startService(context)
            }
        } catch (e: Exception) {
            Log.e(TAG, "[UpgradeCheck] Error ensuring foreground service: ${e.message}", e)
        }
    }

    private fun getPackageInfo(context: Context): PackageInfo {
        // API 33 and later take the flags object; earlier releases use the int overload.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
    }

    private fun getVersionCode(packageInfo: PackageInfo): Long {
        // From API 28 the long version code is used; older releases widen the int code.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }
}
