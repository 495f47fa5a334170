/*
 * Describes one titled item with poster, age group, colour and learning objective, decoded by
 * Gson; each @SerializedName binds a JSON key whose spelling differs from the Kotlin property.
 */
package com.belvavik.android.common

import com.google.gson.annotations.SerializedName

data class HomeData(
        val id: Int,
        val name: String,
        @SerializedName("thumbnailPosterUrl") val thumbUrl: String,
        @SerializedName("age_group") val ageGroup: String,
        @SerializedName("title_bg_color") val titleBgColor: String,
        @SerializedName("learning_objective") val learningObjective: String,
        val description: String,
        @SerializedName("created_at") val createdAt: String,
        @SerializedName("updated_at") val updatedAt: String
) :
    ResourceData<HomeData> {
  /**
   * Returns the instance itself, so a HomeData serves as its own ResourceData value.
   */
  override fun get(): HomeData {
    return this
  }
}
