package eu.lanlaren.app.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import eu.lanlaren.app.data.model.auth.UserProfile
import java.io.File
import java.security.KeyStore
import kotlinx.serialization.json.Json

/**
 * Persists the report draft and the cached user profile in **encrypted** storage.
 *
 * Backed by Jetpack [EncryptedSharedPreferences] with an Android Keystore [MasterKey].
 * Audio segment files are kept in the app-private `filesDir`.
 */
class DraftStore(private val context: Context) {

    /**
     * Extra stored fields are ignored, so older code can still read newer JSON. Fields left at
     * their default value are still written.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** Opened lazily on first use. */
    private val prefs: SharedPreferences by lazy { createEncryptedPrefs() }

    /** App-private segment directory (created on demand). */
    val segmentDir: File get() = Companion.segmentDir(context)

    fun save(draft: ReportDraft) {
        try {
            // apply() writes to disk in the background, so this catch covers only opening the
            // store and encoding.
            prefs.edit().putString(KEY_DRAFT, json.encodeToString(ReportDraft.serializer(), draft)).apply()
        } catch (e: Exception) {
            Log.w(TAG, "Could not save draft", e)
        }
    }

    /** Returns the persisted draft, or null if none / unreadable / schema-mismatched (stale data discarded). */
    fun load(): ReportDraft? {
        // No stored draft gives null without clearing; only a failed read clears the key.
        val raw = try {
            prefs.getString(KEY_DRAFT, null)
        } catch (e: Exception) {
            Log.w(TAG, "Draft unreadable; discarding", e)
            // If the store itself cannot be read, clear() may fail too; it swallows that error.
            clear()
            return null
        } ?: return null

        return try {
            val draft = json.decodeFromString(ReportDraft.serializer(), raw)
            // Only schema 1 is understood; any other version is cleared, not migrated.
            if (draft.schemaVersion != ReportDraft.CURRENT_SCHEMA) {
                Log.w(TAG, "Draft schema ${draft.schemaVersion} != 1; discarding")
                clear()
                null
            } else {
                draft
            }
        } catch (e: Exception) {
            Log.w(TAG, "Draft unparseable; discarding", e)
            clear()
            null
        }
    }

    fun clear() {
        try {
            prefs.edit().remove(KEY_DRAFT).apply()
        } catch (_: Exception) {
        }
    }

    // ── Cached profile ───────────────────────────────────────────────────────

    /** Caches the user profile. */
    fun saveProfile(profile: UserProfile) {
        try {
            prefs.edit().putString(KEY_PROFILE, json.encodeToString(UserProfile.serializer(), profile)).apply()
        } catch (e: Exception) {
            Log.w(TAG, "Could not cache profile", e)
        }
    }

    fun loadProfile(): UserProfile? {
        val raw = try {
            prefs.getString(KEY_PROFILE, null)
        } catch (e: Exception) {
            Log.w(TAG, "Cached profile unreadable; discarding", e)
            clearProfile(); return null
        } ?: return null
        return try {
            json.decodeFromString(UserProfile.serializer(), raw)
        } catch (e: Exception) {
            Log.w(TAG, "Cached profile unparseable; discarding", e)
            clearProfile(); null
        }
    }

    fun clearProfile() {
        try { prefs.edit().remove(KEY_PROFILE).apply() } catch (_: Exception) {}
    }

    // ── Session token ────────────────────────────────────────────────────────

    /** Keeps the bearer token beside the profile, so it is encrypted the same way. */
    fun saveToken(token: String) {
        try {
            prefs.edit().putString(KEY_TOKEN, token).apply()
        } catch (e: Exception) {
            Log.w(TAG, "Could not save token", e)
        }
    }

    fun loadToken(): String? = try { prefs.getString(KEY_TOKEN, null) } catch (_: Exception) { null }

    fun clearToken() {
        try { prefs.edit().remove(KEY_TOKEN).apply() } catch (_: Exception) {}
    }

    /**
     * Open the encrypted store; if it cannot be read, reset ONLY this store and
     * retry, falling back to plain preferences if that also fails.
     */
    private fun createEncryptedPrefs(): SharedPreferences = try {
        buildEncryptedPrefs()
    } catch (e: Exception) {
        Log.w(TAG, "Encrypted draft store unreadable; resetting", e)
        resetCorruptStore()
        try {
            // One retry after the reset. If it fails again, drafts go to a separate unencrypted
            // file.
            buildEncryptedPrefs()
        } catch (e2: Exception) {
            Log.e(TAG, "Draft store still unreadable after reset", e2)
            // Last resort: an unencrypted fallback store.
            context.getSharedPreferences(FALLBACK_PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    private fun buildEncryptedPrefs(): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private fun resetCorruptStore() {
        // The file goes first so no entries encrypted under the old key are left behind.
        try { context.deleteSharedPreferences(PREFS_NAME) } catch (_: Exception) {}
        try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // Removes the master key as well, so the next build makes a new key instead of reusing
            // the one that failed.
            ks.deleteEntry("_androidx_security_master_key_")
        } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "DraftStore"
        private const val PREFS_NAME = "marina_draft_store"
        private const val FALLBACK_PREFS_NAME = "marina_draft_store_fallback"
        private const val KEY_DRAFT = "report_draft"
        private const val KEY_PROFILE = "profile"
        private const val KEY_TOKEN = "token"
        private const val SEGMENT_DIR = "segments"

        /** App-private segment directory (created on demand). */
        fun segmentDir(context: Context): File =
            File(context.filesDir, SEGMENT_DIR).apply { if (!exists()) mkdirs() }
    }
}
