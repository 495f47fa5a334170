/*
 * Wraps a status string and a list of CategoryData with an optional message.
 */
package com.belvavik.android.common

data class CategoriesResponse(
    val status: String,
    val data: List<CategoryData>,
    val message: String? = null
)
