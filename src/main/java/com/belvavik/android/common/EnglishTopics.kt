/*
 * Describes a topic record whose snake_case JSON keys map to camelCase properties through Gson's
 * SerializedName annotations, with get() handing back the same instance as ResourceData.
 */
package com.belvavik.android.common

import com.google.gson.annotations.SerializedName

data class EnglishTopics(@SerializedName("topic_id") val topicId:Int,
                         @SerializedName("course_id") val courseId:Int,
                         val title:String,
                         val objective:String,
                         val type:String,
                         @SerializedName("thumbnail_url") val thumbnailUrl:String,
                         @SerializedName("activities_count")var activitiesCount:Int?=0):
    ResourceData<EnglishTopics> {

    /**
     * Returns this instance itself, not a copy, so later changes to activitiesCount are visible to
     * whoever called get().
     */
    override fun get(): EnglishTopics {
        return this
    }
}
