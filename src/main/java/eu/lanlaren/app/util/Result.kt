package eu.lanlaren.app.util

/** Uniform result wrapper for repository / API calls. */
sealed class Result<out T> {
    object Loading : Result<Nothing>()
    data class Success<T>(val data: T) : Result<T>()
    /**
     * A null code is never treated as permanent and never exhausts retries.
     */
    data class Error(val message: String, val code: Int? = null) : Result<Nothing>()
}
