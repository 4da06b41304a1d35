package ai.lormelio.app

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.CallLog
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Turns new rows of the device call log into stored [NativeCallRecord]s. A checkpoint (the last
 * processed call-log `_id`) marks how far the log has been read; the tracking baseline marks the
 * newest row at the moment tracking was turned on, so older history is never imported.
 */
object CallLogManager {
    private const val TAG = "Lormelio"
    private const val PREFS_NAME = "lormelio_calllog_prefs"
    private const val KEY_LAST_ID = "last_processed_call_log_id"
    private const val KEY_LAST_TIMESTAMP = "last_processed_timestamp"
    private const val KEY_TRACKING_ENABLED = "tracking_enabled"
    private const val KEY_BASELINE_ID = "tracking_baseline_call_log_id"
    private const val RECONCILIATION_LIMIT = 50
    private const val EVENT_NEW_CALL_RECORD = "onNewCallRecord"

    private val PROJECTION = arrayOf(
        CallLog.Calls._ID,
        CallLog.Calls.NUMBER,
        CallLog.Calls.DATE,
        CallLog.Calls.DURATION,
        CallLog.Calls.TYPE,
        CallLog.Calls.CACHED_NAME,
        "subscription_id"
    )

    /** Processing runs from the observer's thread, the main thread and workers: one batch at a time. */
    private val batchLock = Any()

    @Volatile
    private var reactContextRef: ReactApplicationContext? = null

    private data class CallLogRow(
        val id: Long,
        val number: String,
        val date: Long,
        val duration: Int,
        val type: Int,
        val name: String?,
        val subscriptionId: String?
    )

    fun setReactContext(reactContext: ReactApplicationContext?) {
        reactContextRef = reactContext
    }

    fun isTrackingEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_TRACKING_ENABLED, false)

    fun enableTracking(context: Context) {
        prefs(context).edit().putBoolean(KEY_TRACKING_ENABLED, true).apply()
        Log.d(TAG, "[CallLogNative] TRACKING_ENABLED")
    }

    fun disableTracking(context: Context) {
        prefs(context).edit().putBoolean(KEY_TRACKING_ENABLED, false).apply()
        Log.d(TAG, "[CallLogNative] TRACKING_DISABLED")
    }

    /**
     * With no checkpoint yet, sets it to the newest call-log row so older history is not imported.
     * Without READ_CALL_LOG nothing is set, and the next call tries again.
     */
    fun initializeCheckpointIfNeeded(context: Context) {
        synchronized(batchLock) {
            if (prefs(context).contains(KEY_LAST_ID)) return
            val newest = queryNewestRow(context) ?: return
            prefs(context).edit()
                .putLong(KEY_LAST_ID, newest.first)
                .putLong(KEY_LAST_TIMESTAMP, newest.second)
                .apply()
            Log.d(TAG, "[CallLogNative] CHECKPOINT_INITIALIZED lastId=${newest.first}")
        }
    }

    /**
     * Called as tracking is turned on: the checkpoint and the reconciliation baseline both move to
     * the newest call-log row. While tracking is already on with a checkpoint, the checkpoint stays
     * (and becomes the baseline if there is none), so calls made while the app was not running are
     * still picked up.
     */
    fun initializeTrackingBaseline(context: Context) {
        synchronized(batchLock) {
            val prefs = prefs(context)
            if (isTrackingEnabled(context) && prefs.contains(KEY_LAST_ID)) {
                if (!prefs.contains(KEY_BASELINE_ID)) {
                    prefs.edit().putLong(KEY_BASELINE_ID, prefs.getLong(KEY_LAST_ID, 0L)).apply()
                }
                Log.d(TAG, "[CallLogNative] BASELINE_KEPT baselineId=${prefs.getLong(KEY_BASELINE_ID, 0L)}")
                return
            }
            val newest = queryNewestRow(context) ?: return
            prefs.edit()
                .putLong(KEY_LAST_ID, newest.first)
                .putLong(KEY_LAST_TIMESTAMP, newest.second)
                .putLong(KEY_BASELINE_ID, newest.first)
                .apply()
            Log.d(TAG, "[CallLogNative] BASELINE_INITIALIZED baselineId=${newest.first}")
        }
    }

    /**
     * Stores every call-log row after the checkpoint, oldest first, moving the checkpoint past each
     * row once it is stored (or found already stored). A row that fails to store stops the batch
     * with the checkpoint before it, so the next run retries it.
     */
    fun processNewCalls(context: Context) {
        if (!hasReadCallLogPermission(context)) {
            Log.w(TAG, "[CallLogNative] READ_CALL_LOG not granted, skipping CallLog processing")
            return
        }
        synchronized(batchLock) {
            // Checked under the lock, so a batch that waited here sees a disable made meanwhile.
            if (!isTrackingEnabled(context)) {
                Log.d(TAG, "[CallLogNative] Tracking disabled, skipping CallLog processing")
                return
            }
            val prefs = prefs(context)
            if (!prefs.contains(KEY_LAST_ID)) {
                // Without a checkpoint there is no safe start: take the newest row as it.
                initializeCheckpointIfNeeded(context)
                return
            }
            val lastId = prefs.getLong(KEY_LAST_ID, 0L)
            val rows = queryRows(
                context,
                "${CallLog.Calls._ID} > ?",
                arrayOf(lastId.toString()),
                "${CallLog.Calls._ID} ASC",
                null
            ) ?: return
            Log.d(TAG, "[CALLLOG_PIPELINE] NEW_ROWS count=${rows.size} afterId=$lastId")

            val db = CallRecordDatabaseHelper.getInstance(context)
            for (row in rows) {
                val record = toRecord(row)
                val inserted = db.insertCallRecord(record)
                if (!inserted && !db.hasCallLog(record.callLogId)) {
                    Log.e(TAG, "[CallLogNative] Could not store callLogId=${row.id}; batch stopped")
                    return
                }
                prefs.edit()
                    .putLong(KEY_LAST_ID, row.id)
                    .putLong(KEY_LAST_TIMESTAMP, row.date)
                    .apply()
                if (inserted) onRecordStored(context, record)
            }
        }
    }

    /**
     * Rescans the newest call-log rows since the tracking baseline and stores those the database
     * lacks, so a call that the observer missed is still stored. Returns how many it stored.
     */
    fun runReconciliation(context: Context): Int {
        if (!hasReadCallLogPermission(context)) {
            Log.w(TAG, "[CallLogNative] READ_CALL_LOG not granted, skipping reconciliation")
            return 0
        }
        synchronized(batchLock) {
            if (!isTrackingEnabled(context)) {
                Log.d(TAG, "[CallLogNative] Tracking disabled, skipping reconciliation")
                return 0
            }
            val prefs = prefs(context)
            if (!prefs.contains(KEY_BASELINE_ID)) {
                initializeTrackingBaseline(context)
                if (!prefs.contains(KEY_BASELINE_ID)) return 0
            }
            val baselineId = prefs.getLong(KEY_BASELINE_ID, 0L)
            val rows = queryRows(
                context,
                "${CallLog.Calls._ID} > ?",
                arrayOf(baselineId.toString()),
                "${CallLog.Calls._ID} DESC",
                RECONCILIATION_LIMIT
            ) ?: return 0

            val db = CallRecordDatabaseHelper.getInstance(context)
            var stored = 0
            for (row in rows.asReversed()) {
                if (db.hasCallLog(row.id.toString())) continue
                val record = toRecord(row)
                if (db.insertCallRecord(record)) {
                    stored++
                    onRecordStored(context, record)
                }
            }
            Log.d(TAG, "[CallLogNative] RECONCILIATION_COMPLETE scanned=${rows.size} stored=$stored")
            return stored
        }
    }

    private fun onRecordStored(context: Context, record: NativeCallRecord) {
        Log.d(
            TAG,
            "[CALLLOG_PIPELINE] STORED callLogId=${record.callLogId} " +
                "number=${CallLogTypeMapper.maskPhoneNumber(record.phoneNumber)} " +
                "type=${record.callType} status=${record.status}"
        )
        emitNewRecord(record)
        try {
            CallSyncWorker.enqueueForCall(context, record.callLogId)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Could not enqueue upload for callLogId=${record.callLogId}: ${e.message}", e)
        }
    }

    private fun emitNewRecord(record: NativeCallRecord) {
        val reactContext = reactContextRef
        // Without a live React instance the event is dropped; the record stays in the database.
        if (reactContext == null || !reactContext.hasActiveReactInstance()) return
        try {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT_NEW_CALL_RECORD, record.toWritableMap())
        } catch (e: Exception) {
            Log.w(TAG, "[CallLogNative] Failed to emit $EVENT_NEW_CALL_RECORD: ${e.message}")
        }
    }

    private fun toRecord(row: CallLogRow): NativeCallRecord {
        val mapped = CallLogTypeMapper.mapType(row.type, row.duration)
        return NativeCallRecord(
            callLogId = row.id.toString(),
            phoneNumber = row.number,
            direction = mapped.direction,
            callType = mapped.callType,
            rawAndroidType = row.type,
            startTimestamp = row.date,
            durationSeconds = row.duration,
            estimatedEndTimestamp = row.date + row.duration * 1000L,
            status = mapped.status,
            cachedName = row.name?.takeIf { it.isNotBlank() },
            phoneAccountId = row.subscriptionId?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * The newest row's id and date; (0, now) for an empty call log; null when the log can't be read.
     */
    private fun queryNewestRow(context: Context): Pair<Long, Long>? {
        if (!hasReadCallLogPermission(context)) {
            Log.w(TAG, "[CallLogNative] READ_CALL_LOG not granted, checkpoint not set")
            return null
        }
        val rows = queryRows(context, null, null, "${CallLog.Calls._ID} DESC", 1) ?: return null
        val newest = rows.firstOrNull() ?: return Pair(0L, System.currentTimeMillis())
        return Pair(newest.id, newest.date)
    }

    /** Null when the query fails, so callers can tell a failure from an empty result. */
    private fun queryRows(
        context: Context,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String,
        limit: Int?
    ): List<CallLogRow>? {
        val uri = if (limit != null) {
            CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter("limit", limit.toString()).build()
        } else {
            CallLog.Calls.CONTENT_URI
        }
        var cursor: Cursor? = null
        return try {
            cursor = context.contentResolver.query(uri, PROJECTION, selection, selectionArgs, sortOrder)
            if (cursor == null) {
                Log.w(TAG, "[CallLogNative] CallLog query returned no cursor")
                return null
            }
            val rows = mutableListOf<CallLogRow>()
            val idIdx = cursor.getColumnIndexOrThrow(CallLog.Calls._ID)
            val numberIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER)
            val dateIdx = cursor.getColumnIndex(CallLog.Calls.DATE)
            val durationIdx = cursor.getColumnIndex(CallLog.Calls.DURATION)
            val typeIdx = cursor.getColumnIndex(CallLog.Calls.TYPE)
            val nameIdx = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
            val subscriptionIdx = cursor.getColumnIndex("subscription_id")
            while (cursor.moveToNext()) {
                rows.add(
                    CallLogRow(
                        id = cursor.getLong(idIdx),
                        number = if (numberIdx >= 0) cursor.getString(numberIdx) ?: "" else "",
                        date = if (dateIdx >= 0) cursor.getLong(dateIdx) else 0L,
                        duration = if (durationIdx >= 0) cursor.getInt(durationIdx) else 0,
                        type = if (typeIdx >= 0) cursor.getInt(typeIdx) else 0,
                        name = if (nameIdx >= 0) cursor.getString(nameIdx) else null,
                        subscriptionId = if (subscriptionIdx >= 0) cursor.getString(subscriptionIdx) else null
                    )
                )
            }
            rows
        } catch (e: SecurityException) {
            Log.e(TAG, "[CallLogNative] READ_CALL_LOG permission denied: ${e.message}")
            null
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error querying CallLog: ${e.message}", e)
            null
        } finally {
            cursor?.close()
        }
    }

    private fun hasReadCallLogPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
