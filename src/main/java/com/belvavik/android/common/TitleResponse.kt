/*
 * Holds a status string, a list of HomeData entries and an optional message.
 */
package com.belvavik.android.common

data class TitleResponse(
    val status: String,
    val data: List<HomeData>,
    val message: String? = null
)
