package com.belvavik.android.course

import android.content.Intent
import android.os.Looper
import com.belvavik.android.course.PracticeSteps.ASHA
import com.belvavik.android.course.PracticeSteps.answer
import com.belvavik.android.course.PracticeSteps.exercises
import com.belvavik.android.course.PracticeSteps.extras
import com.belvavik.android.course.PracticeSteps.passOverAnotherTarget
import com.belvavik.android.course.PracticeSteps.shown
import com.belvavik.android.course.PracticeSteps.say
import com.belvavik.android.course.PracticeSteps.signIn
import com.belvavik.android.course.english.EnglishPracticeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.host.AppRunner
import stubs.server.ApiServer
import java.time.Duration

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
        // Help mode takes its exercises from the handed-over JSON in the order given, so the ids
        // below set the order they are shown.
        val practice = AppRunner.launch(EnglishPracticeActivity::class.java, Intent().putExtras(extras(
            "learn_by_practice_type" to "help",
            "com.belvavik.android_interaction_data" to exercises(*answers.map { it.first }.toIntArray()))))
        AppRunner.settle(1000)
        // Each answer waits until the app has moved past the exercise, so the next answer meets
        // the next exercise.
        for ((_, right) in answers) answer(practice, right)
        AppRunner.settle(500)
        val results = ApiServer.results(1)
        // The message names the exercise id, so a failure says which exercise's result was wrong.
        for ((id, right) in answers) assertEquals("en:$id", if (right) "CORRECT" else "INCORRECT", results["en:$id"])
        // The expected score is right answers over all answers; e.g. 201 and 204 right out of four
        // gives "2/4".
        val score = "${answers.count { it.second }}/${answers.size}"
        // The message lists every visible text, so a missing score shows what was on screen
        // instead.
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

    /** Carrying a picture, letter or word across another target on its way is no answer: only the drop counts. */
    @Test
    fun passingOverAnotherTargetOnTheWayIsNoAnswer() {
        signIn(ASHA)
        val practice = AppRunner.launch(EnglishPracticeActivity::class.java, Intent().putExtras(extras(
            "learn_by_practice_type" to "help", "com.belvavik.android_interaction_data" to exercises(206, 109, 106))))
        AppRunner.settle(1000)
        // Each exercise is crossed over a wrong target before its right drop, so all three still
        // count as right: "3/3".
        repeat(3) { passOverAnotherTarget(practice); answer(practice, true) }
        AppRunner.settle(500)
        assertEquals(mapOf("en:206" to "CORRECT", "en:109" to "CORRECT", "en:106" to "CORRECT"), ApiServer.results(1))
        assertTrue(AppRunner.visibleTexts(practice).contains("3/3"))
    }

    /** Said right before the first-time eight-second wait is over, the word starts no recording after it. */
    @Test
    fun anEarlyAnswerStartsNoLaterRecording() {
        signIn(ASHA)
        val practice = AppRunner.launch(EnglishPracticeActivity::class.java, Intent().putExtras(extras(
            "learn_by_practice_type" to "help", "com.belvavik.android_interaction_data" to exercises(111))))
        AppRunner.settle(1000)
        say(shown(practice)!!.view!!, "apple")
        // Kept so the check after the wait can tell whether a new recogniser appeared.
        val recogniser = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // Ten seconds runs past the eight-second wait, so any recording it would start has had
        // time to begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The same instance means no recogniser was created after the spoken answer.
        assertSame(recogniser, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        AppRunner.settle(500)
        assertEquals(mapOf("en:111" to "CORRECT"), ApiServer.results(1))
    }

    @Test
    fun speakWordAndSpeakImageThroughTheRecogniser() {
        signIn(ASHA)
        // This run answers 203 wrongly; the next run, on a fresh screen, answers it rightly.
        practise(207 to false, 203 to false)
        // The check here expects CORRECT for 203, so the recorded result follows the latest
        // answer.
        practise(111 to true, 203 to true)
    }
}
