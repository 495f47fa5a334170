/*
 * Response holder in which message, status and rtime are nullable but data is required.
 */
package com.belvavik.android.common

data class MathCourseResponse(
        val message: String?,
        val status: Int?,
        val rtime: Int?,
        val data: ChildCourse
)
