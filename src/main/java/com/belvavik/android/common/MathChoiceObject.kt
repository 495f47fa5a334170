/*
 * Serializable choice record whose nullable id and correctness flag default to 0 and false.
 */
package com.belvavik.android.common

import java.io.Serializable

open class MathChoiceObject: Serializable {

    var choiceId: Int? = 0

    var choice: String = ""

    var choiceType: String = ""

    var isCorrect: Boolean? = false

}
