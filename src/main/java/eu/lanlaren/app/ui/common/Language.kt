package eu.lanlaren.app.ui.common

/** A language the interview and the translator can use; [code] is what the server is sent. */
data class Language(val code: String, val name: String, val flag: String)

/** Languages offered in the pickers: English first, then common seafarer languages. */
val SUPPORTED_LANGUAGES: List<Language> = listOf(
    Language("en", "English", "🇬🇧"),
    Language("es", "Spanish", "🇪🇸"),
    Language("fr", "French", "🇫🇷"),
    Language("de", "German", "🇩🇪"),
    Language("it", "Italian", "🇮🇹"),
    Language("pt", "Portuguese", "🇵🇹"),
    Language("el", "Greek", "🇬🇷"),
    Language("pl", "Polish", "🇵🇱"),
    Language("ru", "Russian", "🇷🇺"),
    Language("uk", "Ukrainian", "🇺🇦"),
    Language("tl", "Filipino", "🇵🇭"),
    Language("hi", "Hindi", "🇮🇳"),
    Language("id", "Indonesian", "🇮🇩"),
    Language("zh", "Chinese", "🇨🇳"),
)
