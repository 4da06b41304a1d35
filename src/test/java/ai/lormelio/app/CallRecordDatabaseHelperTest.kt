/*
 * Checks that the call-record helper, on first use, takes over a version 1 database kept under
 * another file name, carries its row into the current schema at version 4 and removes the old
 * file. The old table is built by hand with raw SQL and holds one row. getInstance then opens the
 * helper, and one write through markFailed runs before the row is read back.
 */
package ai.lormelio.app

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallRecordDatabaseHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun oldVersionOneDatabaseIsTakenOverAndUpgraded() {
        // Closes and clears the cached helper so that getInstance below opens the files afresh
        // instead of reusing a connection from an earlier test.
        resetSingletons()
        // The databases directory may not exist yet in a fresh sandbox, and openOrCreateDatabase
        // needs it to create the file.
        val oldFile = app.getDatabasePath("calliq_native_records.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(oldFile, null).use { db ->
            db.execSQL(
                "CREATE TABLE call_records (call_log_id TEXT PRIMARY KEY, phone_number TEXT NOT NULL, direction TEXT NOT NULL, " +
                    "call_type TEXT NOT NULL, raw_android_type INTEGER NOT NULL, start_timestamp INTEGER NOT NULL, " +
                    "duration_seconds INTEGER NOT NULL, estimated_end_timestamp INTEGER NOT NULL, status TEXT NOT NULL, " +
                    "cached_name TEXT, phone_account_id TEXT, recording_path TEXT, recording_matched INTEGER NOT NULL DEFAULT 0, " +
                    "upload_status TEXT NOT NULL DEFAULT 'PENDING', created_at INTEGER NOT NULL)"
            )
            db.execSQL(
                "INSERT INTO call_records (call_log_id, phone_number, direction, call_type, raw_android_type, start_timestamp, " +
                    "duration_seconds, estimated_end_timestamp, status, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any>("41", "+15550100041", "INCOMING", "INCOMING", 1, 1_000L, 12, 13_000L, "ENDED", 2_000L)
            )
            // Stamps the file with user version 1, the old schema that the helper has to recognise
            // and upgrade.
            db.version = 1
        }

        val helper = CallRecordDatabaseHelper.getInstance(app)
        // The old table has no retry count or delete status columns, so this write can only
        // succeed on a migrated row: FAILED_RETRYABLE with retryCount going from 0 to 1.
        helper.markFailed("41", isRetryable = true, errorMsg = "HTTP 503")

        val record = helper.getCallRecord("41")!!
        assertEquals("+15550100041", record.phoneNumber)
        // localDeleteStatus reads PENDING although the old row never had that column, so the
        // migration supplies the value.
        assertEquals(listOf("FAILED_RETRYABLE", "1", "PENDING"), listOf(record.uploadStatus, record.retryCount.toString(), record.localDeleteStatus))
        assertFalse(oldFile.exists())
        assertEquals(4, helper.readableDatabase.version)
    }
}
