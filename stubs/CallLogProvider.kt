// Stands in for the device's call log provider (authority "call_log", CallLog.Calls.CONTENT_URI):
// SQLite rows with the CallLog.Calls columns the app projects. Like the real provider, reading needs
// READ_CALL_LOG; inserting (what the phone does when a call ends) notifies call-log observers.
package stubs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CallLog
import org.robolectric.Robolectric

class CallLogProvider : ContentProvider() {

    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        // The database has a null name, so it lives in memory and each registered provider starts
        // with an empty call log, unlike the device's provider, which keeps its call log on disk.
        helper = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                // Only these columns exist, fewer than the device's call log table has, so
                // projecting or selecting any other CallLog.Calls column fails in SQLite here.
                db.execSQL(
                    "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, " +
                        "date INTEGER NOT NULL, duration INTEGER NOT NULL DEFAULT 0, type INTEGER NOT NULL, " +
                        "name TEXT, subscription_id TEXT)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        if (context!!.checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Permission Denial: reading call log requires android.permission.READ_CALL_LOG")
        }
        val (where, args) = withRowId(uri, selection, selectionArgs)
        return helper.readableDatabase.query(
            "calls", projection, where, args, null, null,
            sortOrder ?: "${CallLog.Calls.DATE} DESC", uri.getQueryParameter("limit")
        )
    }

    /**
     * No permission is checked on insert, update or delete, while the device's call log provider
     * requires WRITE_CALL_LOG for writes.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        if (!row.containsKey(CallLog.Calls.DATE)) row.put(CallLog.Calls.DATE, System.currentTimeMillis())
        val id = helper.writableDatabase.insertOrThrow("calls", null, row)
        context!!.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = withRowId(uri, selection, selectionArgs)
        return helper.writableDatabase.update("calls", values, where, args).also { notifyIfChanged(it) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = withRowId(uri, selection, selectionArgs)
        return helper.writableDatabase.delete("calls", where, args).also { notifyIfChanged(it) }
    }

    override fun getType(uri: Uri): String =
        if (uri.pathSegments.size > 1) CallLog.Calls.CONTENT_ITEM_TYPE else CallLog.Calls.CONTENT_TYPE

    /** content://call_log/calls/{id} narrows the selection to that row. */
    private fun withRowId(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Pair<String?, Array<String>?> {
        val args = selectionArgs?.toList()
        if (uri.pathSegments.size < 2) return Pair(selection, args?.toTypedArray())
        val where = if (selection.isNullOrBlank()) "_id = ?" else "($selection) AND _id = ?"
        return Pair(where, ((args ?: emptyList()) + uri.lastPathSegment!!).toTypedArray())
    }

    private fun notifyIfChanged(count: Int) {
        if (count > 0) context!!.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
    }

    /** Adds a finished call, as the phone app does when a call ends; returns the new row's `_id`. */
    fun addCall(number: String, type: Int, durationSeconds: Int, date: Long = System.currentTimeMillis(), name: String? = null): Long {
        val values = ContentValues().apply {
            put(CallLog.Calls.NUMBER, number)
            put(CallLog.Calls.TYPE, type)
            put(CallLog.Calls.DURATION, durationSeconds)
            put(CallLog.Calls.DATE, date)
            put(CallLog.Calls.CACHED_NAME, name)
            put("subscription_id", "1")
        }
        return ContentUris.parseId(context!!.contentResolver.insert(CallLog.Calls.CONTENT_URI, values)!!)
    }

    companion object {
        /** The last registered provider, kept so its database is closed rather than left to the collector. */
        private var current: CallLogProvider? = null

        /** Registers a provider with an empty call log under the authority "call_log". */
        fun register(): CallLogProvider {
            current?.helper?.close()
            val info = ProviderInfo().apply {
                authority = CallLog.AUTHORITY
                name = CallLogProvider::class.java.name
                exported = true
            }
            return Robolectric.buildContentProvider(CallLogProvider::class.java).create(info).get().also { current = it }
        }
    }
}
