/*
 * Course id, read by Gson from the course_id key, with that course's chapters.
 */
package com.belvavik.android.common

import com.google.gson.annotations.SerializedName

data class CourseChapter constructor(
    @SerializedName("course_id") val courseId: Int,
    val chapters: List<ChapterData>
)
