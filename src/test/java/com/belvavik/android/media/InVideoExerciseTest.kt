package com.belvavik.android.media

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.belvavik.android.R
import com.belvavik.android.config.App
import com.belvavik.android.course.english.InVideoActivityParent
import com.belvavik.android.course.english.WordSelectInVideoActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder
import stubs.host.AppRunner
import stubs.server.ApiServer
import java.time.Duration

/**
 * Job 4 and each in-video exercise's answer rule: skipped (closed untouched) posts SKIPPED, a wrong
 * answer shakes (and posts INCORRECT), a right one posts CORRECT and the video plays on.
 */
@RunWith(RobolectricTestRunner::class)
class InVideoExerciseTest {
    /**
     * Set by each test before show(), which passes it to the exercise factory.
     */
    private lateinit var video: VideoActivity

    @Before
    fun startServer() {
        ApiServer.start(8089)
        // Music off, so the looping track does not flood the looper during long waits.
        VideoFlow.signIn(9000000001L)
        // The one-time finger demonstrations have been watched.
        App.lattuPreferenceManager.inVideoWordSelectInteractionNugge = true
        App.lattuPreferenceManager.inVideoMakeWordInteractionNugge = true
        App.lattuPreferenceManager.inVideoImageDragInteractionNugge = true
        App.lattuPreferenceManager.inVideoMakeSentenceInteractionNugge = true
    }

    @After
    fun stopServer() = ApiServer.stop()

    @Test
    fun wordSelect() {
        video = VideoFlow.play(VideoFlow.openEpisodes(), 0)
        val player = VideoFlow.player(video).player!!
        // Each test first records SKIPPED, so a later result shows as a change to that stored
        // status.
        skip("WORD_SELECT", 102)

        val wrong = show("WORD_SELECT") as WordSelectInVideoActivity
        // An open exercise holds playback.
        assertFalse(player.playWhenReady)
        val cat = wrong.mutableListOfTextViews.first { it.text.toString() == "cat" }
        cat.performClick()
        // A shake shows up as an animation on the tapped view.
        assertNotNull(cat.animation)
        wrong.closeVideoInteraction()
        assertPosted(102, "INCORRECT")

        val right = show("WORD_SELECT") as WordSelectInVideoActivity
        right.mutableListOfTextViews.first { it.text.toString() == "dog" }.performClick()
        // CORRECT is posted later than the other results, hence the 8000 ms wait.
        assertPosted(102, "CORRECT", 8000)
        // A right answer lets the video play on.
        assertTrue(player.playWhenReady)
    }

    /** A letter that is not in the word only shakes; the missing letter on its blank is right. */
    @Test
    fun makeWord() {
        video = VideoFlow.play(VideoFlow.openEpisodes(), 0)
        skip("MAKE_WORD", 101)

        val exercise = show("MAKE_WORD")
        // Child 1 of rl_drop is the blank the right answer fills.
        val blank = exercise.rl_drop.getChildAt(1)
        drag(exercise, option(exercise, "o"), blank)
        assertNotNull(blank.animation)
        exercise.closeVideoInteraction()
        AppRunner.settle(300)
        // Touched, so not skipped, and no letter of the word misplaced: nothing new is recorded.
        assertEquals("SKIPPED", ApiServer.results(1)["en:101"])

        val right = show("MAKE_WORD")
        drag(right, option(right, "a"), right.rl_drop.getChildAt(1))
        assertPosted(101, "CORRECT", 9000)
    }

    @Test
    fun dragImage() {
        video = VideoFlow.play(VideoFlow.openEpisodes(), 1)
        skip("DRAG_IMAGE", 105)

        val wrong = show("DRAG_IMAGE")
        // Cards are counted among CardView children only, so index 1 is the second drop slot.
        drag(wrong, cards(wrong.relative_layout_drag_parent)[0], cards(wrong.rl_drop)[1])
        assertNotNull(cards(wrong.rl_drop)[1].animation)
        wrong.closeVideoInteraction()
        assertPosted(105, "INCORRECT")

        val right = show("DRAG_IMAGE")
        // Each picture dropped on the slot with the same index is right; both must be placed
        // before CORRECT.
        drag(right, cards(right.relative_layout_drag_parent)[0], cards(right.rl_drop)[0])
        drag(right, cards(right.relative_layout_drag_parent)[1], cards(right.rl_drop)[1])
        assertPosted(105, "CORRECT", 9000)
    }

    /** "The dog has a ball.": blanks 1 and 4. */
    @Test
    fun makeSentence() {
        video = VideoFlow.play(VideoFlow.openEpisodes(), 1)
        skip("MAKE_SENTENCE", 106)

        val wrong = show("MAKE_SENTENCE")
        drag(wrong, option(wrong, "cat"), wrong.rl_drop.getChildAt(1))
        assertNotNull(wrong.rl_drop.getChildAt(1).animation)
        wrong.closeVideoInteraction()
        assertPosted(106, "INCORRECT")

        val right = show("MAKE_SENTENCE")
        drag(right, option(right, "dog"), right.rl_drop.getChildAt(1))
        drag(right, option(right, "ball"), right.rl_drop.getChildAt(4))
        assertPosted(106, "CORRECT", 9000)
    }

    /** A blank's word with a hyphen is right when its option is dropped on it. */
    @Test
    fun makeSentenceHyphen() {
        video = VideoFlow.play(VideoFlow.openEpisodes(), 1)
        // The edit runs on the exercise JSON before the factory builds the exercise from it.
        val exercise = show("MAKE_SENTENCE") {
            it.put("sentence", "The hot-dog has a ball.")
            it.getJSONObject("answer").getJSONArray("answers").getJSONObject(0).put("option", "hot-dog").put("optionText", "hot-dog")
        }
        drag(exercise, option(exercise, "hot-dog"), exercise.rl_drop.getChildAt(1))
        // No animation on the blank means the hyphenated option was taken as right.
        assertNull(exercise.rl_drop.getChildAt(1).animation)
        drag(exercise, option(exercise, "ball"), exercise.rl_drop.getChildAt(4))
        assertPosted(106, "CORRECT", 9000)
    }

    /** "ball" with both l's blank: the first-time demonstration fills both and ends. */
    @Test
    fun makeWordNudgeWithRepeatedLetter() {
        video = VideoFlow.play(VideoFlow.openEpisodes(), 0)
        // Demonstration on for this exercise only.
        App.lattuPreferenceManager.inVideoMakeWordInteractionNugge = false
        show("MAKE_WORD") {
            it.getJSONObject("word").put("word", "ball")
            // Blank positions 2 and 3 are both 'l', so one letter must fill two blanks.
            it.put("blankPositions", JSONArray(listOf(2, 3)))
            it.getJSONObject("answer").getJSONArray("answers").getJSONObject(1).put("option", "l")
            it.getJSONObject("answer").getJSONArray("answers").getJSONObject(0).put("option", "l")
        }
        // Returns when the demonstration stores its flag or after 30 s; the assertion below
        // decides.
        VideoFlow.waitFor(30000) { App.lattuPreferenceManager.inVideoMakeWordInteractionNugge }
        assertTrue(App.lattuPreferenceManager.inVideoMakeWordInteractionNugge)
    }

    /** The 15 s hint on the right option ends white, and stops once the exercise is closed. */
    @Test
    fun wordSelectHint() {
        video = VideoFlow.play(VideoFlow.openEpisodes(), 0)
        val exercise = show("WORD_SELECT") as WordSelectInVideoActivity
        val right = exercise.correcTextView!!
        // Advances the main looper's clock so the hint's 5 s timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        // Its fourth 5 s tick has shaken the option.
        assertEquals(4, exercise.tapCount)
        assertFalse(right.background is ColorDrawable)
        exercise.closeVideoInteraction()
        // Twenty more seconds would bring four more ticks if the timer were still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // Only the tick already due runs.
        assertEquals(5, exercise.tapCount)
    }

    /**
     * Shows the episode's exercise of this type the way the player's message does once playback
     * reaches its displayTime (playback itself does not advance under Robolectric).
     */
    private fun show(type: String, edit: (JSONObject) -> Unit = {}): InVideoActivityParent {
        // Takes the first stored exercise of this type.
        val json = VideoFlow.stored().midActivities.map { JSONObject(it) }.first { it.getString("semanticType") == type }.also(edit)
        val exercise = MidVideoActivityFactory().getActivity(json, video)
        // setUpActivity is private, so it is called by reflection, as the player's message would
        // call it.
        VideoPlayerFragment::class.java.getDeclaredMethod("setUpActivity", InVideoActivityParent::class.java)
            .apply { isAccessible = true }.invoke(VideoFlow.player(video), exercise)
        AppRunner.settle(600)
        return exercise
    }

    /** Closed untouched (the close button, the 45 s timer or leaving its time window). */
    private fun skip(type: String, id: Int) {
        show(type).closeVideoInteraction()
        assertPosted(id, "SKIPPED")
    }

    /** The status the server recorded last for this exercise of child 1, once it is [status] or the time is up. */
    private fun assertPosted(id: Int, status: String, within: Long = 2000) {
        // waitFor never fails by itself; the assertion reports the status last recorded under
        // "en:<id>".
        VideoFlow.waitFor(within) { ApiServer.results(1)["en:$id"] == status }
        assertEquals(status, ApiServer.results(1)["en:$id"])
    }

    /** The drag events Android delivers to the target while the option is dragged onto it and dropped. */
    private fun drag(exercise: InVideoActivityParent, option: View, target: View) {
        // Only the target's ENTERED and DROP are sent; the dragged option travels as the event's
        // local state.
        for (action in listOf(DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP)) {
            (exercise as View.OnDragListener).onDrag(target,
                DragEventBuilder.newBuilder().setAction(action).setLocalState(option).build())
        }
    }

    private fun option(exercise: InVideoActivityParent, text: String): TextView {
        val grid = exercise.findViewById<GridView>(R.id.rl_drag)
        // Only options the grid has laid out can be found.
        return (0 until grid.childCount).map { grid.getChildAt(it) as TextView }.first { it.text.toString() == text }
    }

    /**
     * Non-card children are left out, so indices count cards only.
     */
    private fun cards(parent: ViewGroup) = (0 until parent.childCount).map { parent.getChildAt(it) }.filterIsInstance<CardView>()
}
