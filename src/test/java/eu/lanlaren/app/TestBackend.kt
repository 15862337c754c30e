package eu.lanlaren.app

import android.content.Context
import android.media.AudioRecord
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.lanlaren.app.data.local.DisclosureStore
import eu.lanlaren.app.data.local.DraftStore
import eu.lanlaren.app.data.model.auth.UserProfile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin

/**
 * Test helper: a MockWebServer the app's base-URL setting points at, answering by path
 * (`routes["/auth/login"] = { json("""{...}""") }`; /health answers as the real server does), a
 * validated network, a signed-in session, and speech fed to AudioRecord.
 */
class TestBackend : ExternalResource() {
    val server = MockWebServer()
    val routes = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val app: MarinaApp get() = ApplicationProvider.getApplicationContext()

    /** Whether the server is reachable at all: false answers every call by dropping the connection. */
    @Volatile var reachable = true

    override fun before() {
        routes["/health"] = { json("""{"status":"ok","service":"marina"}""") }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (!reachable) return MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AFTER_REQUEST)
                if (request.path?.startsWith("/health") != true) requests += request
                val path = request.path!!.substringBefore('?')
                return routes[path]?.invoke(request) ?: MockResponse().setResponseCode(404).setBody("""{"detail":"no route $path"}""")
            }
        }
        server.start()
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("base_url", server.url("/").toString()).commit()
        setValidatedNetwork()
        ShadowAudioRecord.setSourceProvider { speech }
    }

    override fun after() = server.shutdown()

    /** Signs a user in as the app would remember one; with [disclosureAccepted] the app opens on Dashboard. */
    fun signIn(profile: UserProfile = user(), disclosureAccepted: Boolean = true) {
        DraftStore(app).apply { saveToken("test-token"); saveProfile(profile) }
        if (disclosureAccepted) DisclosureStore(app).setAiDisclosureAccepted()
        routes["/auth/me"] = { json(Json.encodeToString(profile)) }
    }

    /** Starts the app as the launcher does, after the test has set up the session and routes. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun requestsTo(path: String) = requests.filter { it.path!!.substringBefore('?') == path }

    /** What AudioRecord reads: a loud tone while [speaking], silence otherwise. */
    @Volatile var speaking = true
    private val speech = object : ShadowAudioRecord.AudioRecordSource {
        private var t = 0
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val buf = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN)
            repeat(sizeInBytes / 2) { buf.putShort(if (speaking) (12000 * sin(t++ * 0.2)).toInt().toShort() else 0) }
            Thread.sleep(sizeInBytes / 32L) // 16 kHz, 16-bit: real time
            return sizeInBytes
        }
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (speaking) (12000 * sin(t++ * 0.2)).toInt().toShort() else 0
            Thread.sleep(sizeInShorts / 16L)
            return sizeInShorts
        }
    }

    /** Gives the device a validated route, telling the registered callbacks. */
    fun setValidatedNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    companion object {
        fun json(body: String, code: Int = 200) =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

        fun user(active: Boolean = true, verified: Boolean = true, language: String = "en") = UserProfile(
            firstName = "Ana", lastName = "Silva", email = "ana@ship.test", shipName = "MV Aurora",
            callSign = "9HA1", cruiseSpeedKnots = 12, language = language, isActive = active, emailVerified = verified,
        )
    }
}
