/*
 * Reads the "semanticType" of one exercise JSON object, creates the matching EndInteractionParent
 * fragment and parses the same JSON with Gson into that exercise's response type. It then hands
 * the response and the calling activity to the fragment through setData. Seven type names are
 * handled, and the two speak exercises reuse the ImageSelect shape. The caller gets back a
 * fragment ready to receive arguments and be committed.
 */
package com.belvavik.android.course.english

import android.app.Activity

import com.google.gson.Gson
import com.belvavik.android.common.ActivityResponse
import com.belvavik.android.common.DragImage
import com.belvavik.android.common.ImageSelect
import com.belvavik.android.common.MakeSentence
import com.belvavik.android.common.MakeWord
import com.belvavik.android.common.WordSelect
import com.belvavik.android.media.SetPlayerData

import org.json.JSONException
import org.json.JSONObject

/**
 * Maps the JSON "semanticType" to an end-of-video exercise fragment and its parsed data; used by
 * the video screen after an episode and by English practice for each exercise.
 */
class EndInteractionFactory {
    @Throws(JSONException::class)
    fun getActivity(jsonObject: JSONObject, context: Activity): EndInteractionParent {
        // Both stay null unless a listed type matches; the !! calls then throw
        // NullPointerException, so a missing or unlisted semanticType never returns a fragment.
        var activity: EndInteractionParent? = null
        var response: ActivityResponse? = null
        if (jsonObject.has("semanticType")) {
            val value = jsonObject.getString("semanticType")
            // The whole object is serialised back to a string and parsed again, so each response
            // class takes only the fields it declares.
            val gson = Gson()
            when (value) {
                "MAKE_SENTENCE" -> {
                    activity = MakeSentenceEndVideoActivity()
                    response = gson.fromJson(jsonObject.toString(), MakeSentence::class.java)
                }
                "MAKE_WORD" -> {
                    activity = MakeWordEndVideoActivity()
                    response = gson.fromJson(jsonObject.toString(), MakeWord::class.java)
                }
                "DRAG_IMAGE" -> {
                    activity = DragImageEndVideoActivity()
                    response = gson.fromJson(jsonObject.toString(), DragImage::class.java)
                }
                "WORD_SELECT" -> {
                    activity = WordSelectEndVideoActivity()
                    response = gson.fromJson(jsonObject.toString(), WordSelect::class.java)
                }
                "IMAGE_SELECT" -> {
                    activity = ImageSelectEndVideoActivity()
                    response = gson.fromJson(jsonObject.toString(), ImageSelect::class.java)
                }
                "SPEAK_WORD" -> {
                    activity = SpeakWordEndVideoActivity()
                    // SPEAK_WORD and SPEAK_IMAGE are parsed as ImageSelect, so their JSON is read
                    // through that class's fields.
                    response = gson.fromJson(jsonObject.toString(), ImageSelect::class.java)
                }
                "SPEAK_IMAGE" -> {
                    activity = SpeakImageEndVideoActivity()
                    response = gson.fromJson(jsonObject.toString(), ImageSelect::class.java)
                }
            }
            // setData receives the parsed response and the host activity together, before the
            // fragment is attached anywhere.
            activity!!.setData(SetPlayerData(response!!, context))
        }

        return activity!!
    }
}
