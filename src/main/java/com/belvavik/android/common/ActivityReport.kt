/*
 * Parcelable, mutable record of one activity's attempt count, status, semantic type, description
 * and last attempt time.
 */
package com.belvavik.android.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ActivityReport (
    var activity_id:Int,
    var attempt_count:Int,
    var status:String,
    var semantic_type:String,
    var description:String,
    var last_attempted_at:Long): Parcelable {

}
