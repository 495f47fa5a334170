/*
 * Mutable holder that ForceUpdateChecker fills from the Firebase "appConfig" node; auto-play
 * fields default to 30 and 3.
 */
package com.belvavik.android.config

class AppConfig {
    var force_update_required:Boolean?=null
    var force_update_current_version:String?=null
    var force_update_store_url:String?=null
    var auto_play_duration:Long=30
    var auto_play_start_time:Long=3
    var auto_play_start:Boolean?=null
}
