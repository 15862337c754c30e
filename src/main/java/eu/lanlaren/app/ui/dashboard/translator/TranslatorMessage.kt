package eu.lanlaren.app.ui.dashboard.translator

/**
 * One message of a translator conversation; the translation may fail and be retried.
 */
data class TranslatorMessage(
    val id: Long,
    val speaker: Speaker,
    val original: String,
    val translation: String? = null,
    val translationLang: String? = null,
    val translationFailed: Boolean = false,
    val transcribeFailed: Boolean = false,
    val pendingAudioPath: String? = null,
)
