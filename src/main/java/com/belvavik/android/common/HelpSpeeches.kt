/*
 * Groups speech text lists with a language tag and a base URL string; the lists start as null, so
 * readers must check them before use.
 */
package com.belvavik.android.common

import java.io.Serializable

open class HelpSpeeches : Serializable {
  var helpSpeeches: ArrayList<String>? = null
  var onWrongSpeeches: ArrayList<String>? = null
  var onCorrectSpeeches: ArrayList<String>? = null
  var lang: String = ""
  var baseSpeechUrl: String = ""
}
