/*
 * Holds one question as read from JSON. SerializedName maps the snake_case keys to these
 * properties, and Parcelize generates the Parcelable code so a question can be passed in a Bundle
 * or Intent.
 */
package com.belvavik.android.course.english

import android.os.Parcelable
import com.belvavik.android.common.Answer
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Question(val id:Int,
                    @SerializedName("episode_id")
                    val episodeId:Int,
                    @SerializedName("word_id")
                    val wordId:Int,
                    @SerializedName("question_text")
                    val question:String,
                    @SerializedName("question_audio_url")
                    val questionAudioUrl:String,
                    val answers:List<Answer>) : Parcelable
