package ai.lormelio.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Stable native identity: device phone call-log `_ID` as string.
 */
data class NativeCallRecord(
  val callLogId: String,                  // device phone call-log _ID as string
  val phoneNumber: String,
  val direction: String,
  val callType: String,                   // original Android call type label
  val rawAndroidType: Int,               // original Android CallLog.Calls.TYPE value
  val startTimestamp: Long,               // ms
  val durationSeconds: Int,
  val estimatedEndTimestamp: Long,        // ms
  val status: String,
  val cachedName: String? = null,
  val phoneAccountId: String? = null,
  val recordingPath: String? = null,
  val recordingMatched: Boolean = false,  // true when a recording file was matched
  val uploadStatus: String = "PENDING",
  val createdAt: Long = System.currentTimeMillis(),
  val backendCallId: String? = null,      // backend call id
  val retryCount: Int = 0,                // upload retry attempt counter
  val lastAttemptAt: Long? = null,        // timestamp of last upload attempt (ms), null if never attempted
  val lastError: String? = null,          // last upload error message
  val backendRecordingConfirmed: Boolean = false,  // true once backend confirms the recording
  val localDeleteStatus: String = "PENDING",
  val localRecordingDeleted: Boolean = false,      // true once the local recording was deleted
  val localRecordingDeletedAt: Long? = null,       // ms, null if never deleted
  val localDeleteAttemptCount: Int = 0,            // delete retry attempts
  val localDeleteLastError: String? = null         // last delete error message
) {
  // Builds a new map on each call with every field of the record.
  fun toWritableMap(): WritableMap = Arguments.createMap().apply {
    putString("callLogId", callLogId)
    putString("phoneNumber", phoneNumber)
    putString("direction", direction)
    putString("callType", callType)
    putInt("rawAndroidType", rawAndroidType)
    // The bridge map has no long type, so millisecond timestamps are sent as doubles; doubles hold
    // whole numbers exactly up to 2^53, so epoch-millisecond values arrive unchanged.
    putDouble("startTimestamp", startTimestamp.toDouble())
    putInt("durationSeconds", durationSeconds)
    putDouble("estimatedEndTimestamp", estimatedEndTimestamp.toDouble())
    putString("status", status)
    // Missing optional strings are sent as empty strings, so these keys are always present and
    // readers cannot tell null from an empty value.
    putString("cachedName", cachedName ?: "")
    putString("phoneAccountId", phoneAccountId ?: "")
    putString("recordingPath", recordingPath ?: "")
    putBoolean("recordingMatched", recordingMatched)
    putString("uploadStatus", uploadStatus)
    putDouble("createdAt", createdAt.toDouble())
    putString("backendCallId", backendCallId ?: "")
    putInt("retryCount", retryCount)
    // Unlike the strings above, absent timestamps and error messages are left out, so the key is
    // missing rather than empty.
    if (lastAttemptAt != null) {
      putDouble("lastAttemptAt", lastAttemptAt.toDouble())
    }
    if (lastError != null) {
      putString("lastError", lastError)
    }
    putBoolean("backendRecordingConfirmed", backendRecordingConfirmed)
    // Local deletion lifecycle fields
    putString("localDeleteStatus", localDeleteStatus)
    putBoolean("localRecordingDeleted", localRecordingDeleted)
    if (localRecordingDeletedAt != null) {
      putDouble("localRecordingDeletedAt", localRecordingDeletedAt.toDouble())
    }
    putInt("localDeleteAttemptCount", localDeleteAttemptCount)
    if (localDeleteLastError != null) {
      putString("localDeleteLastError", localDeleteLastError)
    }
  }
}
