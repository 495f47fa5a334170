/*
 * Course record with name, title, summary and a flag for whether it is public.
 */
package com.belvavik.android.common

data class CourseData constructor(
    val courseId: Int,
    val name: String,
    val title:String,
    val summary:String,
    val isPublic: Boolean
)
