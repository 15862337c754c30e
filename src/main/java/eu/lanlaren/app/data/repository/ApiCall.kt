package eu.lanlaren.app.data.repository

import eu.lanlaren.app.util.Result
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import retrofit2.Response

/**
 * Runs one API call off the main thread and reads its answer with [read]: a 2xx body becomes
 * Success, an HTTP error becomes Error(the server's "detail", status), and a
 * transport or parsing failure becomes Error with a null code.
 */
internal suspend fun <T, R> apiCall(call: suspend () -> Response<T>, read: (T) -> R): Result<R> =
    withContext(Dispatchers.IO) {
        try {
            val response = call()
            val body = response.body()
            if (response.isSuccessful && body != null) Result.Success(read(body))
            else Result.Error(errorMessage(response), response.code())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.Error(e.message ?: "Network error")
        }
    }

internal suspend fun <T> apiCall(call: suspend () -> Response<T>): Result<T> = apiCall(call) { it }

private fun errorMessage(response: Response<*>): String {
    val detail = runCatching { Json.parseToJsonElement(response.errorBody()!!.string()).jsonObject["detail"] }.getOrNull()
    return (detail as? JsonPrimitive)?.content ?: "Request failed (HTTP ${response.code()})"
}
