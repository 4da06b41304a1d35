package ai.lormelio.app

/**
 * Lead from the auto-dialer list.
 */
data class AutoCallLead(
    val id: String,
    val customerName: String,
    val phoneNumber: String,
    var status: String = "new"
)
