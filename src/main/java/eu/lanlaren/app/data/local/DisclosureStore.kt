package eu.lanlaren.app.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists whether the user has accepted the AI disclosure.
 *
 * Stored in plain SharedPreferences, unlike [DraftStore], which uses EncryptedSharedPreferences.
 */
class DisclosureStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A missing value reads as false, so the disclosure counts as not accepted until it has been
     * set.
     */
    fun isAiDisclosureAccepted(): Boolean = prefs.getBoolean(KEY_AI_DISCLOSURE, false)

    fun setAiDisclosureAccepted() {
        prefs.edit().putBoolean(KEY_AI_DISCLOSURE, true).apply()
    }

    companion object {
        private const val PREFS_NAME = "marina_disclosure_prefs"
        /**
         * Changing this key name makes every user accept again, because the new key starts unset.
         */
        private const val KEY_AI_DISCLOSURE = "ai_disclosure_accepted_v1"
    }
}
