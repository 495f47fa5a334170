/*
 * Response envelope with nullable message, status and rtime wrapping one course's chapters.
 */
package com.belvavik.android.common

data class ChapterResponse(
    val message: String?,
    val status: Int?,
    val rtime: Int?,
    val data: CourseChapter
)
