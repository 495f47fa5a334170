/*
 * Pairs a status string with Topics data, an optional message and an optional rtime.
 */
package com.belvavik.android.common

data class TopicResponse(
    val status: String,
    val data: Topics,
    val message: String? = null,
    val rtime: Int? = null
)
