/*
 * Chapter record whose priority may be null and whose thumbnail stays nullable and can be
 * reassigned.
 */
package com.belvavik.android.common

data class ChapterData constructor(
     val chapterId: Int, val title: String, val summary: String, val priority: Int?, var thumbnail: String?
)
