package eu.lanlaren.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shown until accepted: the app's content is AI-generated and must be checked before use. */
@Composable
fun AiDisclosureScreen(onAccept: () -> Unit) {
    AuthColumn {
        AuthTitle("Use of AI")
        Text(
            "This app uses artificial intelligence (AI) to interview patients, transcribe and " +
                "translate speech, and draft medical reports."
        )
        Text(
            "AI-generated content can be incomplete or wrong. The medical officer must check " +
                "every AI-generated answer, translation and report before relying on it or sending it."
        )
        AuthButton("Accept", onAccept)
    }
}
