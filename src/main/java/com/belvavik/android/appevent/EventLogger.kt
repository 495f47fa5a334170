/*
 * Fans out each app event to Firebase Analytics, Facebook and CleverTap. Each service's remote
 * config flag is read from App.remoteConfig on every call, so a changed flag applies to the next
 * event. The general logEvent turns the event map into a string Bundle for the first two services
 * and passes the typed map to CleverTap. The other methods reach a single service, or set the
 * CleverTap profile, location and push token.
 */
package com.belvavik.android.appevent

import android.content.Context
import android.location.Location
import android.os.Bundle
import com.belvavik.android.config.App
import com.clevertap.android.sdk.CleverTapAPI
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Sends app events to Firebase Analytics, Facebook and CleverTap, each only while its remote config
 * flag is on.
 */
class EventLogger(context: Context) {
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    private val facebookLogger = AppEventsLogger.newLogger(context)
    /**
     * The CleverTap instance can be null, so every use goes through a safe call and is then
     * skipped.
     */
    private val cleverTap = CleverTapAPI.getInstance(context)

    fun logEvent(eventName: String) {
        // An empty map still sends the event, with an empty Bundle.
        logEvent(eventName, HashMap<String, Any?>())
    }

    fun logEvent(eventName: String, eventMap: Map<String, Any?>) {
        val bundle = Bundle()
        // Every value is stored as its toString(), and a null value as a null string; for example,
        // the Int 5 becomes "5".
        eventMap.forEach { (key, value) -> bundle.putString(key, value?.toString()) }
        if (App.remoteConfig.firebaseEventFlag) {
            // Only Firebase gets spaces replaced, so "Trial Expired" is logged there as
            // "Trial_Expired" and unchanged elsewhere.
            firebaseAnalytics.logEvent(eventName.replace(' ', '_'), bundle)
        }
        if (App.remoteConfig.facebookEventFlag) {
            facebookLogger.logEvent(eventName, bundle)
        }
        if (App.remoteConfig.clevertapEventFlag) {
            // CleverTap gets the typed values rather than the Bundle strings, with null values
            // dropped.
            cleverTap?.pushEvent(eventName, eventMap.filterValues { it != null })
        }
    }

    fun logEventToFacebook(eventName: String) {
        if (App.remoteConfig.facebookEventFlag) {
            facebookLogger.logEvent(eventName)
        }
    }

    fun logEventToCleverTap(eventName: String) {
        if (App.remoteConfig.clevertapEventFlag) {
            cleverTap?.pushEvent(eventName)
        }
    }

    fun pushClevertapUserProfile(key: String, value: Any) {
        if (App.remoteConfig.clevertapEventFlag) {
            cleverTap?.pushProfile(mapOf(key to value))
        }
    }

    fun pushClevertapUserLocation(location: Location?) {
        if (App.remoteConfig.clevertapEventFlag && location != null) {
            cleverTap?.setLocation(location)
        }
    }

    fun pushFcmRegistrationId(registrationId: String, register: Boolean) {
        if (App.remoteConfig.clevertapEventFlag) {
            cleverTap?.pushFcmRegistrationId(registrationId, register)
        }
    }
}
