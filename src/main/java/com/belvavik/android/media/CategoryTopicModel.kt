/*
 * Groups a titled list of topics with a priority and a category image URL.
 */
package com.belvavik.android.media

data class CategoryTopicModel(val title: String = "", val topics: List<TopicModel>, val priority: Int, val categoryImgUrl: String)
