/*
 * Builds the question fragment for a JSON question by reading its questionType. For "objectSelect"
 * it creates ObjectSelectEndVideoMathActivity, parses the whole JSON into MathQuestion with Gson,
 * and passes it to the fragment through setData.
 */
package com.belvavik.android.course.maths

import android.app.Activity
import com.google.gson.Gson
import com.belvavik.android.common.MathQuestion
import org.json.JSONObject

class MathQuestionFactory {

    fun getActivity(jsonObject: JSONObject, context: Activity): MathQuestionParent {
        var fragment: MathQuestionParent? = null
        if (jsonObject.has("questionType")) {
            val questionType = jsonObject.getString("questionType")
            val gson = Gson()
            var mathObj: MathQuestion?  = null
            when (questionType) {
                "objectSelect" -> {
                    fragment = ObjectSelectEndVideoMathActivity()
                    mathObj  = gson.fromJson(
                        jsonObject.toString(),
                        com.belvavik.android.common.MathQuestion::class.java
                    )
                }
            }
            // Any other questionType leaves mathObj null, so this throws. JSON without
            // questionType skips the block and throws at the return.
            val setMathQuestionData = com.belvavik.android.media.SetMathQuestionData(mathObj!!, context)
            fragment!!.setData(setMathQuestionData)
        }
        return fragment!!
    }
}
