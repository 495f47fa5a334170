package com.belvavik.android.common

import java.io.Serializable

/**
 * Serializable question body of a maths question: the prompt text and the objects shown with it;
 * both stay null until Gson fills them.
 */
open class QuestionObj : Serializable {

    var text: String? = null

    /**
     * Gson leaves this null when the JSON has no such field, so readers must check for null.
     */
    var objects: List<MathQuestionObject>? = null

}
