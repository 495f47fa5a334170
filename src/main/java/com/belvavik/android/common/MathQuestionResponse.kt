/*
 * Serializable response: data, message and rtime start null and have private setters, and status
 * is a val.
 */
package com.belvavik.android.common

import java.io.Serializable

open class MathQuestionResponse: Serializable {

    var data: ChildMathquestion? = null
        private set

    var message: String? = null
        private set

    var rtime: Int? = null
        private set

    val status: String = ""

}
