/*
 * Exposes the device call log and the app's native call tracking, auth and upload helpers to
 * JavaScript through React Native bridge methods, most of which settle a Promise. Every call-log
 * read goes through queryCallLog, which projects a fixed set of CallLog.Calls columns, orders rows
 * newest first and turns each row into a bridge map via cursorToMap. The find and match methods
 * then filter or score those maps in memory, comparing numbers through normalizeNumber. The other
 * methods forward to CallLogManager, CallRecordDatabaseHelper, AuthTokenManager, CallSyncWorker,
 * CallObserverForegroundService and AgentPresenceManager, converting their results into bridge
 * values. Several of them do their work on a fresh thread and resolve from there.
 */
package ai.lormelio.app

import android.content.ContentResolver
import android.database.Cursor
import android.os.Build
import android.provider.CallLog
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * Holds the ReactApplicationContext for the life of the module; each bridge method uses it either
 * for the content resolver or as the context passed to the helper objects.
 */
class NativeCallLogModule(private val reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up under this exact string, so renaming it breaks every caller
     * on the JS side.
     */
    override fun getName(): String = "NativeCallLogModule"

    /**
     * Reduces a number to a comparison key. Null or blank gives an empty string; otherwise only
     * digits are kept, and anything longer than ten digits is cut to its last ten. For example "+1
     * (202) 555-0147" becomes "12025550147" and then "2025550147", so it matches a log entry
     * stored as "202-555-0147"; "12-34" becomes "1234". Two spellings of one number agree only
     * when their last ten digits agree.
     */
    private fun normalizeNumber(phone: String?): String {
        if (phone.isNullOrBlank()) return ""
        // Strip everything but digits and compare by the last 10 digits
        val cleaned = phone.replace(Regex("[^\\d]"), "")
        return if (cleaned.length >= 10) {
            cleaned.takeLast(10)
        } else {
            cleaned
        }
    }

    /**
     * Builds one bridge map from the cursor's current row, so the caller must have positioned the
     * cursor first. Column indexes are looked up by name. A column the provider does not return
     * gives -1, and its key is left out of the map rather than causing a failure.
     */
    private fun cursorToMap(cursor: Cursor): WritableMap {
        val map = Arguments.createMap()
        // Projected CallLog.Calls columns:
        // 0: _id (String)
        // 1: number (String)
        // 2: date (Long)
        // 3: duration (Int)
        // 4: type (Int)
        // 5: name (String)
        // 6: subscription_id (String)

        val idIdx = cursor.getColumnIndex(CallLog.Calls._ID)
        val numberIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER)
        val dateIdx = cursor.getColumnIndex(CallLog.Calls.DATE)
        val durationIdx = cursor.getColumnIndex(CallLog.Calls.DURATION)
        val typeIdx = cursor.getColumnIndex(CallLog.Calls.TYPE)
        val nameIdx = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
        val subscriptionIdIdx = cursor.getColumnIndex("subscription_id")

        // Null text values become empty strings, so consumers see a present key holding "" instead
        // of a null.
        if (idIdx >= 0) map.putString("_id", cursor.getString(idIdx) ?: "")
        if (numberIdx >= 0) map.putString("number", cursor.getString(numberIdx) ?: "")
        // Bridge maps have no Long type, so the epoch-millisecond date travels as a Double;
        // readers turn it back with toLong(), as the find methods below do.
        if (dateIdx >= 0) map.putDouble("date", cursor.getLong(dateIdx).toDouble())
        if (durationIdx >= 0) map.putInt("duration", cursor.getInt(durationIdx))
        if (typeIdx >= 0) map.putInt("type", cursor.getInt(typeIdx))
        if (nameIdx >= 0) map.putString("cachedName", cursor.getString(nameIdx) ?: "")
        // The subscription_id column reaches JavaScript under the key phoneAccountId, and
        // findBestMatchingCall scores on that key.
        if (subscriptionIdIdx >= 0) map.putString("phoneAccountId", cursor.getString(subscriptionIdIdx) ?: "")

        return map
    }

    /**
     * Runs one call-log query and returns every row the cursor yields as an array of maps, newest
     * first by default. Callers pass a SQL selection with ? placeholders and a matching
     * selectionArgs array, so values are bound rather than spliced into the SQL text. The limit is
     * attached to the content URI as a query parameter, not to the selection or sort order.
     */
    private fun queryCallLog(
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        sortOrder: String = "${CallLog.Calls.DATE} DESC",
        limit: Int = 50
    ): WritableArray {
        val results = Arguments.createArray()
        val contentResolver: ContentResolver = reactContext.contentResolver

        val projection = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.CACHED_NAME,
            "subscription_id"
        )

        // Declared outside the try so the finally block can close it whichever path the query
        // takes.
        var cursor: Cursor? = null
        try {
            val uri = CallLog.Calls.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", limit.toString())
                .build()

            cursor = contentResolver.query(
                uri,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )

            // A null cursor or an empty result skips the loop and returns an empty array, which
            // callers treat as no rows.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    results.pushMap(cursorToMap(cursor))
                } while (cursor.moveToNext())
            }
        } catch (e: SecurityException) {
            // Both catches log and rethrow, so callers reject when permission is missing or the
            // query fails.
            Log.e(TAG, "NativeCallLogModule: READ_CALL_LOG permission denied", e)
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "NativeCallLogModule: Error querying CallLog", e)
            throw e
        } finally {
            // This also runs after the rethrows, so the cursor is released on success, on a
            // permission failure and on any other error.
            cursor?.close()
        }
        return results
    }

    /**
     * Resolves the most recent calls, newest first. A limit of zero or below falls back to 50, so
     * getLatestCalls(0) and getLatestCalls(-1) both ask for 50 rows. Any query failure, including
     * a missing permission, rejects with CALL_LOG_ERROR.
     */
    @ReactMethod
    fun getLatestCalls(limit: Int, promise: Promise) {
        try {
            val requestLimit = if (limit > 0) limit else 50
            val array = queryCallLog(limit = requestLimit)
            Log.d(TAG, "NativeCallLogModule.getLatestCalls($limit) returned ${array.size()} rows")
            promise.resolve(array)
        } catch (e: Exception) {
            Log.e(TAG, "NativeCallLogModule.getLatestCalls error", e)
            promise.reject("CALL_LOG_ERROR", "Failed to fetch latest calls: ${e.message}", e)
        }
    }

    /**
     * Looks up a single row by its provider _id, bound as a parameter. Resolves that row's map, or
     * null when no row has the id, and never an empty array.
     */
    @ReactMethod
    fun getCallById(id: String, promise: Promise) {
        try {
            val array = queryCallLog(selection = "${CallLog.Calls._ID} = ?", selectionArgs = arrayOf(id), limit = 1)
            if (array.size() > 0) {
                promise.resolve(array.getMap(0))
            } else {
                promise.resolve(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "NativeCallLogModule.getCallById error", e)
            promise.reject("CALL_LOG_ERROR", "Failed to fetch call by ID: ${e.message}", e)
        }
    }

    /**
     * Returns calls of any type whose date lies within startMs to endMs, both ends included,
     * newest first, asking for at most 100 rows. The bounds arrive from JavaScript as Doubles and
     * are truncated to whole milliseconds, so 1000.9 becomes 1000.
     */
    @ReactMethod
    fun getCallsBetween(startMs: Double, endMs: Double, promise: Promise) {
        try {
            val start = startMs.toLong()
            val end = endMs.toLong()
            val selection = "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} <= ?"
            val selectionArgs = arrayOf(start.toString(), end.toString())
            val array = queryCallLog(selection = selection, selectionArgs = selectionArgs, limit = 100)
            Log.d(TAG, "NativeCallLogModule.getCallsBetween($start, $end) returned ${array.size()} rows")
            promise.resolve(array)
        } catch (e: Exception) {
            Log.e(TAG, "NativeCallLogModule.getCallsBetween error", e)
            promise.reject("CALL_LOG_ERROR", "Failed to fetch calls between dates: ${e.message}", e)
        }
    }

    /**
     * Finds the most recent outgoing call in the inclusive time window whose number matches
     * phoneNumber. The provider filters by type and date, and this method matches numbers itself
     * over the returned rows by comparing normalized keys. Rows arrive newest first and the loop
     * stops at the first hit, so the newest match wins. Resolves a copy of that row, or null when
     * none matches.
     */
    @ReactMethod
    fun findOutgoingCall(phoneNumber: String, startMs: Double, endMs: Double, promise: Promise) {
        try {
            val normalized = normalizeNumber(phoneNumber)
            val start = startMs.toLong()
            val end = endMs.toLong()

            Log.d(TAG, "==================================================")
            Log.d(TAG, "[NativeCallLogModule] findOutgoingCall() CALLED")
            Log.d(TAG, "[NativeCallLogModule] Phone Number Received: $phoneNumber")
            Log.d(TAG, "[NativeCallLogModule] Normalized Number: $normalized")
            Log.d(TAG, "[NativeCallLogModule] Start Time: $start")
            Log.d(TAG, "[NativeCallLogModule] End Time: $end")

            // The number is not part of the query; it is matched in memory
            val selection = "${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} <= ?"
            val selectionArgs = arrayOf(
                CallLog.Calls.OUTGOING_TYPE.toString(),
                start.toString(),
                end.toString()
            )

            Log.d(TAG, "[NativeCallLogModule] SQL Selection: $selection")
            Log.d(TAG, "[NativeCallLogModule] SQL Args: [${selectionArgs.joinToString(", ")}]")

            // Only the rows this query returns are searched, so a matching call outside them
            // cannot be found.
            val array = queryCallLog(selection = selection, selectionArgs = selectionArgs, limit = 30)
            Log.d(TAG, "[NativeCallLogModule] Rows Returned: ${array.size()}")

            // Log each candidate row before filtering
            for (i in 0 until array.size()) {
                val row = array.getMap(i)
                if (row != null) {
                    val id = row.getString("_id") ?: "?"
                    val number = row.getString("number") ?: "?"
                    val type = if (row.hasKey("type")) row.getInt("type").toString() else "?"
                    val date = if (row.hasKey("date")) row.getDouble("date").toLong().toString() else "?"
                    val duration = if (row.hasKey("duration")) row.getInt("duration").toString() else "?"
                    Log.d(TAG, "[NativeCallLogModule] Candidate[$i] _ID=$id  NUMBER=$number  TYPE=$type  DATE=$date  DURATION=$duration")
                }
            }

            var bestRow: WritableMap? = null
            for (i in 0 until array.size()) {
                val row = array.getMap(i)
                if (row != null) {
                    val rowNum = row.getString("number")
                    // An empty normalized target, as from a blank phoneNumber, accepts the first
                    // row whatever its number, so a blank argument returns the newest outgoing
                    // call in the window.
                    if (normalizeNumber(rowNum) == normalized || normalized.isEmpty()) {
                        // The result is a fresh map filled from the row by merge, not the row
                        // object held by the array.
                        val writableMap = Arguments.createMap()
                        writableMap.merge(row)
                        bestRow = writableMap
                        val selectedId = row.getString("_id") ?: "?"
                        val selectedNumber = row.getString("number") ?: "?"
                        val selectedDuration = if (row.hasKey("duration")) row.getInt("duration").toString() else "?"
                        Log.d(TAG, "[NativeCallLogModule] Selected Row: index=$i  _ID=$selectedId  NUMBER=$selectedNumber  DURATION=$selectedDuration")
                        break
                    }
                }
            }

            if (bestRow == null) {
                Log.d(TAG, "[NativeCallLogModule] No matching outgoing CallLog found.")
            }
            Log.d(TAG, "==================================================")

            // Resolving null is a normal outcome, not an error; only exceptions reject.
            promise.resolve(bestRow)
        } catch (e: Exception) {
            Log.e(TAG, "NativeCallLogModule.findOutgoingCall error", e)
            promise.reject("CALL_LOG_ERROR", "Failed to find outgoing call: ${e.message}", e)
        }
    }

    /**
     * Follows findOutgoingCall, with the same in-memory number match, first-hit choice and null
     * result, but asks the provider for incoming, missed and rejected calls together. A missed
     * call therefore counts as an incoming match; the result's type key tells the three apart.
     */
    @ReactMethod
    fun findIncomingCall(phoneNumber: String, startMs: Double, endMs: Double, promise: Promise) {
        try {
            val normalized = normalizeNumber(phoneNumber)
            val start = startMs.toLong()
            val end = endMs.toLong()

            Log.d(TAG, "==================================================")
            Log.d(TAG, "[NativeCallLogModule] findIncomingCall() CALLED")
            Log.d(TAG, "[NativeCallLogModule] Phone Number Received: $phoneNumber")
            Log.d(TAG, "[NativeCallLogModule] Normalized Number: $normalized")
            Log.d(TAG, "[NativeCallLogModule] Start Time: $start")
            Log.d(TAG, "[NativeCallLogModule] End Time: $end")

            // Incoming: IN (1=INCOMING, 3=MISSED, 5=REJECTED)
            val selection = "${CallLog.Calls.TYPE} IN (?, ?, ?) AND ${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} <= ?"
            // The type codes come from the CallLog.Calls constants in the same order as the IN
            // placeholders, followed by the two date bounds.
            val selectionArgs =
                    arrayOf(
                            CallLog.Calls.INCOMING_TYPE.toString(),
                            CallLog.Calls.MISSED_TYPE.toString(),
                            CallLog.Calls.REJECTED_TYPE.toString(),
                            start.toString(),
                            end.toString()
                    )

            Log.d(TAG, "[NativeCallLogModule] SQL Selection: $selection")
            Log.d(TAG, "[NativeCallLogModule] SQL Args: [${selectionArgs.joinToString(", ")}]")

            val array = queryCallLog(selection = selection, selectionArgs = selectionArgs, limit = 30)
            Log.d(TAG, "[NativeCallLogModule] Rows Returned: ${array.size()}")

            // Log each candidate row before filtering
            for (i in 0 until array.size()) {
                val row = array.getMap(i)
                if (row != null) {
                    val id = row.getString("_id") ?: "?"
                    val number = row.getString("number") ?: "?"
                    val type = if (row.hasKey("type")) row.getInt("type").toString() else "?"
                    val date = if (row.hasKey("date")) row.getDouble("date").toLong().toString() else "?"
                    val duration = if (row.hasKey("duration")) row.getInt("duration").toString() else "?"
                    Log.d(TAG, "[NativeCallLogModule] Candidate[$i] _ID=$id  NUMBER=$number  TYPE=$type  DATE=$date  DURATION=$duration")
                }
            }

            var bestRow: WritableMap? = null
            for (i in 0 until array.size()) {
                val row = array.getMap(i)
                if (row != null) {
                    val rowNum = row.getString("number")
                    // As in findOutgoingCall, an empty target accepts the newest row whatever its
                    // number.
                    if (normalizeNumber(rowNum) == normalized || normalized.isEmpty()) {
                        val writableMap = Arguments.createMap()
                        writableMap.merge(row)
                        bestRow = writableMap
                        val selectedId = row.getString("_id") ?: "?"
                        val selectedNumber = row.getString("number") ?: "?"
                        val selectedDuration = if (row.hasKey("duration")) row.getInt("duration").toString() else "?"
                        Log.d(TAG, "[NativeCallLogModule] Selected Row: index=$i  _ID=$selectedId  NUMBER=$selectedNumber  DURATION=$selectedDuration")
                        break
                    }
                }
            }

            if (bestRow == null) {
                Log.d(TAG, "[NativeCallLogModule] No matching incoming CallLog found.")
            }
            Log.d(TAG, "==================================================")

            promise.resolve(bestRow)
        } catch (e: Exception) {
            Log.e(TAG, "NativeCallLogModule.findIncomingCall error", e)
            promise.reject("CALL_LOG_ERROR", "Failed to find incoming call: ${e.message}", e)
        }
    }

    /**
     * Picks the call-log row that best fits a tracked call session, given as a map with
     * phoneNumber, direction, ringStartTime and endTime. Missing values default as follows: number
     * to empty, direction to OUTGOING, ring start to 0 and end to the current time. Each row in
     * the padded window is scored. The top score wins if it reaches 100, and the result is a copy
     * of that row with a matchScore key added; otherwise the result is null.
     */
    @ReactMethod
    fun findBestMatchingCall(sessionMap: ReadableMap, promise: Promise) {
        try {
            val phoneNumber = sessionMap.getString("phoneNumber") ?: ""
            val direction = sessionMap.getString("direction") ?: "OUTGOING"
            // A ringStartTime defaulted to 0 puts the window start at -30000, so the query then
            // covers the whole log up to the end bound.
            val ringStartTime = if (sessionMap.hasKey("ringStartTime")) sessionMap.getDouble("ringStartTime").toLong() else 0L
            val endTime = if (sessionMap.hasKey("endTime")) sessionMap.getDouble("endTime").toLong() else System.currentTimeMillis()
            val normalizedTarget = normalizeNumber(phoneNumber)

            // The window is widened by 30 seconds on both sides: a session with ringStartTime
            // 1,000,000 and endTime 1,060,000 queries dates from 970,000 to 1,090,000.
            val windowMs = 30000L // 30 second flexibility
            val start = ringStartTime - windowMs
            val end = endTime + windowMs

            // Query records in the window
            val selection = "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} <= ?"
            val selectionArgs = arrayOf(start.toString(), end.toString())
            // Rows arrive newest first, up to 50 of them, and this order decides ties below.
            val array = queryCallLog(selection = selection, selectionArgs = selectionArgs, limit = 50)

            var bestMatch: ReadableMap? = null
            // Starting at Int.MIN_VALUE makes the first scored row the initial best, even if its
            // score is negative.
            var bestScore = Int.MIN_VALUE

            for (i in 0 until array.size()) {
                val row = array.getMap(i)
                if (row != null) {
                    var score = 0
                    val type = if (row.hasKey("type")) row.getInt("type") else 0
                    // Incoming, missed and rejected calls count as incoming. A row without a type
                    // gets 0 and earns no direction points.
                    val isOutgoingType = type == CallLog.Calls.OUTGOING_TYPE
                    val isIncomingType = type == CallLog.Calls.INCOMING_TYPE || type == CallLog.Calls.MISSED_TYPE || type == CallLog.Calls.REJECTED_TYPE

                    // +100 if direction matches
                    if ((direction == "OUTGOING" && isOutgoingType) || (direction == "INCOMING" && isIncomingType)) {
                        score += 100
                    }

                    // +100 if exact normalized number matches
                    val itemNumberRaw = row.getString("number") ?: ""
                    val itemNumberNormalized = normalizeNumber(itemNumberRaw)
                    // The non-empty check means two blank numbers never count as a match.
                    if (itemNumberNormalized.isNotEmpty() && itemNumberNormalized == normalizedTarget) {
                        score += 100
                    }

                    // Up to +80 the closer the call date is to endTime
                    val callDate = if (row.hasKey("date")) row.getDouble("date").toLong() else 0L
                    // Closeness is measured to endTime, not ringStartTime. With endTime 1,060,000,
                    // a row dated 1,056,000 is 4,000 ms away and gets 80; one dated 1,048,000 is
                    // 12,000 ms away and gets 20; one more than 20,000 ms away gets nothing.
                    val diff = Math.abs(callDate - endTime)
                    if (diff <= 5000L) {
                        score += 80
                    } else if (diff <= 10000L) {
                        score += 50
                    } else if (diff <= 20000L) {
                        score += 20
                    }

                    // +20 if phoneAccountId is present
                    val accountId = if (row.hasKey("phoneAccountId")) row.getString("phoneAccountId") ?: "" else ""
                    // A phoneAccountId that is present but empty counts the same as a missing one.
                    if (accountId.isNotEmpty()) {
                        score += 20
                    }

                    // Rows without a number cannot reach the minimum score
                    val isNumberEmpty = itemNumberNormalized.isEmpty()
                    if (isNumberEmpty) {
                        // The most a numberless row can reach is 100 + 80 + 20 - 200 = 0.
                        score -= 200
                    }

                    // Strict greater-than keeps the earlier row, which is the newer one, when two
                    // rows tie.
                    if (score > bestScore) {
                        bestScore = score
                        bestMatch = row
                    }
                }
            }

            // Enforce minimum score of 100
            if (bestMatch != null && bestScore >= 100) {
                // A full match scores 300: matching direction and number, within 5 seconds of
                // endTime, with a phoneAccountId. A row with the right direction, close timing and
                // an account but a different number also reaches 200 and is accepted.
                val resultMap = Arguments.createMap()
                resultMap.merge(bestMatch)
                // matchScore is added only to the copy, so callers can see how strong the pick
                // was.
                resultMap.putInt("matchScore", bestScore)
                Log.d(TAG, "NativeCallLogModule.findBestMatchingCall: score=$bestScore")
                promise.resolve(resultMap)
            } else {
                Log.d(TAG, "NativeCallLogModule.findBestMatchingCall: no match found (bestScore=$bestScore)")
                promise.resolve(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "NativeCallLogModule.findBestMatchingCall error", e)
            promise.reject("CALL_LOG_ERROR", "Failed to find best matching call: ${e.message}", e)
        }
    }

    /**
     * Runs when the bridge sets the module up. The context is handed to CallLogManager first, and
     * then its checkpoint is set up with that same context.
     */
    override fun initialize() {
        super.initialize()
        CallLogManager.setReactContext(reactContext)
        // Initialize checkpoint if not yet set
        CallLogManager.initializeCheckpointIfNeeded(reactContext)
    }

    /**
     * Passes null to CallLogManager, so the context given in initialize is withdrawn when the
     * bridge is torn down.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        CallLogManager.setReactContext(null)
    }

    /**
     * Sets the tracking baseline, enables tracking and starts the foreground service, in that
     * order. It then starts reconciliation on a new thread and resolves true right away. The
     * promise does not wait for reconciliation, and a failure there is only logged; only errors in
     * the three synchronous steps reject, with TRACKING_ERROR.
     */
    @ReactMethod
    fun initializeTracking(promise: Promise) {
        try {
            Log.d(TAG, "[CallLogNative] PERMISSION_GRANTED_ACTIVATE")
            CallLogManager.initializeTrackingBaseline(reactContext)
            CallLogManager.enableTracking(reactContext)
            CallObserverForegroundService.startService(reactContext)
            // Run reconciliation in the background
            Thread {
                try {
                    val reconciled = CallLogManager.runReconciliation(reactContext)
                    Log.d(TAG, "[CallLogNative] Background reconciliation complete: $reconciled new calls")
                } catch (e: Exception) {
                    Log.e(TAG, "[CallLogNative] Background reconciliation error: ${e.message}", e)
                }
            }.start()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] initializeTracking error: ${e.message}", e)
            promise.reject("TRACKING_ERROR", e.message, e)
        }
    }

    /**
     * Performs the same sequence as initializeTracking; the two differ only in the rejection code,
     * which is ACTIVATE_ERROR here.
     */
    @ReactMethod
    fun activateCallLogTracking(promise: Promise) {
        try {
            Log.d(TAG, "[CallLogNative] PERMISSION_GRANTED_ACTIVATE")
            CallLogManager.initializeTrackingBaseline(reactContext)
            CallLogManager.enableTracking(reactContext)
            CallObserverForegroundService.startService(reactContext)
            // Run reconciliation in the background
            Thread {
                try {
                    val reconciled = CallLogManager.runReconciliation(reactContext)
                    Log.d(TAG, "[CallLogNative] Background reconciliation complete: $reconciled new calls")
                } catch (e: Exception) {
                    Log.e(TAG, "[CallLogNative] Background reconciliation error: ${e.message}", e)
                }
            }.start()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] activateCallLogTracking error: ${e.message}", e)
            promise.reject("ACTIVATE_ERROR", e.message, e)
        }
    }

    /**
     * Hands off to CallLogManager.disableTracking and resolves true once it returns.
     */
    @ReactMethod
    fun disableTracking(promise: Promise) {
        try {
            CallLogManager.disableTracking(reactContext)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] disableTracking error: ${e.message}", e)
            promise.reject("TRACKING_ERROR", e.message, e)
        }
    }

    /**
     * Runs reconciliation within this call, unlike the tracking methods that spawn a thread, and
     * resolves the count it returns.
     */
    @ReactMethod
    fun runReconciliation(promise: Promise) {
        try {
            val reconciled = CallLogManager.runReconciliation(reactContext)
            promise.resolve(reconciled)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] runReconciliation error: ${e.message}", e)
            promise.reject("RECONCILE_ERROR", e.message, e)
        }
    }

    /**
     * Converts each pending record from the local database into a bridge map; an empty list
     * resolves an empty array.
     */
    @ReactMethod
    fun getPendingCallRecords(promise: Promise) {
        try {
            val db = CallRecordDatabaseHelper.getInstance(reactContext)
            val records = db.getPendingRecords()
            val array = Arguments.createArray()
            for (record in records) {
                array.pushMap(record.toWritableMap())
            }
            promise.resolve(array)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] getPendingCallRecords error: ${e.message}", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getAllCallRecords(limit: Int, promise: Promise) {
        try {
            val db = CallRecordDatabaseHelper.getInstance(reactContext)
            // A limit of zero or below asks the database for 100 records.
            val records = db.getAllRecords(if (limit > 0) limit else 100)
            val array = Arguments.createArray()
            for (record in records) {
                array.pushMap(record.toWritableMap())
            }
            promise.resolve(array)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] getAllCallRecords error: ${e.message}", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    /**
     * Records a successful upload for a call-log id together with its upload id, then resolves
     * true.
     */
    @ReactMethod
    fun markCallUploaded(callLogId: String, uploadId: String, promise: Promise) {
        try {
            val db = CallRecordDatabaseHelper.getInstance(reactContext)
            db.markSuccess(callLogId, uploadId)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] markCallUploaded error: ${e.message}", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun markRecordingMatched(callLogId: String, recordingPath: String, promise: Promise) {
        try {
            val db = CallRecordDatabaseHelper.getInstance(reactContext)
            db.updateRecording(callLogId, recordingPath)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] markRecordingMatched error: ${e.message}", e)
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getValidAccessTokenFromNative(promise: Promise) {
        getValidAccessTokenInternal(false, promise)
    }

    @ReactMethod
    fun forceRefreshTokenFromNative(promise: Promise) {
        getValidAccessTokenInternal(true, promise)
    }

    /**
     * Runs on a new thread so token work stays off the caller's thread, and settles the promise
     * from there. The map carries the token, expiry and refresh token only when an access token is
     * present, and always carries authState plus any stored last error. It resolves that map when
     * a token exists or re-authentication is required, and otherwise null. Errors also resolve
     * null, so this method never rejects.
     */
    private fun getValidAccessTokenInternal(forceRefresh: Boolean, promise: Promise) {
        Thread {
            try {
                val token = AuthTokenManager.getValidAccessToken(reactContext, forceRefresh)
                val authState = AuthTokenManager.getAuthState(reactContext)
                val expiresAt = AuthTokenManager.getExpiresAt(reactContext)

                val resultMap = Arguments.createMap()
                if (!token.isNullOrBlank()) {
                    resultMap.putString("accessToken", token)
                    resultMap.putDouble("expiresAt", expiresAt.toDouble())
                    val refreshToken = AuthTokenManager.getRefreshToken(reactContext)
                    resultMap.putString("refreshToken", refreshToken ?: "")
                }

                resultMap.putString("authState", authState.name)
                val lastError = AuthTokenManager.getLastAuthError(reactContext)
                if (lastError != null) resultMap.putString("lastError", lastError)
                val lastErrorCode = AuthTokenManager.getLastAuthErrorCode(reactContext)
                if (lastErrorCode != null) resultMap.putString("lastErrorCode", lastErrorCode)

                // A blank token with authState REAUTH_REQUIRED still gives JavaScript a map that
                // has no accessToken but does have the state and error, while a blank token in any
                // other state gives null.
                if (!token.isNullOrBlank() || authState == AuthTokenManager.AuthState.REAUTH_REQUIRED) {
                    promise.resolve(resultMap)
                } else {
                    promise.resolve(null)
                }
            } catch (e: Exception) {
                Log.e(TAG, "[Auth] getValidAccessToken error: ${e.message}", e)
                promise.resolve(null)
            }
        }.start()
    }

    /**
     * Stores the four values through AuthTokenManager.saveAuthConfig; the extra fields that
     * saveFullAuthConfig accepts are not passed here.
     */
    @ReactMethod
    fun saveAuthConfig(
        accessToken: String,
        refreshToken: String,
        apiBaseUrl: String,
        folderUri: String,
        promise: Promise
    ) {
        try {
            AuthTokenManager.saveAuthConfig(
                context = reactContext,
                accessToken = accessToken,
                refreshToken = refreshToken,
                apiBaseUrl = apiBaseUrl,
                folderUri = folderUri,
            )
            // Only token presence is logged, never the token itself
            Log.d(TAG, "[RecordingUpload] AUTH_CONFIG_SAVED tokenPresent=${accessToken.isNotEmpty()} folderUri=${if (folderUri.isNotEmpty()) "present" else "null"}")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] saveAuthConfig error: ${e.message}", e)
            promise.reject("AUTH_CONFIG_ERROR", e.message, e)
        }
    }

    /**
     * Reads each field only if its key exists. An absent accessToken, refreshToken or apiBaseUrl
     * becomes an empty string, while the other absent fields are passed as null.
     */
    @ReactMethod
    fun saveFullAuthConfig(config: ReadableMap, promise: Promise) {
        try {
            // A missing expiresAt, or one explicitly set to null, becomes 0; the hasKey and isNull
            // checks run before getDouble, so neither case reaches it.
            val expiresAtMs = if (config.hasKey("expiresAt") && !config.isNull("expiresAt")) {
                config.getDouble("expiresAt").toLong()
            } else {
                0L
            }
            AuthTokenManager.saveAuthConfig(
                context = reactContext,
                accessToken = if (config.hasKey("accessToken")) config.getString("accessToken") ?: "" else "",
                refreshToken = if (config.hasKey("refreshToken")) config.getString("refreshToken") ?: "" else "",
                apiBaseUrl = if (config.hasKey("apiBaseUrl")) config.getString("apiBaseUrl") ?: "" else "",
                folderUri = if (config.hasKey("folderUri")) config.getString("folderUri") else null,
                orgId = if (config.hasKey("orgId")) config.getString("orgId") else null,
                agentId = if (config.hasKey("agentId")) config.getString("agentId") else null,
                supabaseUrl = if (config.hasKey("supabaseUrl")) config.getString("supabaseUrl") else null,
                supabaseKey = if (config.hasKey("supabaseKey")) config.getString("supabaseKey") else null,
                expiresAt = expiresAtMs,
            )
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] saveFullAuthConfig error: ${e.message}", e)
            promise.reject("AUTH_CONFIG_ERROR", e.message, e)
        }
    }

    /**
     * Unlike the other save methods, a failure here rejects without writing a log line.
     */
    @ReactMethod
    fun saveFolderUri(folderUri: String, promise: Promise) {
        try {
            AuthTokenManager.saveFolderUri(reactContext, folderUri)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("FOLDER_URI_ERROR", e.message, e)
        }
    }

    /**
     * Asks CallSyncWorker to enqueue its work and resolves true once enqueue returns, not when the
     * work runs.
     */
    @ReactMethod
    fun triggerCallSyncWorker(promise: Promise) {
        try {
            CallSyncWorker.enqueue(reactContext)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] triggerCallSyncWorker error: ${e.message}", e)
            promise.reject("WORKER_ERROR", e.message, e)
        }
    }

    /**
     * Clears the stored auth through AuthTokenManager and resolves true; failures reject with
     * AUTH_CONFIG_ERROR.
     */
    @ReactMethod
    fun clearAuthConfig(promise: Promise) {
        try {
            AuthTokenManager.clearAuth(reactContext)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] clearAuthConfig error: ${e.message}", e)
            promise.reject("AUTH_CONFIG_ERROR", e.message, e)
        }
    }

    /**
     * Resolves null when both tokens are null or blank. Otherwise the map always has accessToken,
     * refreshToken and apiBaseUrl, with missing tokens as empty strings, and adds folderUri,
     * agentId, orgId and expiresAt only when present. Errors resolve null instead of rejecting.
     */
    @ReactMethod
    fun getStoredAuthConfig(promise: Promise) {
        try {
            val token = AuthTokenManager.getAccessToken(reactContext)
            val refreshToken = AuthTokenManager.getRefreshToken(reactContext)
            val baseUrl = AuthTokenManager.getApiBaseUrl(reactContext)
            val folderUri = AuthTokenManager.getRecordingFolderUri(reactContext)
            val agentId = AuthTokenManager.getAgentId(reactContext)
            val orgId = AuthTokenManager.getOrgId(reactContext)
            val expiresAt = AuthTokenManager.getExpiresAt(reactContext)

            if ((token.isNullOrBlank()) && (refreshToken.isNullOrBlank())) {
                promise.resolve(null)
                return
            }

            val resultMap = Arguments.createMap()
            resultMap.putString("accessToken", token ?: "")
            resultMap.putString("refreshToken", refreshToken ?: "")
            resultMap.putString("apiBaseUrl", baseUrl)
            if (folderUri != null) resultMap.putString("folderUri", folderUri)
            if (agentId != null) resultMap.putString("agentId", agentId)
            if (orgId != null) resultMap.putString("orgId", orgId)
            // An expiry of 0 or less is left out rather than sent as a date.
            if (expiresAt > 0) resultMap.putDouble("expiresAt", expiresAt.toDouble())
            promise.resolve(resultMap)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] getStoredAuthConfig error: ${e.message}", e)
            promise.resolve(null)
        }
    }

    /**
     * Passes the value from AuthTokenManager straight through to JavaScript.
     */
    @ReactMethod
    fun getDeviceInstallationId(promise: Promise) {
        try {
            val installationId = AuthTokenManager.getDeviceInstallationId(reactContext)
            promise.resolve(installationId)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] getDeviceInstallationId error: ${e.message}", e)
            promise.reject("DEVICE_ID_ERROR", e.message, e)
        }
    }

    /**
     * Queues sync work for one call-log id; resolving true means the work was queued, not that
     * anything was uploaded.
     */
    @ReactMethod
    fun enqueueUpload(callLogId: String, promise: Promise) {
        try {
            CallSyncWorker.enqueueForCall(reactContext, callLogId)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] enqueueUpload error: ${e.message}", e)
            promise.reject("ENQUEUE_UPLOAD_ERROR", e.message, e)
        }
    }

    /**
     * Gathers auth state, last error, expiry, diagnostics, app version and auth history into one
     * map. Long values are sent as Doubles because bridge maps have no Long type. Optional strings
     * are added only when non-null, so those keys may be absent on the JavaScript side.
     */
    @ReactMethod
    fun getAuthState(promise: Promise) {
        try {
            val authState = AuthTokenManager.getAuthState(reactContext)
            val lastError = AuthTokenManager.getLastAuthError(reactContext)
            val lastErrorCode = AuthTokenManager.getLastAuthErrorCode(reactContext)
            val expiresAt = AuthTokenManager.getExpiresAt(reactContext)
            val diagnostics = AuthTokenManager.getAuthDiagnostics(reactContext)

            val resultMap = Arguments.createMap()
            resultMap.putString("authState", authState.name)
            if (lastError != null) resultMap.putString("lastError", lastError)
            if (lastErrorCode != null) resultMap.putString("lastErrorCode", lastErrorCode)
            resultMap.putDouble("expiresAt", expiresAt.toDouble())

            // AUTH DIAGNOSTICS
            resultMap.putDouble("lastAuthTimestamp", diagnostics.timestamp.toDouble())
            resultMap.putString("lastAuthSource", diagnostics.source ?: "")
            resultMap.putInt("lastAuthHttpStatus", diagnostics.httpStatus)
            resultMap.putBoolean("hasRefreshToken", diagnostics.hasRefreshToken)

            // TOKEN CONSISTENCY DIAGNOSTICS
            if (diagnostics.sessionId != null) resultMap.putString("sessionId", diagnostics.sessionId)
            resultMap.putDouble("tokenIssuedAt", diagnostics.tokenIssuedAt.toDouble())
            resultMap.putDouble("lastRefreshCounter", diagnostics.lastRefreshCounter.toDouble())
            resultMap.putDouble("lastRefreshAt", diagnostics.lastRefreshAt.toDouble())
            if (diagnostics.lastCounterJump != null) resultMap.putString("lastCounterJump", diagnostics.lastCounterJump)

            // Fetch APP VERSION info
            try {
                // A failed package lookup is swallowed by the empty catch below. That leaves out
                // appVersionCode and appVersionName, while the rest of the map is still resolved.
                val pInfo = reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
                // longVersionCode exists from Android P onward; older releases use the int
                // versionCode.
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pInfo.longVersionCode.toDouble()
                } else {
                    pInfo.versionCode.toDouble()
                }
                resultMap.putDouble("appVersionCode", versionCode)
                resultMap.putString("appVersionName", pInfo.versionName ?: "")
            } catch (e: Exception) {
            }

            // History list
            val historyArray = Arguments.createArray()
            val historyList = AuthTokenManager.getAuthHistory(reactContext)
            for (entry in historyList) {
                historyArray.pushString(entry)
            }
            resultMap.putArray("authHistory", historyArray)

            promise.resolve(resultMap)
        } catch (e: Exception) {
            Log.e(TAG, "[CallLogNative] getAuthState error: ${e.message}", e)
            promise.reject("AUTH_STATE_ERROR", e.message, e)
        }
    }

    /**
     * Sends the heartbeat on a new thread and resolves its result. Any exception resolves false,
     * so JavaScript never sees a rejection from this call.
     */
    @ReactMethod
    fun sendPresenceHeartbeat(statusOverride: String?, promise: Promise) {
        Thread {
            try {
                val sent = AgentPresenceManager.sendHeartbeat(reactContext, statusOverride)
                promise.resolve(sent)
            } catch (e: Exception) {
                Log.e(TAG, "[CallLogNative] sendPresenceHeartbeat error: ${e.message}", e)
                promise.resolve(false)
            }
        }.start()
    }

    /**
     * Calls AuthTokenManager.onAuthRestored on a new thread and resolves the count it returns, or
     * 0 when it throws.
     */
    @ReactMethod
    fun recoverAuthPendingRecords(promise: Promise) {
        Thread {
            try {
                val activatedCount = AuthTokenManager.onAuthRestored(reactContext)
                promise.resolve(activatedCount)
            } catch (e: Exception) {
                Log.e(TAG, "[CallLogNative] recoverAuthPendingRecords error: ${e.message}", e)
                promise.resolve(0)
            }
        }.start()
    }

    /**
     * These bodies are empty: they give event emitter subscription calls from JavaScript a method
     * to land on, and this module keeps no listener state.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    companion object {
        /**
         * One log tag shared by every message in the module.
         */
        private const val TAG = "Lormelio"
    }
}
