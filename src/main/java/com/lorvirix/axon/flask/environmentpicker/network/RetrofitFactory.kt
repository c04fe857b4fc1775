/*
 * Builds CortexService clients aimed at a per-environment host: cortexService hands the
 * environment name and optional key to makeRetrofitService, which assembles an OkHttp client and a
 * Gson-converting Retrofit instance. Each call builds a new client, with nothing cached.
 */
package com.lorvirix.axon.flask.environmentpicker.network

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitFactory {

    // Environment name is substituted for %s.
    const val BASE_URL = "https://%s.lorvirix.com/"

    /**
     * An empty clientKey, the default, means no key header is sent.
     */
    fun cortexService(baseUrl: String, clientKey: String = ""): CortexService =
        makeRetrofitService(baseUrl, clientKey).create(CortexService::class.java)

    private fun makeRetrofitService(baseUrl: String, clientKey: String): Retrofit {
        val clientBuilder = OkHttpClient.Builder()
        // At Level NONE this interceptor logs nothing.
        clientBuilder.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
        if (clientKey.isNotEmpty()) {
            // Sends the client key with every request.
            clientBuilder.addNetworkInterceptor(Interceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .addHeader("Lorvirix-Client-Key", clientKey)
                        .build()
                )
            })
        }

        return Retrofit.Builder()
            .baseUrl(String.format(BASE_URL, baseUrl))
            .addConverterFactory(GsonConverterFactory.create())
            .client(clientBuilder.build())
            .build()
    }
}
