package com.belvavik.android.common

import android.location.Location

import java.util.HashMap

interface EventLogProvider {

    fun logEvent(eventName:String)
    fun logEventToFacebook(eventName:String)
    /**
     * Map values take any type, keyed by property name.
     */
    fun logEvents(eventName:String, cleverTapEventMap:HashMap<String, Any>)
    fun logEventToClevertap(eventName: String)
    fun logEventToClevertap(eventName: String, cleverTapEventMap:HashMap<String, Any>)
    /**
     * register is passed with the registration id; its meaning rests with the implementation.
     */
    fun pushFcmRegistrationId(registrationId:String, register:Boolean)
    /**
     * Location may be null when no fix is available.
     */
    fun pushUserLocation(location:Location?)
    fun pushUserProfile(key:String, value:Any)

}
