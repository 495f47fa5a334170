/*
 * Builds an in-video exercise from a JSON description. The semanticType field picks one of four
 * InVideoActivityParent types and the Gson class that the whole JSON is parsed into. The parsed
 * data is then wrapped in SetPlayerData and handed to the exercise. The org.json reads can throw
 * JSONException, and a missing or unrecognized semanticType ends in a NullPointerException from
 * the !! checks rather than a null result.
 */
package com.belvavik.android.media

import android.app.Activity

import com.google.gson.Gson
import com.belvavik.android.common.ActivityResponse
import com.belvavik.android.common.DragImage
import com.belvavik.android.common.MakeSentence
import com.belvavik.android.common.MakeWord
import com.belvavik.android.common.WordSelect
import com.belvavik.android.course.english.DragImageInVideoActivity
import com.belvavik.android.course.english.InVideoActivityParent
import com.belvavik.android.course.english.MakeSentenceInVideoActivity
import com.belvavik.android.course.english.MakeWordInVideoActivity
import com.belvavik.android.course.english.WordSelectInVideoActivity

import org.json.JSONException
import org.json.JSONObject

class MidVideoActivityFactory {
    @Throws(JSONException::class)
    fun getActivity(jsonObject: JSONObject, context: Activity): InVideoActivityParent {
        var activity: InVideoActivityParent? = null
        var response: ActivityResponse? = null
        if (jsonObject.has("semanticType")) {
            val semanticType = jsonObject.getString("semanticType")
            val gson = Gson()
            // For example, {"semanticType":"MAKE_WORD", ...} yields a MakeWordInVideoActivity
            // given that JSON parsed as MakeWord.
            when (semanticType) {
                "MAKE_SENTENCE" -> {
                    activity = MakeSentenceInVideoActivity(context)
                    // Gson reparses the JSON's string form, so the target class's fields must
                    // match the JSON keys to be filled.
                    response = gson.fromJson(jsonObject.toString(), MakeSentence::class.java)
                }
                "MAKE_WORD" -> {
                    activity = MakeWordInVideoActivity(context)
                    response = gson.fromJson(jsonObject.toString(), MakeWord::class.java)
                }
                "DRAG_IMAGE" -> {
                    activity = DragImageInVideoActivity(context)
                    response = gson.fromJson(jsonObject.toString(), DragImage::class.java)
                }
                "WORD_SELECT" -> {
                    activity = WordSelectInVideoActivity(context)
                    response = gson.fromJson(jsonObject.toString(), WordSelect::class.java)
                }
            }
            // setData runs before the exercise is returned, so callers get an exercise already
            // loaded with its data.
            activity!!.setData(SetPlayerData(response!!, context))
        }

        return activity!!
    }
}
