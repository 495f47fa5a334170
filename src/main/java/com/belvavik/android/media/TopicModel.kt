/*
 * Holds a topic's image and title alongside its EnglishTopics source.
 */
package com.belvavik.android.media

import com.belvavik.android.common.EnglishTopics

data class TopicModel(val image: String? = "", val title: String? = "",val homeData:EnglishTopics)
