/*
 * Serializable record whose nullable group and repeat default to false and 0.
 */
package com.belvavik.android.common

import java.io.Serializable

open class MathQuestionObject: Serializable {

    var group: Boolean? = false

    var obj: String = ""

    var layout: String = ""

    var repeat: Int? = 0

}
