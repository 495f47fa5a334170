/*
 * Response envelope in which the report data, like every other field, may be null.
 */
package com.belvavik.android.common

data class ChildReportResponse(
    val message:String?,
    val status:Int?,
    val rtime:Int?,
    val data: ReportData?
)
