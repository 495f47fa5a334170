/*
 * Drives EnglishPracticeActivity under Robolectric against a local ApiServer, which is started on
 * port 8089 before each test and stopped after it. The activity is started in one of two modes
 * through its extras: "practice" with a topic id and name, where it fetches the topic's exercises
 * itself, or "help" with the exercises handed over as a string. Each test answers through
 * PracticeSteps.answer, then checks the results the server recorded and the texts on screen. The
 * end is either the score screen with its practise-more button or the end dialog.
 */
package com.belvavik.android.course

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.belvavik.android.R
import com.belvavik.android.common.LearnbyPracticeActivitiesNew
import com.belvavik.android.common.LearnbyPracticeActivityStatus
import com.belvavik.android.common.PendingLearnbyPracticeActivities
import com.belvavik.android.config.App
import com.belvavik.android.course.PracticeSteps.ASHA
import com.belvavik.android.course.PracticeSteps.answer
import com.belvavik.android.course.PracticeSteps.extras
import com.belvavik.android.course.PracticeSteps.signIn
import com.belvavik.android.course.english.EnglishPracticeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.host.AppRunner
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class EnglishPracticeTest {

    @Before
    fun startServer() = ApiServer.start(8089)

    @After
    fun stopServer() = ApiServer.stop()

    /**
     * Settling 1500 ms after launch lets the first exercise appear before any assertion reads the
     * screen; both tests rely on this.
     */
    private fun start(extras: Bundle) =
        AppRunner.launch(EnglishPracticeActivity::class.java, Intent().putExtras(extras)).also { AppRunner.settle(1500) }

    /** Home's practice tab: the topic's exercises one after another, each result posted, then the score. */
    @Test
    fun practiceRunsTheTopicsExercisesAndEndsOnTheScore() {
        signIn(ASHA)
        // The extras helper stores Int values with putInt and everything else as a string, so the
        // topic id arrives as an Int and the name as a String.
        val practice = start(extras("learn_by_practice_type" to "practice",
            "com.belvavik.android_topic_id" to 21, "com.belvavik.android_topic_name" to "On the Farm"))
        assertTrue(AppRunner.visibleTexts(practice).contains("Find the word cow"))
        answer(practice, true)
        assertTrue(AppRunner.visibleTexts(practice).contains("Complete the sentence"))
        answer(practice, false)
        AppRunner.settle(1000)

        // The server keys each result as "en:" plus the exercise id: the right answer to 204 is
        // recorded CORRECT and the wrong answer to 205 is recorded INCORRECT.
        assertEquals(mapOf("en:204" to "CORRECT", "en:205" to "INCORRECT"), ApiServer.results(1))
        val texts = AppRunner.visibleTexts(practice)
        // Passing the texts as the message makes a failure print everything that was visible.
        assertTrue(texts.toString(), texts.containsAll(listOf("1/2", "Correct answers: 1/2", "Practice more")))
        // The sentence is still to be got right, so practising more fetches it again.
        practice.findViewById<View>(R.id.continuePractice).performClick()
        AppRunner.settle(1500)
        assertTrue(AppRunner.visibleTexts(practice).contains("Complete the sentence"))
    }

    /** The child report's help: the exercises it hands over, without a fetch, then the end dialog. */
    @Test
    fun helpPracticeRunsTheReportsHelpActivities() {
        signIn(ASHA)
        val repository = App.lattuApiRepository
        // Posts an INCORRECT status for exercise 201 before the report is read, with the current
        // time in epoch seconds (milliseconds divided by 1000); the later prompt and result show
        // that the report's help list then holds 201.
        repository.updateLearnByPracticeActivity("1", PendingLearnbyPracticeActivities(LearnbyPracticeActivitiesNew(1,
            listOf(LearnbyPracticeActivityStatus(201, 1201, System.currentTimeMillis() / 1000, "INCORRECT"))))).execute()
        // Each !! step fails the test with a NullPointerException if the body, its data or
        // category "1" is missing.
        val help = repository.getChildReportNew("1").execute().body()!!.data!!.categoriesReport["1"]!!.helpActivities
        val practice = start(extras("learn_by_practice_type" to "help", "com.belvavik.android_interaction_data" to help.toString()))
        assertTrue(AppRunner.visibleTexts(practice).contains("Tap the picture of the dog"))
        answer(practice, true)
        // The longer wait gives the end dialog time to open after the single exercise.
        AppRunner.settle(3500)

        assertEquals(mapOf("en:201" to "CORRECT"), ApiServer.results(1))
        assertTrue(AppRunner.visibleTexts(practice).contains("1/1"))
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.closeDialog).isShown)
    }
}
