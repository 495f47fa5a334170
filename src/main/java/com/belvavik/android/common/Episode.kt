/*
 * Holds an episode record read from JSON, where SerializedName ties each snake_case key to its
 * property and get() serves it as ResourceData.
 */
package com.belvavik.android.common

import com.google.gson.annotations.SerializedName

/**
 * Only name, displayName and assBackImage can be null. posterUrl reads thumbnail_url, and video
 * reads html5_video_url, which is kept apart from videoUrl.
 */
data class Episode(val id:Int, val name:String?=null,
                   @SerializedName("display_name")
                      val displayName:String?=null,
                   @SerializedName("title_id")
                       val title_id:Int,
                   @SerializedName("thumbnail_url")
                   val posterUrl:String,
                   @SerializedName("video_url")
                   val videoUrl:String,
                   @SerializedName("assesement_bg_url")
                   val assBackImage:String?=null,
                   @SerializedName("created_at")
                   val createdAt:String,
                   @SerializedName("updated_at")
                   val updatedAt:String,
                   @SerializedName("html5_video_url")
                       val video:String): ResourceData<Episode> {
    /**
     * Returns the receiver itself, so callers get this same instance.
     */
    override fun get(): Episode {
        return  this;
    }
}
