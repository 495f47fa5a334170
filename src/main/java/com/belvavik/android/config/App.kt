/*
 * Application subclass whose onCreate builds the process-wide services and parks them in companion
 * fields for the screens to read. These are the preference manager, an OkHttp client, a Retrofit
 * instance turned into the API repository plus error and payment body converters, the Firebase
 * database nodes, remote config and the event logger. The lateinit fields throw if they are read
 * before onCreate has run. The preference manager is created before the client because the
 * client's interceptor reads the token from it on each request.
 */
package com.belvavik.android.config

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.belvavik.android.R
import com.belvavik.android.appevent.EventLogger
import com.belvavik.android.appevent.EventsLoggerFactory
import com.belvavik.android.appevent.RemoteConfig
import com.belvavik.android.common.ApiRepository
import com.belvavik.android.common.ErrorBody
import com.belvavik.android.common.LattuService
import com.belvavik.android.common.SubscriptionResponse
import com.belvavik.android.common.VerizonData
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Builds what the screens share: preferences, the API client (which sends the stored auth token and
 * answers on the main thread), remote config with its database nodes, and the event logger.
 */
class App : Application() {

    var verizonData: VerizonData? = null

    override fun onCreate() {
        super.onCreate()
        // This must come first, because EventsLoggerFactory.getLogger at the end builds the logger
        // from getAppContext, which reads this field.
        instance = this
        lattuPreferenceManager = LattuPreferenceManager(this)

        client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = lattuPreferenceManager.authToken
                // The token is read per request, so a login or logout takes effect on the next
                // call without rebuilding the client. With no token the request goes out
                // unchanged; otherwise it carries "Authorization: Token <token>".
                val request = if (token.isNullOrEmpty()) chain.request()
                else chain.request().newBuilder().header("Authorization", "Token $token").build()
                chain.proceed(request)
            }
            .build()
        // Converter factories are tried in order, so ScalarsConverterFactory takes String
        // responses raw and Gson handles the other types.
        val retrofit = Retrofit.Builder()
            .baseUrl(getString(R.string.api_base_url))
            .client(client!!)
            // Callbacks on the main thread, as Retrofit does by itself only on a Dalvik VM
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        lattuApiRepository = ApiRepository(retrofit.create(LattuService::class.java))
        // These converters read error or payment bodies out of a ResponseBody by hand, using this
        // Retrofit's Gson setup; arrayOfNulls(0) passes no annotations.
        errorConverter = retrofit.responseBodyConverter(ErrorBody::class.java, arrayOfNulls(0))
        paymentResponseConverter = retrofit.responseBodyConverter(SubscriptionResponse::class.java, arrayOfNulls(0))

        // Firebase is initialised before the database and remote config instances are requested
        // from it.
        FirebaseApp.initializeApp(this)
        val database = FirebaseDatabase.getInstance()
        configNode = database.getReference("config")
        voiceOverNode = database.getReference("voiceOver")
        apiNode = database.getReference("api")
        playstoreReviewNode = database.getReference("playstoreReview")
        remoteConfig = RemoteConfig(FirebaseRemoteConfig.getInstance())
        eventLogger = EventsLoggerFactory.getLogger()
    }

    companion object {
        private lateinit var instance: App
        lateinit var lattuPreferenceManager: LattuPreferenceManager
        lateinit var lattuApiRepository: ApiRepository
        lateinit var remoteConfig: RemoteConfig
        lateinit var configNode: DatabaseReference
        lateinit var voiceOverNode: DatabaseReference
        lateinit var apiNode: DatabaseReference
        lateinit var playstoreReviewNode: DatabaseReference
        /**
         * These fields are nullable rather than lateinit, so a read before onCreate yields null
         * instead of throwing.
         */
        var errorConverter: Converter<ResponseBody, ErrorBody>? = null
        var paymentResponseConverter: Converter<ResponseBody, SubscriptionResponse>? = null
        var eventLogger: EventLogger? = null
        @JvmField
        var client: OkHttpClient? = null

        fun getClient(): OkHttpClient? = client

        fun getAppContext(): Context = instance

        fun isWifiOn(): Boolean {
            val manager = instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A null capability set, as with no active network, gives false.
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }
    }
}
