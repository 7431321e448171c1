package com.miletor.app.data

import com.miletor.app.data.remote.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the Retrofit [Api] on the saved server address and rebuilds it when the address changes.
 * Each request carries the user's token, or the paired device token, as a Bearer header.
 */
class ApiProvider(private val tokenStore: TokenStore) {
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = tokenStore.userToken?.takeIf { it.isNotBlank() }
                ?: tokenStore.deviceToken?.takeIf { it.isNotBlank() }
            val req = chain.request()
            chain.proceed(if (token == null) req else req.newBuilder().header("Authorization", "Bearer $token").build())
        }
        .build()

    private var builtFor: String? = null
    private var cached: Api? = null

    @Synchronized
    fun api(): Api {
        val base = resolveBaseUrl(tokenStore)
        cached?.takeIf { builtFor == base }?.let { return it }
        return build(base).also { cached = it; builtFor = base }
    }

    /** Account calls go to the same server with the same header. */
    fun userApi(): Api = api()

    /** Calls the health endpoint of [baseUrl]; success carries the server's version. */
    suspend fun probe(baseUrl: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching { unwrap(build(normalizeBaseUrl(baseUrl)).health()).version }
    }

    private fun build(base: String): Api = Retrofit.Builder()
        .baseUrl(base)
        .client(client)
        .addConverterFactory(JsonHolder.json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(Api::class.java)
}
