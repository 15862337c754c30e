package eu.lanlaren.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Tracks whether the device is currently *usable*, not merely whether it has
 * a network interface.
 *
 * Two signals are combined. The platform's [NetworkCapabilities.NET_CAPABILITY_VALIDATED]
 * on the default network confirms the transport routes packets to the internet.
 * A real probe of our own API confirms the server is reachable. [isOnline] is
 * `true` only while both hold.
 */
class NetworkMonitor(
    context: Context,
    private val scope: CoroutineScope,
    /**
     * Asks the server something. Should return `true` only for an answer
     * from the server itself. "Offline" is reported for any `false` result.
     */
    private val probeApi: suspend () -> Boolean,
) {
    /**
     * The application context avoids keeping an Activity alive for the scope's lifetime.
     */
    private val appContext = context.applicationContext
    private val cm = appContext.getSystemService(ConnectivityManager::class.java)

    /**
     * Platform verdict on the default network: validated internet access or not.
     */
    private val hasValidatedRoute: StateFlow<Boolean> = callbackFlow {
        if (cm == null) {
            // Fail open: unable to query OS APIs, assume online.
            trySend(true)
            // callbackFlow throws if the block returns without awaitClose, so it is kept open even
            // with nothing to unregister.
            awaitClose {}
            return@callbackFlow
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(isValidated(cm, network))
            }

            override fun onLost(network: Network) {
                trySend(false)
            }

            override fun onUnavailable() {
                trySend(false)
            }

            // Re-evaluated whenever the default network's capabilities change.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                trySend(caps.isValidated())
            }
        }
        // Seeds the current state, so the flow has a value even if no callback ever fires.
        trySend(currentlyOnline(cm))
        // Only the default network matters here.
        cm.registerDefaultNetworkCallback(callback)
        // With eager sharing, this runs only when the scope is cancelled.
        awaitClose { cm.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged().stateIn(scope, SharingStarted.Eagerly, true)

    /** Health of OUR API path, as last observed — by [probe], or by [noteRequestSucceeded]. */
    private val probeReachedServer = MutableStateFlow(true)

    /**
     * The verdict the UI and the gates see: both conditions at once.
     *
     * Started eagerly so that `isOnline.value` is already current before
     * anything collects it.
     */
    val isOnline: StateFlow<Boolean> = combine(hasValidatedRoute, probeReachedServer) { validated, reached ->
        validated && reached
    }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, true)

    /**
     * A request of ours just succeeded, so the server is demonstrably
     * reachable right now. Route every API call through this — along with
     * [noteRequestFailed] in your failure handler — and the monitor builds
     * its picture of the API path from traffic the app was generating anyway.
     */
    fun noteRequestSucceeded() {
        probeReachedServer.value = true
    }

    /**
     * A request of ours just failed, so maybe the server is not reachable
     * right now. Re-probes immediately to settle it.
     */
    fun noteRequestFailed() {
        // Already offline, so the offline polling is already checking.
        if (!isOnline.value) return

        // Launched so the caller's failure handler does not wait on the network; concurrent probes
        // simply overwrite each other, last write wins.
        scope.launch { probe() }
    }

    /**
     * Probes our API and folds the answer into [isOnline].
     */
    private suspend fun probe() {
        probeReachedServer.value = probeApi()
    }

    init {
        // Probe whenever the default network becomes validated; without a
        // validated route the server counts as unreachable.
        scope.launch {
            // Collecting a StateFlow delivers its current value first, so this also probes once at
            // startup if the route is already validated.
            hasValidatedRoute.collect { if (it) probe() else probeReachedServer.value = false }
        }

        // While offline over a validated route, re-probe every 15 seconds
        // until the server answers again.
        scope.launch {
            // A StateFlow collector gets no new value while its body runs, so the loop re-reads
            // isOnline.value to stop as soon as a probe succeeds.
            isOnline.collect { online ->
                while (!online && isActive && !isOnline.value) {
                    delay(15_000)
                    // Without a route there is nothing to probe; polling goes on, so the server is
                    // still probed after validation returns, even if the first probe then fails.
                    if (!hasValidatedRoute.value) continue
                    probe()
                }
            }
        }
    }

    private fun currentlyOnline(cm: ConnectivityManager): Boolean =
        cm.getNetworkCapabilities(cm.activeNetwork)?.isValidated() ?: false

    private fun isValidated(cm: ConnectivityManager, network: Network): Boolean =
        cm.getNetworkCapabilities(network)?.isValidated() ?: false

    /**
     * A network counts only when it offers internet and the platform has validated it.
     */
    private fun NetworkCapabilities.isValidated(): Boolean =
        hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
