package ai.lormelio.app

object PhoneStateDeduplicator {

    // Superseded by PhoneStateMachine; only records the last state name it was given.
    @Volatile
    private var lastKnownPhoneState: String? = null

    /**
     * Only the name is stored. Nothing is emitted, and AutoCallManager and the JS bridge are never
     * called from here.
     */
    @Synchronized
    fun processAndEmitState(stateName: String, phoneNumber: String?, source: String) {
        android.util.Log.w("Lormelio", "PhoneStateDeduplicator.processAndEmitState() called — this is dead code. Use PhoneStateMachine instead.")
        // No event is emitted — PhoneStateMachine is the canonical state owner
        lastKnownPhoneState = stateName
    }

    fun getLastKnownState(): String? = lastKnownPhoneState

    fun reset() {
        lastKnownPhoneState = null
    }
}
