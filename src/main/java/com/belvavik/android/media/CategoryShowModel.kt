/*
 * Holds one titled row of shows together with its priority.
 */
package com.belvavik.android.media

data class CategoryShowModel(val title:String="", val shows: List<ShowModel>,val priority:Int)
