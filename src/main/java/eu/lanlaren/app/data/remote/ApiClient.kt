package eu.lanlaren.app.data.remote

import android.os.Handler
import android.os.Looper
import eu.lanlaren.app.data.local.DraftStore
import eu.lanlaren.app.util.NetworkMonitor
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the API services over one OkHttp client.
 *
 * The base URL is read from [baseUrl] on every request (Retrofit is built on a placeholder that an
 * interceptor swaps for it), so a changed setting applies to the next call. The same interceptor
 * adds the saved bearer token, reports each call to the [NetworkMonitor] (any HTTP answer means the
 * server was reached; a transport failure means maybe not), and on a 401 to a call that carried a
 * token drops the token and fires [logoutEvent].
 */
class ApiClient(
    private val baseUrl: () -> String,
    private val store: DraftStore,
    private val networkMonitor: () -> NetworkMonitor,
) {
    /** Buffered so a 401 on a network thread never waits for the collector. */
    private val _logoutEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val logoutEvent: Flow<Unit> = _logoutEvent

    private val json = Json { ignoreUnknownKeys = true }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** No interceptor: the health probe must not report to the monitor it answers. */
    private val plainClient = OkHttpClient()

    /** Transcription, speech and PDFs take the server longer than OkHttp's default 10 s read timeout. */
    private val client = plainClient.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val token = store.loadToken()
            val relative = chain.request().url.toString().removePrefix(PLACEHOLDER)
            val request = chain.request().newBuilder()
                .url(currentBase().resolve(relative)!!)
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            val response = try {
                chain.proceed(request)
            } catch (e: IOException) {
                networkMonitor().noteRequestFailed()
                throw e
            }
            networkMonitor().noteRequestSucceeded()
            if (response.code == 401 && token != null) {
                // The session is over: without the token, the next sign-in attempt is not taken
                // for another expiry.
                store.clearToken()
                // Emitted on the main thread, where the collector navigates.
                mainHandler.post { _logoutEvent.tryEmit(Unit) }
            }
            response
        }
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(PLACEHOLDER)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    fun <T> create(service: Class<T>): T = retrofit.create(service)

    /**
     * NetworkMonitor's probe: true only when `health` answers with the server's own
     * `{"status":"ok","service":"marina"}`, so a captive portal or another server reads as offline.
     */
    suspend fun probeHealth(): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(currentBase().resolve("health")!!).build()
            plainClient.newCall(request).execute().use { r ->
                val body = json.parseToJsonElement(r.body!!.string()).jsonObject
                r.isSuccessful && body["status"]?.jsonPrimitive?.content == "ok" &&
                    body["service"]?.jsonPrimitive?.content == "marina"
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun currentBase(): HttpUrl = baseUrl().toHttpUrl()

    private companion object {
        const val PLACEHOLDER = "http://localhost/"
    }
}
