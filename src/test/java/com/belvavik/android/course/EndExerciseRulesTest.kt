package com.belvavik.android.course

import android.content.Intent
import com.belvavik.android.course.PracticeSteps.ASHA
import com.belvavik.android.course.PracticeSteps.answer
import com.belvavik.android.course.PracticeSteps.exercises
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
import stubs.host.AppRunner
import stubs.server.ApiServer

/**
 * Each exercise type's answer rule, run through English practice's help mode: a right answer
 * completes (counts in the score) and a wrong one skips; both are posted to the server.
 */
@RunWith(RobolectricTestRunner::class)
class EndExerciseRulesTest {

    @Before
    fun startServer() = ApiServer.start(8089)

    @After
    fun stopServer() = ApiServer.stop()

    /** Answers the exercises in turn (true = right) and checks the score and what the server recorded. */
    private fun practise(vararg answers: Pair<Int, Boolean>) {
        val practice = AppRunner.launch(EnglishPracticeActivity::class.java, Intent().putExtras(extras(
            "learn_by_practice_type" to "help",
            "com.belvavik.android_interaction_data" to exercises(*answers.map { it.first }.toIntArray()))))
        AppRunner.settle(1000)
        for ((_, right) in answers) answer(practice, right)
        AppRunner.settle(500)
        val results = ApiServer.results(1)
        for ((id, right) in answers) assertEquals("en:$id", if (right) "CORRECT" else "INCORRECT", results["en:$id"])
        val score = "${answers.count { it.second }}/${answers.size}"
        assertTrue(AppRunner.visibleTexts(practice).toString(), AppRunner.visibleTexts(practice).contains(score))
    }

    @Test
    fun imageSelectAndWordSelect() {
        signIn(ASHA)
        practise(201 to true, 208 to false, 204 to true, 107 to false)
    }

    @Test
    fun dragImageMakeWordAndMakeSentence() {
        signIn(ASHA)
        practise(206 to true, 103 to false, 202 to true, 109 to false, 205 to true, 106 to false)
    }

    @Test
    fun speakWordAndSpeakImageThroughTheRecogniser() {
        signIn(ASHA)
        practise(207 to false, 203 to false)
        practise(111 to true, 203 to true)
    }
}
