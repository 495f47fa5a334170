/*
 * Wraps a status string together with a list of Episode records.
 */
package com.belvavik.android.common

data class EpisodeData(val status:String, val data:List<Episode>)
