/*
 * Adds a sentence and a nullable blank-position array to ActivityResponse, Java-serializable.
 */
package com.belvavik.android.common

import java.io.Serializable

open class MakeSentence: ActivityResponse() , Serializable {
    var sentence: String = ""

    var blankPositions: IntArray? = null

}
