/*
 * Builds one shared Retrofit instance when the object is first used, on an OkHttp client whose
 * interceptor stamps app, version, user id and region headers on every request. createService
 * returns API proxies that all share that client and these converters. JsonDateTypeAdapter is also
 * reused by FBMessagingService for push payloads.
 */
package com.calrodex.partizan.services

import com.calrodex.partizan.BuildConfig
import com.calrodex.partizan.helpers.Utils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object ServiceGenerator {
    // The system property partizan.api.url points the app at another server of this API.
    private val BASE_URL = System.getProperty("partizan.api.url") ?: "https://news-api.example"

    /**
     * Connecting gives up after 5 seconds and reading a response after 10 seconds.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .addHeader(AppNetworkService.HEADER_APP, "com.example.newsapp")
                .addHeader(AppNetworkService.HEADER_APP_VERSION, "${BuildConfig.VERSION_CODE}")
                .addHeader(AppNetworkService.HEADER_USER_ID, Utils.getUserId())
                .addHeader(AppNetworkService.HEADER_REGION, "rs")
                .build()
            chain.proceed(request)
        }
        .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
        .build()

    private val builder = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(httpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(
            GsonBuilder().registerTypeAdapter(Date::class.java, JsonDateTypeAdapter()).create()))

    private val retrofit: Retrofit = builder.build()

    fun <S> createService(serviceClass: Class<S>): S {
        return retrofit.create(serviceClass)
    }

    /**
     * Writes dates as UTC text with milliseconds and a literal Z, and reads them from a JSON
     * number taken as epoch milliseconds.
     */
    class JsonDateTypeAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
        private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.FRANCE)

        init {
            // Fixing UTC keeps the formatted time independent of the device's time zone.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        }

        /**
         * One SimpleDateFormat is shared by every call, and it is not thread-safe, so both methods
         * lock the adapter.
         */
        @Synchronized
        override fun serialize(date: Date, type: Type, jsonSerializationContext: JsonSerializationContext): JsonElement {
            return JsonPrimitive(dateFormat.format(date))
        }

        @Synchronized
        override fun deserialize(jsonElement: JsonElement, type: Type, jsonDeserializationContext: JsonDeserializationContext): Date {
            try {
                // For example, 0 becomes 1970-01-01T00:00:00.000Z. A value that is not numeric is
                // recorded to Crashlytics and rethrown as a JsonParseException.
                return Date(jsonElement.asLong)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
                throw JsonParseException(e)
            }
        }
    }
}
