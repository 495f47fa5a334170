/*
 * Holds the course list that Gson fills from the child_course JSON key.
 */
package com.belvavik.android.common

import com.google.gson.annotations.SerializedName

data class ChildCourse constructor(
    @SerializedName("child_course") val childCourse: List<CourseData>
)
