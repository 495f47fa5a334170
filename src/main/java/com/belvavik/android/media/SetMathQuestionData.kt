/*
 * Pairs a math question with the activity that will use it.
 */
package com.belvavik.android.media

import android.app.Activity
import com.belvavik.android.common.MathQuestion

data class SetMathQuestionData(
    val questionResponse: MathQuestion,
    val activity: Activity
)
