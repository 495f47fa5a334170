/*
 * Drives the quiz screens under Robolectric against the stub API server on port 8089, signed in as
 * a test account whose child the screens call Asha. Before each test, signIn also stores the quiz
 * fetched from the server, which is where QuizActivity, even when launched directly, gets its
 * questions. Time moves two ways: idle advances the main looper's clock in simulated seconds,
 * while AppRunner.settle runs it for real milliseconds so that server replies can arrive. The
 * first test walks from the countdown through three questions and the result to home; the others
 * cover an early second tap, a result screen left early, and putting the quiz off.
 */
package com.belvavik.android.user

import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.config.App
import com.belvavik.android.media.HomeNewActivity
import com.belvavik.android.media.QuizActivity
import com.belvavik.android.media.QuizCountDown
import com.belvavik.android.media.QuizResult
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
import stubs.host.AppRunner
import stubs.host.StartWalk
import stubs.server.ApiServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuizTest {

    @Before
    fun signIn() {
        ApiServer.start(8089)
        StartWalk.signIn(9000000001L)
        // Stored as CreateChildProfileActivity stores it after the first child is made.
        App.lattuPreferenceManager.setQuizQuestions(App.lattuApiRepository.fetchQuiz(1).execute().body()!!)
    }

    @After
    fun stopServer() = ApiServer.stop()

    /**
     * Moves the main looper's clock forward and runs whatever falls due; no real time passes,
     * unlike AppRunner.settle.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Taps the option row whose text equals text exactly, searching only rows the RecyclerView has
     * laid out; first throws if none match. The short settle lets the rows bind first, and seconds
     * is how long the app may then react; 0 leaves the next question not yet shown.
     */
    private fun tapOption(quiz: QuizActivity, text: String, seconds: Long = 1) {
        AppRunner.settle(100)
        val options = quiz.findViewById<RecyclerView>(R.id.rv_questions_options)
        val row = (0 until options.childCount).map { options.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_quiz_option).text.toString() == text }
        row.findViewById<android.view.View>(R.id.parent).performClick()
        idle(seconds)
    }

    @Test
    fun quizRunsFromCountDownToResultAndHome() {
        val countDown = AppRunner.launch(QuizCountDown::class.java, Intent())
        assertTrue(AppRunner.visibleTexts(countDown).contains("Let's see what Asha knows! Help Asha answer a few questions."))
        countDown.findViewById<ImageView>(R.id.iv_play).performClick()
        // Tapping play starts nothing at once; the quiz has opened by the time six simulated
        // seconds pass.
        assertNull(AppRunner.nextStartedActivity(0))
        idle(6)
        val quizIntent = AppRunner.nextStartedActivity(0)!!
        assertEquals(QuizActivity::class.java.name, quizIntent.component!!.className)

        val quiz = AppRunner.follow(quizIntent) as QuizActivity
        val title = quiz.findViewById<TextView>(R.id.tv_question_title)
        assertEquals("Which one is the cat?", title.text.toString())
        assertEquals("3", quiz.findViewById<TextView>(R.id.tv_total_question_count).text.toString())
        tapOption(quiz, "cat")
        assertEquals("Which one is the apple?", title.text.toString())
        // mango is the wrong answer to the apple question, so with cat and ball right the result
        // reads 2 of 3.
        tapOption(quiz, "mango")
        assertEquals("Which one is the ball?", title.text.toString())
        tapOption(quiz, "ball")

        val resultIntent = AppRunner.nextStartedActivity(0)!!
        assertEquals(QuizResult::class.java.name, resultIntent.component!!.className)
        val result = AppRunner.follow(resultIntent)
        assertEquals("Asha answered 2 of 3 questions right",
            result.findViewById<TextView>(R.id.tv_question_correct_title).text.toString())
        idle(6)
        // Six more seconds on the result screen start HomeNewActivity and finish the result.
        assertEquals(HomeNewActivity::class.java.name, AppRunner.nextStartedActivity(0)?.component?.className)
        assertTrue(result.isFinishing)
    }

    @Test
    fun secondTapBeforeTheNextQuestionIsNotScoredAndResultLeftEarlyOpensNoHome() {
        val quiz = AppRunner.launch(QuizActivity::class.java, Intent())
        // With no idle after cat, dog is tapped before the apple question appears; the checks
        // below show it neither answers apple nor moves the quiz on.
        tapOption(quiz, "cat", 0)
        tapOption(quiz, "dog")
        assertEquals("Which one is the apple?", quiz.findViewById<TextView>(R.id.tv_question_title).text.toString())
        assertEquals("2", quiz.findViewById<TextView>(R.id.tv_current_question_count).text.toString())
        quiz.findViewById<android.view.View>(R.id.btn_next).performClick()
        assertEquals("2", quiz.findViewById<TextView>(R.id.tv_current_question_count).text.toString())

        // A result screen torn down at once must open no home screen, even after seven simulated
        // seconds, more than the six the first test waits.
        Robolectric.buildActivity(QuizResult::class.java, Intent()).setup().pause().stop().destroy()
        idle(7)
        assertNull(AppRunner.nextStartedActivity(0))
    }

    @Test
    fun quizCanBeLeftForLater() {
        val countDown = AppRunner.launch(QuizCountDown::class.java, Intent())
        // Putting the quiz off goes straight to home without asking anything.
        countDown.findViewById<TextView>(R.id.tv_do_it_later).performClick()
        assertEquals(HomeNewActivity::class.java.name, AppRunner.nextStartedActivity(0)?.component?.className)
        assertTrue(countDown.isFinishing)
    }
}
