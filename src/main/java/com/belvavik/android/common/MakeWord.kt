/*
 * Adds a nullable Word and a nullable blank-position array to ActivityResponse, Java-serializable.
 */
package com.belvavik.android.common

import java.io.Serializable

open class MakeWord: ActivityResponse() , Serializable {

    var word: Word? = null

    var blankPositions: IntArray? = null

}
