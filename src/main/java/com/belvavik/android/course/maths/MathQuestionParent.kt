/*
 * Provides the shared base for math question fragments whose subclasses build the drag and drop
 * views. A host passes question data through setData; onActivityCreated reads episode and course
 * identifiers from the arguments; onViewCreated shows the prompt and wires the speaker button.
 * Each finished drop calls checkIfAllDropsAreDone, and the last one leads to closeActivity.
 * closeActivity packs interactionStatus into an ActivityStatus published on the end-interaction
 * subject, while skipQuestion publishes on skipQuestionPublisher. setData must run before the view
 * is created for the prompt to appear, and before closing or skipping, which dereference
 * mathQuestionData with !!.
 */
package com.belvavik.android.course.maths

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.belvavik.android.R
import com.belvavik.android.common.ActivityResponse
import com.belvavik.android.common.ActivityStatus
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.common.MakeSentence
import com.belvavik.android.common.MakeWord
import com.belvavik.android.config.App
import com.belvavik.android.config.LattuPreferenceManager
import com.belvavik.android.media.SetMathQuestionData
import com.belvavik.android.media.VideoActivity
import com.belvavik.android.utils.CommonUtils
import com.belvavik.android.utils.getScreenHeight
import com.belvavik.android.utils.getScreenWidth

import io.reactivex.subjects.PublishSubject

import java.util.Date

import kotterknife.bindView

abstract class MathQuestionParent : Fragment() {

  val rl_parent: ConstraintLayout by bindView(R.id.rl_parent)
  val rl_drop: ConstraintLayout by bindView(R.id.rl_drop)

  var screenWidth = 0
  var screenHeight = 0
  /**
   * attemptCount only decides whether CORRECT is added; doneWordCount is counted up toward
   * totalWordsCount in checkIfAllDropsAreDone.
   */
  var attemptCount = 0
  var totalWordsCount = 0
  var doneWordCount = 0
  var eventLogger: EventLogProvider? = null
  var mathQuestionData: SetMathQuestionData? = null
  val analyticsEventPublisher: PublishSubject<Pair<String, HashMap<String, Any>>> = PublishSubject
      .create()
  var episodeId: Int? = null
  var courseId: Int? = null
  var lattuPreferenceManager: LattuPreferenceManager? = null
  private var endInteractionCompleteSubject: PublishSubject<ActivityStatus> = PublishSubject
      .create()
  val endInteractioncompletePublisher: PublishSubject<ActivityStatus>
    get() = endInteractionCompleteSubject
  val skipQuestionPublisher: PublishSubject<ActivityStatus> = PublishSubject.create()
  private val speakSentencePublisher: PublishSubject<String> = PublishSubject.create()
  val speakHeader: ImageView by bindView(R.id.speakHeader)
  val questionPrompt: TextView by bindView(R.id.questionPrompt)
  var weightFloatArray: MutableList<Float> = ArrayList()
  /**
   * Status strings collected during the question; each published ActivityStatus gets a copy, and
   * onDestroy empties it.
   */
  val interactionStatus: MutableList<String> = ArrayList()
  val gratificationScreen: ConstraintLayout by bindView(R.id.gratificationScreen)
  var isSkipped = false
  var episodeName = ""
  var showName = ""
  var selectedLanguage = ""

  /**
   * eventLogger stays null unless the host context implements EventLogProvider.
   */
  override fun onAttach(context: Context) {
    super.onAttach(context)
    if (context is EventLogProvider) {
      eventLogger = context
    }
  }

  /**
   * Inside a VideoActivity the status is emitted after one second through a Handler; any other
   * host gets it at once.
   */
  fun interactionComplete(activityStatus: ActivityStatus) {
    if (activity is VideoActivity) {
      Handler().postDelayed({ endInteractionCompleteSubject.onNext(activityStatus) }, 1000)
    } else {
      endInteractionCompleteSubject.onNext(activityStatus)
    }
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    // The prompt is set only if setData already ran; a null questionObj throws here.
    if (mathQuestionData != null) {
      var questionObj = mathQuestionData!!.questionResponse.questionObj!!
      if (questionObj.text != null) {
        questionPrompt.text = questionObj.text
        speakHeader.setOnClickListener {
          // Keep the speaker disabled while the prompt is being read out
          speakHeader.isEnabled = false
          Handler().postDelayed({
            speakHeader.isEnabled = true
          }, 3000)
          // The question is looked up again at click time, so data replaced by a later setData
          // call is what gets spoken.
          var questionObj = mathQuestionData!!.questionResponse.questionObj!!
          getspeakSentenceRecordingPublisher().onNext(questionObj.text!!)
        }
      }
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // A missing key makes getInt return 0, and missing arguments throw on the !!.
    episodeId = arguments!!.getInt("com.belvavik.android_selected_episode")
    courseId = arguments!!.getInt("com.belvavik.android_course_id")
    episodeName = arguments!!.getString("com.belvavik.android_episode_name") ?: ""
    showName = arguments!!.getString("com.belvavik.android_show_name") ?: ""
    screenHeight = getScreenHeight(activity!!)
    screenWidth = getScreenWidth(activity!!)
  }

  abstract fun setDropView()

  abstract fun setDragView()

  /**
   * mathQuestionData is assigned first, so if reading the preference manager throws, the data is
   * kept and selectedLanguage keeps its previous value.
   */
  open fun setData(mathQuestionData: SetMathQuestionData) {
    try {
      this.mathQuestionData = mathQuestionData
      selectedLanguage = App.Companion.lattuPreferenceManager!!.selectedLanguage ?: ""
    } catch (ex: RuntimeException) {
    }
  }

  fun getspeakSentenceRecordingPublisher(): PublishSubject<String> = speakSentencePublisher

  /**
   * The base version only closes; subclasses may add their own animation first.
   */
  open fun correctAnswerAnimation(textView: TextView) {
    closeActivity()
  }

  open fun wrongAnswerAnimation(view: View) {

    // Returns early when the fragment is detached or its activity is destroyed, since the sound
    // and animation need a live activity.
    if (activity == null) return
    if (activity!!.isDestroyed) return
    CommonUtils.stopMusic2()
    CommonUtils.playMusic2(activity!!, R.raw.wrong_answer, false)
    val shake = AnimationUtils.loadAnimation(activity, R.anim.shake_anim)
    // With fillAfter off, the view returns to its starting place when the shake ends.
    shake.fillAfter = false
    view.startAnimation(shake)
    shake.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationRepeat(animation: Animation?) {

      }

      override fun onAnimationEnd(animation: Animation?) {
        view.isEnabled = true
      }

      override fun onAnimationStart(animation: Animation?) {

      }

    })
  }

  /**
   * Each call counts one finished drop. With totalWordsCount 3, the first two calls only play the
   * correct-answer sound and the third finishes the question.
   */
  open fun checkIfAllDropsAreDone(interactionData: ActivityResponse?) {
    if (activity == null) return
    if (activity!!.isDestroyed) return
    ++doneWordCount
    if (doneWordCount == totalWordsCount) {
      // "CORRECT" is recorded once the child has made an attempt, a first-try answer included.
      if (attemptCount > 0) {
        interactionStatus.add("CORRECT")
      }
      val isMakeSentence = interactionData is MakeSentence
      // A sentence is spoken after a delay, so closing waits until it has been read out
      if (isMakeSentence) {
        Handler().postDelayed({
          val sentence = (interactionData as MakeSentence)
              .sentence!!
          getspeakSentenceRecordingPublisher().onNext(sentence)
        }, 2000)
      } else if (interactionData is MakeWord) {
        // A MakeWord's word is spoken at once and the question closes at once; other response
        // types speak nothing and close at once.
        val word = interactionData.word!!
        getspeakSentenceRecordingPublisher().onNext(word.word!!)
      }
      // The close runs at 2500 ms, 500 ms after the sentence is requested at 2000 ms.
      if (isMakeSentence) {
        Handler().postDelayed({
          closeActivity()
        }, 2500)
      } else {
        closeActivity()
      }
    } else {
      CommonUtils.stopMusic2()
      CommonUtils.playMusic2(activity!!, R.raw.correct_answer, false)
    }
  }

  open fun skipQuestion() {
    val date = Date()
    // Milliseconds become whole seconds, so 12,345 ms gives 12.
    val questionTimestamp = date.time / 1000
    interactionStatus.add("INCORRECT")
    if (interactionStatus.size > 0) {
      val activityStatus =
        ActivityStatus(
            mathQuestionData!!.questionResponse.questionId!!,
            mathQuestionData!!.questionResponse.childQuestionId!!,
            questionTimestamp,
            interactionStatus.map { it }.toMutableList()
        )
      // A skip goes out only on skipQuestionPublisher, never on the end-interaction subject.
      skipQuestionPublisher.onNext(activityStatus)
    }
  }

  open fun closeActivity() {
    val date = Date()
    val questionTimestamp = date.time / 1000
    // Nothing is published when no status was recorded. A skipped question never publishes
    // completion here.
    if (interactionStatus.size > 0) {
      // map followed by toMutableList copies the list, so later changes to interactionStatus do
      // not reach the published status.
      val activityStatus =
        ActivityStatus(
            mathQuestionData!!.questionResponse.questionId!!,
            mathQuestionData!!.questionResponse.childQuestionId!!,
            questionTimestamp,
            interactionStatus.map { it }.toMutableList()
        )
      if (!isSkipped) {
        endInteractionCompleteSubject.onNext(activityStatus)
      }
    }
  }

  /**
   * Clearing here keeps statuses from one question out of a later one if the instance is reused.
   */
  override fun onDestroy() {
    super.onDestroy()
    interactionStatus.clear()
  }
}
