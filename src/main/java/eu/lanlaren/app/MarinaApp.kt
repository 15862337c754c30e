package eu.lanlaren.app

import android.app.Application
import eu.lanlaren.app.data.local.DraftStore
import eu.lanlaren.app.data.remote.AiApi
import eu.lanlaren.app.data.remote.ApiClient
import eu.lanlaren.app.data.remote.AuthApi
import eu.lanlaren.app.data.repository.AiRepository
import eu.lanlaren.app.data.repository.AuthRepository
import eu.lanlaren.app.ui.store.ConversationStore
import eu.lanlaren.app.util.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Builds the app-wide objects the screens share, and reattaches the saved draft so it is offered
 * again after a restart.
 *
 * The server address is the "base_url" entry of the "settings" preferences, read on every request;
 * it defaults to the local server stand-in (stubs/).
 */
class MarinaApp : Application() {

    /** Lives as long as the process: the network monitor and the draft saves run here. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    lateinit var apiClient: ApiClient
        private set
    lateinit var authRepository: AuthRepository
        private set
    lateinit var aiRepository: AiRepository
        private set
    lateinit var networkMonitor: NetworkMonitor
        private set

    override fun onCreate() {
        super.onCreate()
        val store = DraftStore(this)
        val settings = getSharedPreferences(SETTINGS, MODE_PRIVATE)
        apiClient = ApiClient(
            baseUrl = { settings.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL },
            store = store,
            networkMonitor = { networkMonitor },
        )
        networkMonitor = NetworkMonitor(this, appScope) { apiClient.probeHealth() }
        authRepository = AuthRepository(apiClient.create(AuthApi::class.java), store)
        aiRepository = AiRepository(apiClient.create(AiApi::class.java))
        ConversationStore.attach(store, appScope)
    }

    private companion object {
        const val SETTINGS = "settings"
        const val KEY_BASE_URL = "base_url"
        const val DEFAULT_BASE_URL = "http://127.0.0.1:8787/"
    }
}
