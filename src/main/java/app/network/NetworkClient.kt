/*
 * Builds Retrofit instances on one shared OkHttpClient, taking the base URL from the
 * clarii.api.url system property and falling back to a default. Each call creates a new Retrofit
 * instance and keeps the latest one in retrofit.
 */
package app.network

import com.quabeno.clarii.net.TokenInterceptor

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkClient {

    private var retrofit: Retrofit? = null

    /**
     * OkHttp runs application interceptors in the order they are added, so headers are added
     * before TokenInterceptor sees the request.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(HeaderInterceptor())
        .addInterceptor(TokenInterceptor())
        .build()

    /**
     * 每次调用都会新建 Retrofit 实例，并记录到 [retrofit]
     */
    fun createRetrofit(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("clarii.api.url", "https://api.service.example")!!)
            .client(okHttpClient)
            // 使用 gson 进行 json 序列化、反序列化
            .addConverterFactory(GsonConverterFactory.create())
            .build().apply {
                retrofit = this
            }
    }
}
