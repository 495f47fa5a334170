/*
 * A serializable ActivityResponse carrying one nullable Word, null by default.
 */
package com.belvavik.android.common

import java.io.Serializable

open class WordSelect : ActivityResponse(), Serializable {
    var word: Word? = null

}
