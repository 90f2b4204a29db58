/*
 * Turns a Retrofit call into a suspending call that never throws for request outcomes. Instead it
 * returns one of three results: the body of a successful response, a Failure wrapping
 * HttpException for a non-success status or a non-I/O error, or NetworkError for I/O problems.
 */
package app.net

import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

sealed class Result2<out T> {
    /**
     * data may be null, because Retrofit gives a null body for successful responses that have
     * none.
     */
    data class Success<T>(val data: T?) : Result2<T>()
    data class Failure(val exception: Throwable) : Result2<Nothing>()
    data class NetworkError(val exception: IOException) : Result2<Nothing>()
}

suspend fun <T> Call<T>.awaitResult(): Result2<T> = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            continuation.resume(
                if (response.isSuccessful) Result2.Success(response.body())
                else Result2.Failure(HttpException(response))
            )
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // Splitting IOException out lets callers handle transport problems apart from server
            // or parsing errors.
            continuation.resume(if (t is IOException) Result2.NetworkError(t) else Result2.Failure(t))
        }
    })
}
