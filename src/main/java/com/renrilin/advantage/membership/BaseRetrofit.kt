package com.renrilin.advantage.membership

import com.renrilin.advantage.OutgoingAddress
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

abstract class BaseRetrofit(
    private val okHttp: OkHttpClient
) {

    fun getRetrofit(
        baseUrl: String,
        logLevel: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.BASIC

    ): Retrofit {

        // Each call makes its own Dispatcher, so the per-host limit is not shared between Retrofit
        // instances.
        val dispatcher = Dispatcher()
        // Only one request per host runs at a time, and later calls to that host wait in the
        // queue.
        dispatcher.maxRequestsPerHost = 1
        val client = okHttp.newBuilder()
            .dispatcher(dispatcher)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor().apply {
                level = logLevel
            })
            .addNetworkInterceptor(UserAgentInterceptor())
            .build()

        val retrofit: Retrofit =
            Retrofit.Builder()
                .client(client)
                // The outgoing address setting may put the host in the path, which must end in "/".
                .baseUrl(OutgoingAddress.url(baseUrl).let { if (it.endsWith("/")) it else "$it/" })
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()

        return retrofit
    }

    class UserAgentInterceptor : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val requestWithUserAgent = originalRequest.newBuilder()
                .header("User-Agent", "15.1476")
                .build()
            return chain.proceed(requestWithUserAgent)
        }
    }
}
