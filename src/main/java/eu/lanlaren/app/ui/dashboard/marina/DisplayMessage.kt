package eu.lanlaren.app.ui.dashboard.marina

/** Snapshot of a chat message for display. */
data class DisplayMessage(
    val role: String,
    val content: String,
    val translation: String? = null,
    val id: Long = 0,          // message ID
    val failed: Boolean = false,
    val pendingAudioPath: String? = null,
)
