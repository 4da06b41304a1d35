/*
 * Converts a raw call log type and its duration into direction, call type and status strings, and
 * masks all but the last four characters of a phone number.
 */
package ai.lormelio.app

import android.provider.CallLog

object CallLogTypeMapper {

    data class MappedCallType(
        val direction: String,
        val callType: String,
        val status: String
    )

    /**
     * Duration separates answered from unanswered calls: an outgoing call with duration 0 becomes
     * NO_ANSWER, and an incoming one becomes MISSED. Blocked calls report status REJECTED, and
     * unknown types are treated as incoming.
     */
    fun mapType(rawType: Int, duration: Int): MappedCallType {
        return when (rawType) {
            CallLog.Calls.INCOMING_TYPE -> {
                if (duration > 0) {
                    MappedCallType("INCOMING", "INCOMING", "ENDED")
                } else {
                    MappedCallType("INCOMING", "MISSED", "MISSED")
                }
            }
            CallLog.Calls.OUTGOING_TYPE -> {
                if (duration > 0) {
                    MappedCallType("OUTGOING", "OUTGOING", "ENDED")
                } else {
                    MappedCallType("OUTGOING", "OUTGOING", "NO_ANSWER")
                }
            }
            CallLog.Calls.MISSED_TYPE -> {
                MappedCallType("INCOMING", "MISSED", "MISSED")
            }
            CallLog.Calls.REJECTED_TYPE -> {
                MappedCallType("INCOMING", "REJECTED", "REJECTED")
            }
            CallLog.Calls.BLOCKED_TYPE -> {
                MappedCallType("INCOMING", "BLOCKED", "REJECTED")
            }
            else -> {
                if (duration > 0) {
                    MappedCallType("INCOMING", "INCOMING", "ENDED")
                } else {
                    MappedCallType("INCOMING", "MISSED", "MISSED")
                }
            }
        }
    }

    /**
     * Trims first, then stars all but the last four characters: " 555 0123 " trims to "555 0123"
     * and becomes "****0123". Four or fewer characters give "****", and null or blank gives
     * "UNKNOWN".
     */
    fun maskPhoneNumber(number: String?): String {
        if (number.isNullOrBlank()) return "UNKNOWN"
        val trimmed = number.trim()
        if (trimmed.length <= 4) return "****"
        val maskedLength = trimmed.length - 4
        val maskedPrefix = "*".repeat(maskedLength)
        val visibleSuffix = trimmed.takeLast(4)
        return "$maskedPrefix$visibleSuffix"
    }
}
