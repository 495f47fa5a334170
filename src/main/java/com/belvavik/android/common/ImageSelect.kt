/*
 * Adds an optional Word, null until assigned, to the fields inherited from ActivityResponse.
 */
package com.belvavik.android.common

import java.io.Serializable

open class ImageSelect : ActivityResponse(), Serializable {
  var word: Word? = null
}
