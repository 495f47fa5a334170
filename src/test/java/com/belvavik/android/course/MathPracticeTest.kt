/*
 * Drives MathPracticeActivity for a chapter, starting it with a chapter id and name as home's
 * maths tab does, against the local ApiServer. Right and wrong answers must be recorded under
 * "math:" keys, followed by the score screen or, after a chapter's last question, the end dialog.
 * One test puts a counting fragment, built from the shown question's data, in place of the shown
 * question and listens to its completion publisher. Another test drives the activity's lifecycle
 * itself and checks that its text-to-speech engine is shut down. An account whose subscription has
 * expired gets the subscribe dialog instead of questions, and nothing is posted.
 */
package com.belvavik.android.course

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.ActivityStatus
import com.belvavik.android.course.PracticeSteps.ASHA
import com.belvavik.android.course.PracticeSteps.RAVI
import com.belvavik.android.course.PracticeSteps.answer
import com.belvavik.android.course.PracticeSteps.extras
import com.belvavik.android.course.PracticeSteps.shown
import com.belvavik.android.course.PracticeSteps.signIn
import com.belvavik.android.course.maths.CountObjectEndVideoMathActivity
import com.belvavik.android.course.maths.MathPracticeActivity
import com.belvavik.android.course.maths.MathQuestionParent
import com.belvavik.android.subscription.SubscriptionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.host.AppRunner
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class MathPracticeTest {

    @Before
    fun startServer() = ApiServer.start(8089)

    @After
    fun stopServer() = ApiServer.stop()

    /** As home's maths tab starts it. */
    private fun openChapter(id: Int, title: String) = AppRunner.launch(MathPracticeActivity::class.java,
        Intent().putExtras(extras("com.belvavik.android_chapter_id" to id, "com.belvavik.android_chapter_name" to title)))
        .also { AppRunner.settle(1500) }

    @Test
    fun chapterRecordsRightAndWrongAnswersAndShowsTheScore() {
        signIn(ASHA)
        val maths = openChapter(1, "Counting to 5")
        assertTrue(AppRunner.visibleTexts(maths).contains("How many apples are there?"))
        answer(maths, true)
        assertTrue(AppRunner.visibleTexts(maths).contains("How many balls are there?"))
        answer(maths, false)
        AppRunner.settle(1000)

        // A right answer to 501 is recorded CORRECT and a wrong answer to 502 is recorded
        // INCORRECT; English results use "en:" keys instead.
        assertEquals(mapOf("math:501" to "CORRECT", "math:502" to "INCORRECT"), ApiServer.results(1))
        val texts = AppRunner.visibleTexts(maths)
        assertTrue(texts.toString(), texts.containsAll(listOf("1/2", "Correct answers: 1/2", "Practice more")))
        // The question answered wrongly remains, so practising more shows it again.
        maths.findViewById<View>(R.id.continuePractice).performClick()
        AppRunner.settle(1500)
        assertTrue(AppRunner.visibleTexts(maths).contains("How many balls are there?"))
    }

    @Test
    fun lastQuestionAnsweredEndsWithTheEndDialog() {
        signIn(ASHA)
        // One right answer ends chapter 3, so the end dialog follows at once rather than the score
        // screen; the 4500 ms wait gives it time to open.
        val maths = openChapter(3, "Adding")
        answer(maths, true)
        AppRunner.settle(4500)
        assertEquals(mapOf("math:505" to "CORRECT"), ApiServer.results(1))
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.closeDialog).isShown)
    }

    @Test
    fun countObjectQuestionIsAnsweredByTappingTheNumber() {
        signIn(ASHA)
        val maths = openChapter(1, "Counting to 5")
        // The cast fails the test if the chapter's first fragment is not a MathQuestionParent.
        val apples = shown(maths) as MathQuestionParent
        // The fragment is built by hand, given the apples question's data and a copy of its
        // arguments, so the tap can be checked without the activity choosing the fragment.
        val count = CountObjectEndVideoMathActivity().apply {
            setData(apples.mathQuestionData!!)
            arguments = Bundle(apples.arguments)
        }
        val done = mutableListOf<ActivityStatus>()
        // Subscribing before the commit makes sure no status emitted once the fragment is shown is
        // missed.
        count.endInteractioncompletePublisher.subscribe { done += it }
        // Replacing into R.id.frame puts the new fragment where PracticeSteps.shown looks.
        maths.fragmentManager.beginTransaction().replace(R.id.frame, count).commit()
        AppRunner.settle(500)
        // Only the choices already laid out are children of the RecyclerView; first throws
        // NoSuchElementException if none of them reads "3".
        val choices = count.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        (0 until choices.childCount).map { choices.getChildAt(it).findViewById<TextView>(R.id.textView) }
            .first { it.text.toString() == "3" }.performClick()
        // Tapping "3" must emit exactly one status, and its actions must be just CORRECT.
        assertEquals(listOf(listOf("CORRECT")), done.map { it.actions })
    }

    @Test
    fun leavingPracticeShutsItsSpeechDown() {
        signIn(ASHA)
        val chapter = Intent().putExtras(extras("com.belvavik.android_chapter_id" to 1, "com.belvavik.android_chapter_name" to "Counting to 5"))
        // Building through Robolectric returns a controller, so the test itself can run pause,
        // stop and destroy.
        val maths = Robolectric.buildActivity(MathPracticeActivity::class.java, chapter).setup()
        AppRunner.settle(1500)
        maths.pause().stop().destroy()
        // The shadow of the activity's TextToSpeech reports whether shutdown was called.
        assertTrue(shadowOf(maths.get().tts).isShutdown)
    }

    @Test
    fun expiredTrialShowsTheSubscribeDialogInsteadOfQuestions() {
        // signIn stores the account as active only when the subscription call succeeds and has not
        // expired; this test expects RAVI's trial to be over.
        signIn(RAVI)
        val maths = openChapter(1, "Counting to 5")
        // No question fragment is placed in the frame while the subscribe dialog is up.
        assertNull(shown(maths))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.subscribe).performClick()
        assertEquals(SubscriptionActivity::class.java.name, AppRunner.nextStartedActivity(1000)?.component?.className)
        assertTrue(maths.isFinishing)
        // The empty result shows that no answer was posted.
        assertTrue(ApiServer.results(2).isEmpty())
    }
}
