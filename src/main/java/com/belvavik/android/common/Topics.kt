/*
 * Maps the JSON key english_topics onto englishTopics during Gson deserialization.
 */
package com.belvavik.android.common

import com.google.gson.annotations.SerializedName

data class Topics (
    @SerializedName("english_topics")val englishTopics: List<EnglishTopics>,
)
