package com.lorvirix.axon.model

import com.google.gson.Gson
import com.lorvirix.cortex.model.Fault
import retrofit2.Call
import java.io.IOException
import java.net.UnknownHostException

sealed class AxonResult<out T> {
    class Success<T>(val data: T) : AxonResult<T>()
    class Error(val fault: Fault?) : AxonResult<Nothing>()
}

/**
 * Runs the request: a server error becomes a Fault with the server's code, an unknown host the
 * Fault kUnknownHost.
 */
fun <T> Call<T>.toAxonResult(): AxonResult<T> = try {
    val response = execute()
    @Suppress("UNCHECKED_CAST")
    if (response.isSuccessful) AxonResult.Success(response.body() as T)
    else AxonResult.Error(
        runCatching { Gson().fromJson(response.errorBody()?.charStream(), Fault::class.java) }.getOrNull()
            ?: Fault("kHttp${response.code()}")
    )
} catch (e: UnknownHostException) {
    AxonResult.Error(Fault("kUnknownHost", message = e.message))
} catch (e: IOException) {
    AxonResult.Error(Fault("kIOError", message = e.message))
}
