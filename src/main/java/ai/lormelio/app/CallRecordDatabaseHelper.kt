/*
 * Keeps a local SQLite table of call-log entries and drives each one through an upload lifecycle
 * and a later local-recording deletion lifecycle. Rows are inserted once per call_log_id; upload
 * workers then list eligible rows, claim one by flipping it to UPLOADING, and finish it with one
 * of the mark methods, which feed back into the same eligibility rules. Eligibility uses a
 * five-minute staleness window on last_attempt_at and a cap of seven retries. Once the backend
 * confirms a recording, the row becomes eligible for local deletion, which has its own status,
 * attempt counter and cap of five attempts. Every public method is @Synchronized on the single
 * shared instance, so reads and writes from different threads run one at a time.
 */
package ai.lormelio.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * SQLite helper for storing call history and managing upload status.
 */
class CallRecordDatabaseHelper private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * Log tag shared by every message here; the bracketed prefixes in messages tell the
         * upload, dedupe and migration paths apart.
         */
        private const val TAG = "Lormelio"
        private const val DATABASE_NAME = "lormelio_native_records.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs; onCreate
         * alone already builds the full v4 schema for fresh installs.
         */
        private const val DATABASE_VERSION = 4

        /**
         * Volatile so a thread outside the lock sees a fully built instance once another thread
         * has published it in getInstance.
         */
        @Volatile
        private var instance: CallRecordDatabaseHelper? = null

        /**
         * Double-checked singleton: the fast path returns the cached instance without locking, and
         * the lock is taken only while it is still null. The second null check inside the lock
         * stops two racing threads from each building a helper.
         */
        fun getInstance(context: Context): CallRecordDatabaseHelper {
            return instance ?: synchronized(this) {
                // Migration: check if old database exists and rename it
                try {
                    // The rename must run before the helper is constructed, because
                    // SQLiteOpenHelper creates an empty file under the new name when it is first
                    // opened. After that, the old file would no longer be moved.
                    val oldDbFile = context.applicationContext.getDatabasePath("calliq_native_records.db")
                    val newDbFile = context.applicationContext.getDatabasePath(DATABASE_NAME)
                    // Renames only when the old file exists and the new one does not, so existing
                    // data under the current name is never overwritten. The check is repeated each
                    // time the lock is entered while instance is still null.
                    if (oldDbFile.exists() && !newDbFile.exists()) {
                        oldDbFile.renameTo(newDbFile)
                    }
                } catch (e: Exception) {
                    // Ignore errors during rename
                }

                // Built from the application context in the constructor, so the singleton holds no
                // Activity.
                instance ?: CallRecordDatabaseHelper(context).also { instance = it }
            }
        }

        /**
         * All queries read and write this one table; call_log_id is its primary key.
         */
        const val TABLE_NAME = "call_records"

        /**
         * Columns up to last_error come from the v1 and v2 schemas. cursorToRecord treats those
         * from backend_call_id onward as optional when reading.
         */
        const val COL_CALL_LOG_ID = "call_log_id"
        const val COL_PHONE_NUMBER = "phone_number"
        const val COL_DIRECTION = "direction"
        const val COL_CALL_TYPE = "call_type"
        const val COL_RAW_ANDROID_TYPE = "raw_android_type"
        const val COL_START_TIMESTAMP = "start_timestamp"
        const val COL_DURATION_SECONDS = "duration_seconds"
        const val COL_ESTIMATED_END_TIMESTAMP = "estimated_end_timestamp"
        const val COL_STATUS = "status"
        const val COL_CACHED_NAME = "cached_name"
        const val COL_PHONE_ACCOUNT_ID = "phone_account_id"
        const val COL_RECORDING_PATH = "recording_path"
        const val COL_RECORDING_MATCHED = "recording_matched"
        /**
         * Values written by this class are PENDING, UPLOADING, SUCCESS, FAILED_RETRYABLE,
         * FAILED_PERMANENT, AUTH_PENDING, AUTH_PENDING_TEMPORARY and REAUTH_REQUIRED;
         * updateUploadStatus can also store any caller-supplied string.
         */
        const val COL_UPLOAD_STATUS = "upload_status"
        const val COL_CREATED_AT = "created_at"
        const val COL_BACKEND_CALL_ID = "backend_call_id"
        const val COL_RETRY_COUNT = "retry_count"
        /**
         * Epoch milliseconds of the last claim or result. It drives the five-minute staleness test
         * that lets stuck UPLOADING rows and unconfirmed SUCCESS rows be picked up again.
         */
        const val COL_LAST_ATTEMPT_AT = "last_attempt_at"
        const val COL_LAST_ERROR = "last_error"

        // Additional columns for v3
        const val COL_BACKEND_RECORDING_CONFIRMED = "backend_recording_confirmed"
        /**
         * Deletion lifecycle status, separate from upload_status: PENDING by default, then
         * DELETED, FAILED_RETRYABLE or FAILED_PERMANENT.
         */
        const val COL_LOCAL_DELETE_STATUS = "local_delete_status"
        /**
         * Stored as 0 or 1, like every boolean column here; cursorToRecord maps only the value 1
         * to true.
         */
        const val COL_LOCAL_RECORDING_DELETED = "local_recording_deleted"
        const val COL_LOCAL_RECORDING_DELETED_AT = "local_recording_deleted_at"
        const val COL_LOCAL_DELETE_ATTEMPT_COUNT = "local_delete_attempt_count"
        const val COL_LOCAL_DELETE_LAST_ERROR = "local_delete_last_error"
    }

    /**
     * Runs only when no database file exists yet. It creates the table with every column up to v4
     * directly, so onUpgrade is never needed for a fresh install.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val createTableQuery = """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
                $COL_CALL_LOG_ID TEXT PRIMARY KEY,
                $COL_PHONE_NUMBER TEXT NOT NULL,
                $COL_DIRECTION TEXT NOT NULL,
                $COL_CALL_TYPE TEXT NOT NULL,
                $COL_RAW_ANDROID_TYPE INTEGER NOT NULL,
                $COL_START_TIMESTAMP INTEGER NOT NULL,
                $COL_DURATION_SECONDS INTEGER NOT NULL,
                $COL_ESTIMATED_END_TIMESTAMP INTEGER NOT NULL,
                $COL_STATUS TEXT NOT NULL,
                $COL_CACHED_NAME TEXT,
                $COL_PHONE_ACCOUNT_ID TEXT,
                $COL_RECORDING_PATH TEXT,
                $COL_RECORDING_MATCHED INTEGER NOT NULL DEFAULT 0,
                $COL_UPLOAD_STATUS TEXT NOT NULL DEFAULT 'PENDING',
                $COL_CREATED_AT INTEGER NOT NULL,
                $COL_BACKEND_CALL_ID TEXT,
                $COL_RETRY_COUNT INTEGER NOT NULL DEFAULT 0,
                $COL_LAST_ATTEMPT_AT INTEGER,
                $COL_LAST_ERROR TEXT,
                $COL_BACKEND_RECORDING_CONFIRMED INTEGER NOT NULL DEFAULT 0,
                $COL_LOCAL_DELETE_STATUS TEXT NOT NULL DEFAULT 'PENDING',
                $COL_LOCAL_RECORDING_DELETED INTEGER NOT NULL DEFAULT 0,
                $COL_LOCAL_RECORDING_DELETED_AT INTEGER,
                $COL_LOCAL_DELETE_ATTEMPT_COUNT INTEGER NOT NULL DEFAULT 0,
                $COL_LOCAL_DELETE_LAST_ERROR TEXT
            )
        """.trimIndent()
        
        // CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so calling this again
        // does not change the schema.
        db.execSQL(createTableQuery)
        
        // Ensure indexes for sorting and upload queries
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_call_records_start_ts ON $TABLE_NAME ($COL_START_TIMESTAMP DESC)")
        // The upload_status index serves the status filters in the pending, claim and auth
        // queries. The start_timestamp index serves their ordering.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_call_records_upload_status ON $TABLE_NAME ($COL_UPLOAD_STATUS)")
        
        // The table name is interpolated into the message.
        Log.d(TAG, "[CallLogNative] Database created table $TABLE_NAME (v4)")
    }

    /**
     * Each version step is applied when oldVersion is below it, so a v1 database runs all three
     * blocks in order. Each block has its own try, so a failure in one step is logged and the
     * later steps still run.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d(TAG, "[CallLogNative] Database upgrade from $oldVersion to $newVersion")
        // Adds the retry and backend-id columns. The NOT NULL column needs its DEFAULT 0, because
        // SQLite cannot add a NOT NULL column without a default to a table that already has rows.
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_BACKEND_CALL_ID TEXT")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_RETRY_COUNT INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_LAST_ATTEMPT_AT INTEGER")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_LAST_ERROR TEXT")
                Log.d(TAG, "[CallLogNative] Database upgraded to v2 successfully")
            } catch (e: Exception) {
                Log.e(TAG, "[CallLogNative] Error migrating database to v2: ${e.message}", e)
            }
        }
        // Adds the recording-confirmation and local-deletion columns, with defaults that match
        // onCreate. Existing rows start unconfirmed, not deleted, with zero attempts.
        if (oldVersion < 3) {
            try {
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_BACKEND_RECORDING_CONFIRMED INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_LOCAL_DELETE_STATUS TEXT NOT NULL DEFAULT 'PENDING'")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_LOCAL_RECORDING_DELETED INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_LOCAL_RECORDING_DELETED_AT INTEGER")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_LOCAL_DELETE_ATTEMPT_COUNT INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COL_LOCAL_DELETE_LAST_ERROR TEXT")
                Log.d(TAG, "[CallLogNative] Database upgraded to v3 successfully")
            } catch (e: Exception) {
                Log.e(TAG, "[CallLogNative] Error migrating database to v3: ${e.message}", e)
            }
        }
        // The same index statements as onCreate. IF NOT EXISTS makes them no-ops if the indexes
        // are already there.
        if (oldVersion < 4) {
            try {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_call_records_start_ts ON $TABLE_NAME ($COL_START_TIMESTAMP DESC)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_call_records_upload_status ON $TABLE_NAME ($COL_UPLOAD_STATUS)")
                Log.d(TAG, "[CallLogNative] Database upgraded to v4 successfully (indexes added)")
            } catch (e: Exception) {
                Log.e(TAG, "[CallLogNative] Error creating indexes in v4: ${e.message}", e)
            }
        }
    }

    /**
     * Returns true only when a new row was written. A duplicate call_log_id, an insert error or an
     * exception all give false, so callers cannot tell those cases apart from the result.
     */
    @Synchronized
    fun insertCallRecord(record: NativeCallRecord): Boolean {
        return try {
            val db = writableDatabase
            // Every column is written explicitly, so the record's own values replace the table
            // defaults; for example, uploadStatus from the record is used rather than the
            // 'PENDING' default.
            val values = ContentValues().apply {
                put(COL_CALL_LOG_ID, record.callLogId)
                put(COL_PHONE_NUMBER, record.phoneNumber)
                put(COL_DIRECTION, record.direction)
                put(COL_CALL_TYPE, record.callType)
                put(COL_RAW_ANDROID_TYPE, record.rawAndroidType)
                put(COL_START_TIMESTAMP, record.startTimestamp)
                put(COL_DURATION_SECONDS, record.durationSeconds)
                put(COL_ESTIMATED_END_TIMESTAMP, record.estimatedEndTimestamp)
                put(COL_STATUS, record.status)
                put(COL_CACHED_NAME, record.cachedName)
                put(COL_PHONE_ACCOUNT_ID, record.phoneAccountId)
                put(COL_RECORDING_PATH, record.recordingPath)
                put(COL_RECORDING_MATCHED, if (record.recordingMatched) 1 else 0)
                put(COL_UPLOAD_STATUS, record.uploadStatus)
                put(COL_CREATED_AT, record.createdAt)
                put(COL_BACKEND_CALL_ID, record.backendCallId)
                put(COL_RETRY_COUNT, record.retryCount)
                put(COL_LAST_ATTEMPT_AT, record.lastAttemptAt)
                put(COL_LAST_ERROR, record.lastError)
                put(COL_BACKEND_RECORDING_CONFIRMED, if (record.backendRecordingConfirmed) 1 else 0)
                put(COL_LOCAL_DELETE_STATUS, record.localDeleteStatus)
                put(COL_LOCAL_RECORDING_DELETED, if (record.localRecordingDeleted) 1 else 0)
                put(COL_LOCAL_RECORDING_DELETED_AT, record.localRecordingDeletedAt)
                put(COL_LOCAL_DELETE_ATTEMPT_COUNT, record.localDeleteAttemptCount)
                put(COL_LOCAL_DELETE_LAST_ERROR, record.localDeleteLastError)
            }

            // CONFLICT_IGNORE makes a second insert of an existing call_log_id a silent no-op that
            // returns -1 instead of throwing, which is how deduplication works here.
            val result = db.insertWithOnConflict(
                TABLE_NAME,
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE // unique constraint on call_log_id
            )
            val inserted = result != -1L
            if (inserted) {
                Log.d(TAG, "[CallDedupe] callLogId=${record.callLogId} localExists=false")
            } else {
                Log.d(TAG, "[CallDedupe] callLogId=${record.callLogId} existing=true action=SKIP_INSERT")
            }
            inserted
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error inserting call record: ${e.message}", e)
            false
        }
    }

    /**
     * Existence check by primary key. It selects only the id column and treats any row found as
     * true; errors are logged and reported as false.
     */
    @Synchronized
    fun hasCallLog(callLogId: String): Boolean {
        var cursor: Cursor? = null
        return try {
            val db = readableDatabase
            cursor = db.query(
                TABLE_NAME,
                arrayOf(COL_CALL_LOG_ID),
                "$COL_CALL_LOG_ID = ?",
                arrayOf(callLogId),
                null,
                null,
                null
            )
            // moveToFirst returns false on an empty result, which is how "not found" is detected.
            cursor != null && cursor.moveToFirst()
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error checking call log existence: ${e.message}", e)
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Gets a list of pending, failed retryable, auth_pending, auth_pending_temporary, uploading-timeout, or unconfirmed upload records up to the maximum retry count.
     */
    @Synchronized
    fun getPendingRecords(): List<NativeCallRecord> {
        // Returns an empty list on error, so callers cannot tell a failed query from an empty
        // queue.
        val results = mutableListOf<NativeCallRecord>()
        var cursor: Cursor? = null
        // Example: at now = 1,000,000 ms the threshold is 700,000. A row last attempted at 650,000
        // counts as stale; one at 800,000 does not.
        val staleThreshold = System.currentTimeMillis() - (5 * 60 * 1000L) // 5 minutes ago
        try {
            val db = readableDatabase
            // Three groups of rows are eligible. Ready statuses qualify at once. UPLOADING rows
            // qualify only after going stale. SUCCESS rows with a matched but unconfirmed
            // recording qualify once stale. The trailing retry_count < 7 applies to all three
            // groups, so a row with 7 or more retries is never listed.
            val query = "(($COL_UPLOAD_STATUS IN ('PENDING', 'FAILED_RETRYABLE', 'AUTH_PENDING', 'AUTH_PENDING_TEMPORARY') OR " +
                         "($COL_UPLOAD_STATUS = 'UPLOADING' AND ($COL_LAST_ATTEMPT_AT IS NULL OR $COL_LAST_ATTEMPT_AT < ?))) OR " +
                         "($COL_UPLOAD_STATUS = 'SUCCESS' AND $COL_RECORDING_MATCHED = 1 AND $COL_BACKEND_RECORDING_CONFIRMED = 0 " +
                         "AND ($COL_LAST_ATTEMPT_AT IS NULL OR $COL_LAST_ATTEMPT_AT < ?))) " +
                         "AND $COL_RETRY_COUNT < 7"
            // The two placeholders, in order, are the UPLOADING and SUCCESS staleness tests, so
            // both get the same threshold.
            val args = arrayOf(staleThreshold.toString(), staleThreshold.toString())
            // Oldest calls come first, so uploads are processed in call order.
            cursor = db.query(
                TABLE_NAME,
                null,
                query,
                args,
                null,
                null,
                "$COL_START_TIMESTAMP ASC"
            )

            while (cursor != null && cursor.moveToNext()) {
                results.add(cursorToRecord(cursor))
            }
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error getting pending records: ${e.message}", e)
        } finally {
            cursor?.close()
        }
        return results
    }

    @Synchronized
    fun hasPendingRecords(): Boolean {
        // Uses the same WHERE clause and threshold rule as getPendingRecords, so both methods
        // agree on what counts as pending.
        val staleThreshold = System.currentTimeMillis() - (5 * 60 * 1000L) // 5 minutes ago
        var cursor: Cursor? = null
        return try {
            val db = readableDatabase
            val query = "(($COL_UPLOAD_STATUS IN ('PENDING', 'FAILED_RETRYABLE', 'AUTH_PENDING', 'AUTH_PENDING_TEMPORARY') OR " +
                         "($COL_UPLOAD_STATUS = 'UPLOADING' AND ($COL_LAST_ATTEMPT_AT IS NULL OR $COL_LAST_ATTEMPT_AT < ?))) OR " +
                         "($COL_UPLOAD_STATUS = 'SUCCESS' AND $COL_RECORDING_MATCHED = 1 AND $COL_BACKEND_RECORDING_CONFIRMED = 0 " +
                         "AND ($COL_LAST_ATTEMPT_AT IS NULL OR $COL_LAST_ATTEMPT_AT < ?))) " +
                         "AND $COL_RETRY_COUNT < 7"
            val args = arrayOf(staleThreshold.toString(), staleThreshold.toString())
            // SELECT 1 with LIMIT 1 stops at the first match instead of loading full rows. Any
            // exception yields false without logging.
            cursor = db.rawQuery("SELECT 1 FROM $TABLE_NAME WHERE $query LIMIT 1", args)
            cursor != null && cursor.moveToFirst()
        } catch (e: Exception) {
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns the full row mapped through cursorToRecord, or null when the id is missing or the
     * query fails. markFailed and markLocalDeleteFailed call it from inside their own synchronized
     * bodies, which works because the monitor is reentrant.
     */
    @Synchronized
    fun getCallRecord(callLogId: String): NativeCallRecord? {
        var cursor: Cursor? = null
        return try {
            val db = readableDatabase
            cursor = db.query(
                TABLE_NAME,
                null,
                "$COL_CALL_LOG_ID = ?",
                arrayOf(callLogId),
                null,
                null,
                null
            )
            if (cursor != null && cursor.moveToFirst()) {
                cursorToRecord(cursor)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error getting call record: ${e.message}", e)
            null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Atomically claims a record for upload (sets UPLOADING and last_attempt_at).
     * Prevents concurrent uploads of the same record.
     * @return true if the record was successfully claimed, false if it is already being uploaded (or does not exist).
     */
    @Synchronized
    fun claimForUpload(callLogId: String): Boolean {
        // The check and the state change happen in one UPDATE under the instance lock, so only one
        // caller can move a given row into UPLOADING per staleness window.
        return try {
            val db = writableDatabase
            val now = System.currentTimeMillis()
            // The same five-minute rule as the pending queries. Stale UPLOADING rows and
            // unconfirmed SUCCESS rows can be claimed again, but a fresh UPLOADING row cannot.
            val staleThreshold = now - (5 * 60 * 1000L) // 5 minutes ago
            val values = ContentValues().apply {
                put(COL_UPLOAD_STATUS, "UPLOADING")
                put(COL_LAST_ATTEMPT_AT, now)
            }
            // Placeholders bind in order: the id first, then the UPLOADING threshold, then the
            // SUCCESS threshold.
            val updated = db.update(
                TABLE_NAME,
                values,
                "$COL_CALL_LOG_ID = ? AND (" +
                "$COL_UPLOAD_STATUS IN ('PENDING', 'FAILED_RETRYABLE', 'AUTH_PENDING', 'AUTH_PENDING_TEMPORARY') OR " +
                "($COL_UPLOAD_STATUS = 'UPLOADING' AND ($COL_LAST_ATTEMPT_AT IS NULL OR $COL_LAST_ATTEMPT_AT < ?)) OR " +
                "($COL_UPLOAD_STATUS = 'SUCCESS' AND $COL_RECORDING_MATCHED = 1 AND $COL_BACKEND_RECORDING_CONFIRMED = 0 AND ($COL_LAST_ATTEMPT_AT IS NULL OR $COL_LAST_ATTEMPT_AT < ?))" +
                ")",
                arrayOf(callLogId, staleThreshold.toString(), staleThreshold.toString())
            )
            // The update returns the number of rows changed. Zero means the row is missing or not
            // claimable right now, because its status is not eligible or its last attempt is too
            // recent.
            val success = updated > 0
            Log.d(TAG, "[CallUpload] callLogId=$callLogId claim=${if (success) "SUCCESS" else "REJECTED"}")
            success
        } catch (e: Exception) {
            Log.e(TAG, "[CallUpload] Error claiming upload for callLogId=$callLogId: ${e.message}", e)
            false
        }
    }

    /**
     * Rolls back an upload claim (UPLOADING -> fallbackStatus).
     */
    @Synchronized
    fun rollbackUploadClaim(callLogId: String, fallbackStatus: String = "PENDING"): Boolean {
        // Only a row still in UPLOADING is changed, so a row already finished by a mark method is
        // left alone and the method returns false.
        return try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_UPLOAD_STATUS, fallbackStatus)
                // Setting last_attempt_at to 0 places it before any threshold. Example: rolling
                // back to SUCCESS on a matched, unconfirmed row makes it claimable again at once
                // instead of after five minutes.
                put(COL_LAST_ATTEMPT_AT, 0L)
            }
            val updated = db.update(TABLE_NAME, values, "$COL_CALL_LOG_ID = ? AND $COL_UPLOAD_STATUS = 'UPLOADING'", arrayOf(callLogId))
            if (updated > 0) {
                Log.d(TAG, "[CallUpload] callLogId=$callLogId claim ROLLBACK to $fallbackStatus")
            }
            updated > 0
        } catch (e: Exception) {
            Log.e(TAG, "[CallUpload] Error rolling back claim for callLogId=$callLogId: ${e.message}", e)
            false
        }
    }

    /**
     * Delegates to claimForUpload and discards its result, so the caller is not told whether the
     * claim was rejected.
     */
    @Synchronized
    fun markUploading(callLogId: String) {
        claimForUpload(callLogId)
    }

    /**
     * Writes SUCCESS but leaves backend_recording_confirmed unchanged. A row with a matched
     * recording therefore stays unconfirmed and becomes eligible for upload again after five
     * minutes, until markRecordingConfirmed runs.
     */
    @Synchronized
    fun markSuccess(callLogId: String, backendCallId: String) {
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_UPLOAD_STATUS, "SUCCESS")
                put(COL_BACKEND_CALL_ID, backendCallId)
                put(COL_LAST_ATTEMPT_AT, System.currentTimeMillis())
                putNull(COL_LAST_ERROR)
            }
            // The update is keyed only by id and has no status guard, so it overwrites any current
            // status.
            db.update(TABLE_NAME, values, "$COL_CALL_LOG_ID = ?", arrayOf(callLogId))
            Log.d(TAG, "[CallLogNative] Record $callLogId marked SUCCESS with backendCallId=$backendCallId")
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error marking success: ${e.message}", e)
        }
    }

    /**
     * Increments retry_count and chooses retryable or permanent from the new count. Reading the
     * current count and writing the new one both happen inside this one synchronized call.
     */
    @Synchronized
    fun markFailed(callLogId: String, isRetryable: Boolean, errorMsg: String) {
        try {
            val db = writableDatabase
            val current = getCallRecord(callLogId)
            // A missing row reads as 0 retries, giving 1. The update that follows then matches no
            // row, so nothing is stored.
            val newRetryCount = (current?.retryCount ?: 0) + 1

            // Example: retryCount 5 becomes 6, and 6 < 7 gives FAILED_RETRYABLE. retryCount 6
            // becomes 7, which gives FAILED_PERMANENT, matching the retry_count < 7 cap in the
            // pending queries. A non-retryable error is permanent on any count.
            val statusType = if (isRetryable && newRetryCount < 7) {
                "FAILED_RETRYABLE"
            } else {
                "FAILED_PERMANENT"
            }

            val values = ContentValues().apply {
                put(COL_UPLOAD_STATUS, statusType)
                put(COL_RETRY_COUNT, newRetryCount)
                put(COL_LAST_ATTEMPT_AT, System.currentTimeMillis())
                put(COL_LAST_ERROR, errorMsg)
            }
            db.update(TABLE_NAME, values, "$COL_CALL_LOG_ID = ?", arrayOf(callLogId))
            Log.d(TAG, "[CallLogNative] Record $callLogId marked $statusType (retry=$newRetryCount): $errorMsg")
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error marking failed: ${e.message}", e)
        }
    }

    /**
     * Parks the row in a status that getPendingRecords still picks up, without spending one of the
     * seven retries.
     */
    @Synchronized
    fun markAuthPending(callLogId: String, errorMsg: String) {
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_UPLOAD_STATUS, "AUTH_PENDING")
                put(COL_LAST_ATTEMPT_AT, System.currentTimeMillis())
                put(COL_LAST_ERROR, errorMsg)
                // DO NOT increment retry_count here!
            }
            db.update(TABLE_NAME, values, "$COL_CALL_LOG_ID = ?", arrayOf(callLogId))
            Log.d(TAG, "[CallLogNative] Record $callLogId marked AUTH_PENDING (retry_count NOT incremented): $errorMsg")
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error marking auth pending: ${e.message}", e)
        }
    }

    /**
     * Like markAuthPending, this leaves retry_count untouched and uses a status that remains
     * eligible for pending and claim queries.
     */
    @Synchronized
    fun markAuthTemporaryFailure(callLogId: String, errorMsg: String) {
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_UPLOAD_STATUS, "AUTH_PENDING_TEMPORARY")
                put(COL_LAST_ATTEMPT_AT, System.currentTimeMillis())
                put(COL_LAST_ERROR, errorMsg)
            }
            db.update(TABLE_NAME, values, "$COL_CALL_LOG_ID = ?", arrayOf(callLogId))
            Log.d(TAG, "[CallLogNative] Record $callLogId marked AUTH_PENDING_TEMPORARY: $errorMsg")
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error marking auth temporary failure: ${e.message}", e)
        }
    }

    /**
     * REAUTH_REQUIRED is absent from every pending and claim filter, so the row stays out of the
     * upload queue until recoverAuthPendingRecords moves it back to PENDING.
     */
    @Synchronized
    fun markReauthRequired(callLogId: String, errorMsg: String) {
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_UPLOAD_STATUS, "REAUTH_REQUIRED")
                put(COL_LAST_ATTEMPT_AT, System.currentTimeMillis())
                put(COL_LAST_ERROR, errorMsg)
            }
            db.update(TABLE_NAME, values, "$COL_CALL_LOG_ID = ?", arrayOf(callLogId))
            Log.d(TAG, "[CallLogNative] Record $callLogId marked REAUTH_REQUIRED: $errorMsg")
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error marking reauth required: ${e.message}", e)
        }
    }

    /**
     * Bulk version of markReauthRequired that returns the number of rows changed, or 0 on error.
     * FAILED_RETRYABLE and UPLOADING rows are not included, and last_attempt_at is left unchanged.
     */
    @Synchronized
    fun markReauthRequiredForAllPending(errorMsg: String): Int {
        return try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_UPLOAD_STATUS, "REAUTH_REQUIRED")
                put(COL_LAST_ERROR, errorMsg)
            }
            val count = db.update(
                TABLE_NAME,
                values,
                "$COL_UPLOAD_STATUS IN ('PENDING', 'AUTH_PENDING', 'AUTH_PENDING_TEMPORARY')",
                null
            )
            Log.d(TAG, "[CallLogNative] Marked $count pending records as REAUTH_REQUIRED: $errorMsg")
            count
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error marking records as reauth required: ${e.message}", e)
            0
        }
    }

    /**
     * Returns every auth-parked row, including REAUTH_REQUIRED, to PENDING and clears last_error.
     * retry_count and last_attempt_at are kept, so a row already at the retry cap stays out of the
     * pending queries.
     */
    @Synchronized
    fun recoverAuthPendingRecords(): Int {
        return try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_UPLOAD_STATUS, "PENDING")
                putNull(COL_LAST_ERROR)
            }
            val count = db.update(
                TABLE_NAME,
                values,
                "$COL_UPLOAD_STATUS IN ('AUTH_PENDING', 'AUTH_PENDING_TEMPORARY', 'REAUTH_REQUIRED')",
                null
            )
            if (count > 0) {
                Log.d(TAG, "[CallLogNative] AUTH_PENDING_RECOVERED count=$count (AUTH_PENDING/TEMPORARY/REAUTH_REQUIRED -> PENDING)")
            }
            count
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error recovering auth pending records: ${e.message}", e)
            0
        }
    }

    /**
     * Lists only the two auth statuses that are still in the queue; REAUTH_REQUIRED rows are not
     * returned. An error yields an empty list.
     */
    @Synchronized
    fun getAuthPendingRecords(): List<NativeCallRecord> {
        val results = mutableListOf<NativeCallRecord>()
        var cursor: Cursor? = null
        try {
            val db = readableDatabase
            val query = "$COL_UPLOAD_STATUS IN ('AUTH_PENDING', 'AUTH_PENDING_TEMPORARY')"
            cursor = db.query(
                TABLE_NAME,
                null,
                query,
                null,
                null,
                null,
                "$COL_START_TIMESTAMP ASC"
            )

            while (cursor != null && cursor.moveToNext()) {
                results.add(cursorToRecord(cursor))
            }
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error getting auth pending records: ${e.message}", e)
        } finally {
            cursor?.close()
        }
        return results
    }

    @Synchronized
    fun migrateAuthFailedPermanentToAuthPending(): Int {
        return try {
            val db = writableDatabase
            // LIKE patterns with % on both sides match the text anywhere in last_error. Each entry
            // becomes one LIKE ? placeholder.
            val conditions = arrayOf(
                "%401%",
                "%invalid_token%",
                "%missing_token%",
                "%AUTH_REJECTED%",
                "%REFRESH_FAILED%",
                "%No valid auth token%",
                "%invalid_grant%",
                "%MISSING_ACCESS_TOKEN%"
            )
            // The WHERE clause has one status placeholder followed by eight LIKE placeholders
            // joined with OR, giving nine placeholders in total.
            val where = "$COL_UPLOAD_STATUS = ? AND (${conditions.joinToString(" OR ") { "$COL_LAST_ERROR LIKE ?" }})"
            // The status value comes first and the patterns follow, matching the placeholder order
            // in where.
            val args = arrayOf("FAILED_PERMANENT") + conditions

            val values = ContentValues().apply {
                put(COL_UPLOAD_STATUS, "AUTH_PENDING")
                // Resetting retry_count to 0 lets the moved rows pass the retry_count < 7 cap
                // again in the pending queries.
                put(COL_RETRY_COUNT, 0)
                put(COL_LAST_ATTEMPT_AT, System.currentTimeMillis())
            }
            val updated = db.update(TABLE_NAME, values, where, args)
            if (updated > 0) {
                Log.d(TAG, "[Migration] AUTH_FAILED_RECOVERY count=$updated (FAILED_PERMANENT -> AUTH_PENDING)")
            }
            updated
        } catch (e: Exception) {
            Log.e(TAG, "[Migration] Error migrating auth-failed records: ${e.message}", e)
            0
        }
    }

    /**
     * Newest calls come first, capped at limit rows; the Int limit is passed to SQLite as a LIMIT
     * string. An error yields an empty list.
     */
    @Synchronized
    fun getAllRecords(limit: Int = 100): List<NativeCallRecord> {
        val results = mutableListOf<NativeCallRecord>()
        var cursor: Cursor? = null
        try {
            val db = readableDatabase
            cursor = db.query(
                TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                "$COL_START_TIMESTAMP DESC",
                limit.toString()
            )
            while (cursor != null && cursor.moveToNext()) {
                results.add(cursorToRecord(cursor))
            }
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error getting all records: ${e.message}", e)
        } finally {
            cursor?.close()
        }
        return results
    }

    /**
     * Stores any status string without checking it and also stamps last_attempt_at. A value
     * outside the sets used by the queries leaves the row invisible to them.
     */
    @Synchronized
    fun updateUploadStatus(callLogId: String, status: String) {
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_UPLOAD_STATUS, status)
                put(COL_LAST_ATTEMPT_AT, System.currentTimeMillis())
            }
            db.update(TABLE_NAME, values, "$COL_CALL_LOG_ID = ?", arrayOf(callLogId))
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error updating upload status: ${e.message}", e)
        }
    }

    /**
     * Setting recording_matched to 1 makes a SUCCESS row with an unconfirmed recording eligible
     * again through the third branch of the pending and claim filters.
     */
    @Synchronized
    fun updateRecording(callLogId: String, recordingPath: String) {
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_RECORDING_PATH, recordingPath)
                put(COL_RECORDING_MATCHED, 1)
            }
            db.update(TABLE_NAME, values, "$COL_CALL_LOG_ID = ?", arrayOf(callLogId))
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error updating recording: ${e.message}", e)
        }
    }

    /**
     * Setting backend_recording_confirmed to 1 removes the row from the upload queue's SUCCESS
     * branch and makes it eligible for getPendingDeleteRecords.
     */
    @Synchronized
    fun markRecordingConfirmed(callLogId: String, backendCallId: String) {
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_UPLOAD_STATUS, "SUCCESS")
                put(COL_BACKEND_CALL_ID, backendCallId)
                put(COL_BACKEND_RECORDING_CONFIRMED, 1)
                put(COL_LAST_ATTEMPT_AT, System.currentTimeMillis())
                putNull(COL_LAST_ERROR)
            }
            db.update(TABLE_NAME, values, "$COL_CALL_LOG_ID = ?", arrayOf(callLogId))
            Log.d(TAG, "[CallLogNative] Record $callLogId marked CONFIRMED with backendCallId=$backendCallId")
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error marking recording confirmed: ${e.message}", e)
        }
    }

    /**
     * Setting local_recording_deleted to 1 takes the row out of getPendingDeleteRecords for good.
     * deletedAt defaults to the current time when not given.
     */
    @Synchronized
    fun markLocalDeleteSuccess(callLogId: String, deletedAt: Long = System.currentTimeMillis()) {
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COL_LOCAL_DELETE_STATUS, "DELETED")
                put(COL_LOCAL_RECORDING_DELETED, 1)
                put(COL_LOCAL_RECORDING_DELETED_AT, deletedAt)
                putNull(COL_LOCAL_DELETE_LAST_ERROR)
            }
            db.update(TABLE_NAME, values, "$COL_CALL_LOG_ID = ?", arrayOf(callLogId))
            Log.d(TAG, "[CallLogNative] Record $callLogId marked local deletion SUCCESS")
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error marking delete success: ${e.message}", e)
        }
    }

    /**
     * Follows the same pattern as markFailed, but with a cap of 5. Example: an attempt count of 4
     * becomes 5, which is not below 5, so the status is FAILED_PERMANENT even if the error is
     * retryable.
     */
    @Synchronized
    fun markLocalDeleteFailed(callLogId: String, isRetryable: Boolean, errorMsg: String) {
        try {
            val db = writableDatabase
            val current = getCallRecord(callLogId)
            // A missing row reads as 0 attempts, giving 1. The update that follows then matches no
            // row.
            val newAttemptCount = (current?.localDeleteAttemptCount ?: 0) + 1

            val statusType = if (isRetryable && newAttemptCount < 5) {
                "FAILED_RETRYABLE"
            } else {
                "FAILED_PERMANENT"
            }

            val values = ContentValues().apply {
                put(COL_LOCAL_DELETE_STATUS, statusType)
                put(COL_LOCAL_DELETE_ATTEMPT_COUNT, newAttemptCount)
                put(COL_LOCAL_DELETE_LAST_ERROR, errorMsg)
            }
            db.update(TABLE_NAME, values, "$COL_CALL_LOG_ID = ?", arrayOf(callLogId))
            Log.d(TAG, "[CallLogNative] Record $callLogId marked delete $statusType (attempt=$newAttemptCount): $errorMsg")
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error marking delete failed: ${e.message}", e)
        }
    }

    /**
     * Lists confirmed rows whose local file is not yet deleted, skipping permanent failures and
     * rows at 5 or more attempts. Both checks are applied, so rows changed by hand are filtered
     * too.
     */
    @Synchronized
    fun getPendingDeleteRecords(): List<NativeCallRecord> {
        val results = mutableListOf<NativeCallRecord>()
        var cursor: Cursor? = null
        try {
            val db = readableDatabase
            // The excluded status is bound as a parameter instead of being written into the SQL
            // text.
            val query = "$COL_BACKEND_RECORDING_CONFIRMED = 1 AND $COL_LOCAL_RECORDING_DELETED = 0 AND $COL_LOCAL_DELETE_STATUS != ? AND $COL_LOCAL_DELETE_ATTEMPT_COUNT < 5"
            cursor = db.query(
                TABLE_NAME,
                null,
                query,
                arrayOf("FAILED_PERMANENT"),
                null,
                null,
                "$COL_START_TIMESTAMP ASC"
            )

            while (cursor != null && cursor.moveToNext()) {
                results.add(cursorToRecord(cursor))
            }
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] Error getting pending delete records: ${e.message}", e)
        } finally {
            cursor?.close()
        }
        return results
    }

    /**
     * Maps the current cursor row to a NativeCallRecord without moving the cursor. Callers must
     * have positioned it on a row first.
     */
    private fun cursorToRecord(c: Cursor): NativeCallRecord {
        // Handle column indices defensively
        val idxBackendCallId = c.getColumnIndex(COL_BACKEND_CALL_ID)
        // getColumnIndex returns -1 for a column missing from the result, for example after a
        // failed onUpgrade step. The checks below then fall back to the same defaults the schema
        // uses.
        val idxRetryCount = c.getColumnIndex(COL_RETRY_COUNT)
        val idxLastAttemptAt = c.getColumnIndex(COL_LAST_ATTEMPT_AT)
        val idxLastError = c.getColumnIndex(COL_LAST_ERROR)
        val idxBackendRecordingConfirmed = c.getColumnIndex(COL_BACKEND_RECORDING_CONFIRMED)
        val idxLocalDeleteStatus = c.getColumnIndex(COL_LOCAL_DELETE_STATUS)
        val idxLocalRecordingDeleted = c.getColumnIndex(COL_LOCAL_RECORDING_DELETED)
        val idxLocalRecordingDeletedAt = c.getColumnIndex(COL_LOCAL_RECORDING_DELETED_AT)
        val idxLocalDeleteAttemptCount = c.getColumnIndex(COL_LOCAL_DELETE_ATTEMPT_COUNT)
        val idxLocalDeleteLastError = c.getColumnIndex(COL_LOCAL_DELETE_LAST_ERROR)

        // Required columns use getColumnIndexOrThrow, which throws if the column is absent. Each
        // caller catches that exception and returns its empty result.
        return NativeCallRecord(
            callLogId = c.getString(c.getColumnIndexOrThrow(COL_CALL_LOG_ID)),
            phoneNumber = c.getString(c.getColumnIndexOrThrow(COL_PHONE_NUMBER)),
            direction = c.getString(c.getColumnIndexOrThrow(COL_DIRECTION)),
            callType = c.getString(c.getColumnIndexOrThrow(COL_CALL_TYPE)),
            rawAndroidType = c.getInt(c.getColumnIndexOrThrow(COL_RAW_ANDROID_TYPE)),
            startTimestamp = c.getLong(c.getColumnIndexOrThrow(COL_START_TIMESTAMP)),
            durationSeconds = c.getInt(c.getColumnIndexOrThrow(COL_DURATION_SECONDS)),
            estimatedEndTimestamp = c.getLong(c.getColumnIndexOrThrow(COL_ESTIMATED_END_TIMESTAMP)),
            status = c.getString(c.getColumnIndexOrThrow(COL_STATUS)),
            cachedName = c.getString(c.getColumnIndexOrThrow(COL_CACHED_NAME)),
            phoneAccountId = c.getString(c.getColumnIndexOrThrow(COL_PHONE_ACCOUNT_ID)),
            recordingPath = c.getString(c.getColumnIndexOrThrow(COL_RECORDING_PATH)),
            recordingMatched = c.getInt(c.getColumnIndexOrThrow(COL_RECORDING_MATCHED)) == 1,
            uploadStatus = c.getString(c.getColumnIndexOrThrow(COL_UPLOAD_STATUS)),
            createdAt = c.getLong(c.getColumnIndexOrThrow(COL_CREATED_AT)),
            backendCallId = if (idxBackendCallId >= 0 && !c.isNull(idxBackendCallId)) c.getString(idxBackendCallId) else null,
            retryCount = if (idxRetryCount >= 0 && !c.isNull(idxRetryCount)) c.getInt(idxRetryCount) else 0,
            lastAttemptAt = if (idxLastAttemptAt >= 0 && !c.isNull(idxLastAttemptAt)) c.getLong(idxLastAttemptAt) else null,
            lastError = if (idxLastError >= 0 && !c.isNull(idxLastError)) c.getString(idxLastError) else null,
            backendRecordingConfirmed = if (idxBackendRecordingConfirmed >= 0 && !c.isNull(idxBackendRecordingConfirmed)) c.getInt(idxBackendRecordingConfirmed) == 1 else false,
            localDeleteStatus = if (idxLocalDeleteStatus >= 0 && !c.isNull(idxLocalDeleteStatus)) c.getString(idxLocalDeleteStatus) else "PENDING",
            localRecordingDeleted = if (idxLocalRecordingDeleted >= 0 && !c.isNull(idxLocalRecordingDeleted)) c.getInt(idxLocalRecordingDeleted) == 1 else false,
            localRecordingDeletedAt = if (idxLocalRecordingDeletedAt >= 0 && !c.isNull(idxLocalRecordingDeletedAt)) c.getLong(idxLocalRecordingDeletedAt) else null,
            localDeleteAttemptCount = if (idxLocalDeleteAttemptCount >= 0 && !c.isNull(idxLocalDeleteAttemptCount)) c.getInt(idxLocalDeleteAttemptCount) else 0,
            localDeleteLastError = if (idxLocalDeleteLastError >= 0 && !c.isNull(idxLocalDeleteLastError)) c.getString(idxLocalDeleteLastError) else null
        )
    }
}
