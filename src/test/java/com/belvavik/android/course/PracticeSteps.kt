package com.belvavik.android.course

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.ClipData
import android.content.ClipDescription
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import com.belvavik.android.R
import com.belvavik.android.common.AnswerOptions
import com.belvavik.android.common.ImageSelect
import com.belvavik.android.common.MakeSentence
import com.belvavik.android.common.MakeWord
import com.belvavik.android.common.WordSelect
import com.belvavik.android.common.MathChoiceObject
import com.belvavik.android.config.App
import com.belvavik.android.course.english.DragImageEndVideoActivity
import com.belvavik.android.course.english.EndInteractionParent
import com.belvavik.android.course.english.ImageSelectEndVideoActivity
import com.belvavik.android.course.english.MakeSentenceEndVideoActivity
import com.belvavik.android.course.english.MakeWordEndVideoActivity
import com.belvavik.android.course.english.SpeakImageEndVideoActivity
import com.belvavik.android.course.english.SpeakWordEndVideoActivity
import com.belvavik.android.course.english.WordSelectEndVideoActivity
import com.belvavik.android.course.maths.ObjectSelectEndVideoMathActivity
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.host.AppRunner
import stubs.host.StartWalk

/** The child's side of the practice screens: sign in as home leaves it, and answer what is shown. */
object PracticeSteps {
    /**
     * These values are mobile numbers for signIn. In these tests ASHA's trial is active and RAVI's
     * has expired.
     */
    const val ASHA = 9000000001L
    const val RAVI = 9000000002L

    /** StartWalk's sign-in plus what home stores on start: the trial state and the child's maths course. */
    fun signIn(mobile: Long) {
        StartWalk.signIn(mobile)
        val repository = App.lattuApiRepository
        val preferences = App.lattuPreferenceManager
        val subscription = repository.getSubscription().execute()
        // The account counts as active only when the request succeeded and the trial has not
        // expired; a failed request leaves it inactive.
        preferences.setActiveAccount(subscription.isSuccessful && !subscription.body()!!.data.hasExpired)
        val child = preferences.currentChildId.toString()
        repository.addChildCourse(child).execute()
        // The first child course is taken; an empty list throws here.
        preferences.setMathCourseId(repository.getMathCourse(child).execute().body()!!.data!!.childCourse!![0].courseId.toString())
        // The phone lets the app use the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    fun extras(vararg pairs: Pair<String, Any>): Bundle = Bundle().apply {
        // Ints stay Ints; anything else goes in as its string form, e.g. a JSON array becomes its
        // text.
        for ((key, value) in pairs) if (value is Int) putInt(key, value) else putString(key, value.toString())
    }

    /** The server's exercises with these ids, as the app fetches them for topics' practice and for episodes. */
    fun exercises(vararg ids: Int): String {
        val repository = App.lattuApiRepository
        val child = App.lattuPreferenceManager.currentChildId.toString()
        // The search covers topics 20 to 22 plus four episode and show pairs, both mid and end
        // activities of each.
        val lists = (20..22).map { topic ->
            JSONObject(repository.fetchLearnByPracticeActivity(child, "$topic").execute().body()!!).getJSONObject("data").getJSONArray("childActivities")
        } + listOf(100 to 10, 101 to 10, 102 to 11, 103 to 12).flatMap { (episode, show) ->
            JSONObject(repository.fetchActivity(child, episode, show).execute().body()!!).getJSONObject("data")
                .let { listOf(it.getJSONArray("midActivities"), it.getJSONArray("endActivities")) }
        }
        val all = lists.flatMap { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        // The result follows the order of ids, not the server's order. An id found nowhere makes
        // first() throw, and a repeated id repeats the same object.
        return JSONArray(ids.map { id -> all.first { it.getInt("activityId") == id } }).toString()
    }

    fun shown(activity: Activity): Fragment? = activity.fragmentManager.findFragmentById(R.id.frame)

    /** Answers the exercise on screen the way a child does, rightly or wrongly, and waits for the app to move on. */
    fun answer(activity: Activity, right: Boolean) {
        val fragment = shown(activity)
        // Both !! fail at once when no fragment, or no view, is on screen.
        val view = fragment!!.view!!
        when (fragment) {
            is ObjectSelectEndVideoMathActivity -> pick(view, right) { (it as MathChoiceObject).isCorrect == true }
            is EndInteractionParent -> {
                val data = fragment.setPlayerData!!.activityReponse
                val word = when (data) {
                    is ImageSelect -> data.word; is WordSelect -> data.word; is MakeWord -> data.word; else -> null
                }?.word
                when (fragment) {
                    is ImageSelectEndVideoActivity -> pick(view, right) { (it as AnswerOptions).optionText.equals(word, true) }
                    is WordSelectEndVideoActivity -> pick(view, right) { (it as AnswerOptions).option.equals(word, true) }
                    is MakeWordEndVideoActivity -> fillBlanks(view, word!!.map(Char::toString), (data as MakeWord).blankPositions!!, right, false)
                    is MakeSentenceEndVideoActivity -> (data as MakeSentence).let {
                        // Dots are trimmed so a last word like "cow." matches its tile "cow".
                        fillBlanks(view, it.sentence.split(" ").map { w -> w.trim('.') }, it.blankPositions!!, right, true)
                    }
                    is DragImageEndVideoActivity -> dragImages(view, right)
                    is SpeakWordEndVideoActivity, is SpeakImageEndVideoActivity -> say(view, if (right) word!! else "zebra")
                    else -> throw AssertionError("no steps for $fragment")
                }
            }
            else -> throw AssertionError("nothing to answer on ${AppRunner.describe(activity)}")
        }
        // The app shows the next exercise, or its score screen, once the result is handled.
        val end = System.currentTimeMillis() + 8000
        // Identity check: the loop waits for another fragment in the frame. It stops silently
        // after eight seconds, leaving the caller's checks to fail.
        while (shown(activity) === fragment && System.currentTimeMillis() < end) AppRunner.settle(100)
    }

    /** Taps the first grid cell whose option is (or is not) the answer. */
    private fun pick(view: View, right: Boolean, isAnswer: (Any) -> Boolean) {
        val grid = view.findViewById<GridView>(R.id.recyclerView)
        // Child indices are offset by firstVisiblePosition to reach adapter positions. first()
        // throws if no visible cell matches.
        val cell = (0 until grid.childCount).first { isAnswer(grid.adapter.getItem(grid.firstVisiblePosition + it)) == right }
        val cellView = grid.getChildAt(cell)
        (if (cellView is ViewGroup && cellView !is androidx.cardview.widget.CardView) cellView.getChildAt(0) else cellView).performClick()
    }

    /**
     * Drags each right word or letter into its blank. Wrong: a sentence's first blank gets another
     * word; a word's first letter goes into its second blank.
     */
    private fun fillBlanks(view: View, words: List<String>, blanks: IntArray, right: Boolean, sentence: Boolean) {
        val tiles = view.findViewById<GridView>(R.id.rl_drag).let { grid -> (0 until grid.childCount).map { grid.getChildAt(it) as TextView } }
        val boxes = view.findViewById<ViewGroup>(R.id.rl_drop).let { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }
        // Wrong sentence: the first tile that is not the first blank's word goes into that blank.
        if (!right && sentence) return drag(tiles.first { !it.text.toString().equals(words[blanks[0]], true) }, boxes[blanks[0]])
        // Wrong word: the right letter goes into the second blank, so the word needs at least two
        // blanks.
        if (!right) return drag(tiles.first { it.text.toString() == words[blanks[0]] }, boxes[blanks[1]])
        // Matching ignores case. With a repeated letter the same first-matching tile is dragged
        // each time.
        for (position in blanks) drag(tiles.first { it.text.toString().equals(words[position], true) }, boxes[position])
    }

    /** Pictures and word cards are both added in the answers' order: right drags each onto its own card. */
    private fun dragImages(view: View, right: Boolean) {
        val pictures = view.findViewById<ViewGroup>(R.id.rl_drag_parent).let { p -> (0 until p.childCount).map { p.getChildAt(it) } }
        val cards = view.findViewById<ViewGroup>(R.id.rl_drop).let { p -> (0 until p.childCount).map { p.getChildAt(it) } }
        // Wrong: the first picture lands on the second card, so at least two cards are needed.
        if (!right) return drag(pictures[0], cards[1])
        pictures.forEachIndexed { i, picture -> drag(picture, cards[i]) }
    }

    /** A drag as the system delivers it to the drop target, carrying the dragged view as local state. */
    fun drag(from: View, to: View) {
        // The clip carries the view's tag as text; a view without a tag sends "null".
        val clip = ClipData(from.tag.toString(), arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), ClipData.Item(from.tag.toString()))
        // All four events go to the target alone; only the DROP among them places the tile.
        for (action in intArrayOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED)) {
            to.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(from)
                .setClipDescription(clip.description).setClipData(clip).build())
        }
        AppRunner.settle(300)
    }

    /**
     * Carries a right picture, letter or word across the target of another answer (entering and
     * leaving it) without dropping it there.
     */
    fun passOverAnotherTarget(activity: Activity) {
        val fragment = shown(activity) as EndInteractionParent
        val view = fragment.view!!
        val drop = view.findViewById<ViewGroup>(R.id.rl_drop)
        val tile = { text: String -> view.findViewById<GridView>(R.id.rl_drag).let { grid ->
            (0 until grid.childCount).map { grid.getChildAt(it) as TextView }.first { it.text.toString().equals(text, true) } } }
        // MakeWord and MakeSentence carry the first blank's tile over the second blank. Any other
        // exercise carries the first picture over the second card.
        val (from, over) = when (val data = fragment.setPlayerData!!.activityReponse) {
            is MakeWord -> tile(data.word!!.word!![data.blankPositions!![0]].toString()) to drop.getChildAt(data.blankPositions!![1])
            is MakeSentence -> tile(data.sentence.split(" ")[data.blankPositions!![0]].trim('.')) to drop.getChildAt(data.blankPositions!![1])
            else -> view.findViewById<ViewGroup>(R.id.rl_drag_parent).getChildAt(0) to drop.getChildAt(1)
        }
        val clip = ClipData(from.tag.toString(), arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), ClipData.Item(from.tag.toString()))
        // EXITED comes where a drop would be, so the target sees the tile arrive and leave.
        for (action in intArrayOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DRAG_EXITED)) {
            over.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(from)
                .setClipDescription(clip.description).setClipData(clip).build())
        }
        AppRunner.settle(300)
    }

    /** Taps the microphone and lets the host's recogniser hear the given text. */
    fun say(view: View, text: String) {
        view.findViewById<View>(R.id.staticAudioButton).performClick()
        AppRunner.settle(200)
        // The recogniser read is the latest one after the microphone tap.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // One candidate result: the given text is all the recogniser heard.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
    }
}
