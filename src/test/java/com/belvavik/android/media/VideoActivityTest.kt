package com.belvavik.android.media

import android.view.View
import com.belvavik.android.R
import com.belvavik.android.config.App
import com.belvavik.android.course.english.DragImageEndVideoActivity
import com.belvavik.android.course.english.WordSelectEndVideoActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerControlView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.host.AppRunner
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {
    @Before
    fun startServer() = ApiServer.start(8089)

    @After
    fun stopServer() = ApiServer.stop()

    /**
     * Job 3: the episode's exercises are fetched and stored, the player is prepared with the HLS
     * URL and plays, the in-video exercises are scheduled and marked at their displayTime, and
     * closing (backButtonFlag on) brings the end exercises.
     */
    @Test
    fun episodePlaysWithItsExercisesScheduled() {
        VideoFlow.signIn(9000000001L)
        val video = VideoFlow.play(VideoFlow.openEpisodes(), 0)
        // Exercises 101 and 102 play during the video, 103 and 104 after it.
        assertEquals(listOf(101, 102), VideoFlow.ids(VideoFlow.stored().midActivities))
        assertEquals(listOf(103, 104), VideoFlow.ids(VideoFlow.stored().endActivities))
        val fragment = VideoFlow.player(video)
        val player = fragment.player!!
        // The player gets the stub server's URL with its query left as served.
        assertEquals("http://127.0.0.1:8089/media/ep100.m3u8?rays=bcdef&rates=0-1024",
            player.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertTrue(player.playWhenReady)

        // Scheduled 5 s after the player is shown, one player message per exercise.
        VideoFlow.waitFor(7000) { App.lattuPreferenceManager.midVideoCount == 2 }
        assertEquals(2, App.lattuPreferenceManager.midVideoCount)
        val controller = fragment.view.findViewById<PlayerControlView>(R.id.exo_controller)
        // The markers sit in a private field of the control view, so it is read by reflection.
        val markers = PlayerControlView::class.java.getDeclaredField("extraAdGroupTimesMs")
            .apply { isAccessible = true }.get(controller) as LongArray
        // Markers are set at each exercise's displayTime: 20 s and 60 s.
        assertArrayEquals(longArrayOf(20000, 60000), markers)

        // Close with backButtonFlag on brings the end exercises instead of leaving.
        fragment.view.findViewById<View>(R.id.exo_close).performClick()
        VideoFlow.waitFor(2000) { video.fragmentManager.findFragmentById(R.id.frame) is DragImageEndVideoActivity }
        assertTrue(video.fragmentManager.findFragmentById(R.id.frame) is DragImageEndVideoActivity)
    }

    /** A pause that ends without a stop (a dialog over the screen) releases the player that resume replaces. */
    @Test
    fun resumeAfterPauseReleasesThePreviousPlayer() {
        VideoFlow.signIn(9000000001L)
        val episodes = VideoFlow.openEpisodes()
        VideoFlow.rows(episodes).getChildAt(0).performClick()
        // Built from the started intent, so the test can drive the lifecycle itself.
        val controller = Robolectric.buildActivity(VideoActivity::class.java, AppRunner.nextStartedActivity(2000)!!).setup()
        VideoFlow.waitFor(3000) { (controller.get().fragmentManager.findFragmentById(R.id.frame) as? VideoPlayerFragment)?.player != null }
        val previous = VideoFlow.player(controller.get()).player!!
        // Pause then resume without stop, as when a dialog covers the screen.
        controller.pause().resume()
        assertNotSame(previous, VideoFlow.player(controller.get()).player)
        // A released player reports STATE_IDLE.
        assertEquals(Player.STATE_IDLE, previous.playbackState)
    }

    /** Job 5: at the end of the video the end exercise is shown, its result posted, and the list is back. */
    @Test
    fun videoEndShowsEndExercisePostsResultAndReturns() {
        VideoFlow.signIn(9000000001L)
        val video = VideoFlow.play(VideoFlow.openEpisodes(), 1)
        // What ExoPlayer reports when playback reaches the end.
        VideoFlow.player(video).onPlayerStateChanged(true, Player.STATE_ENDED)
        VideoFlow.waitFor(2000) { video.fragmentManager.findFragmentById(R.id.frame) is WordSelectEndVideoActivity }
        val end = video.fragmentManager.findFragmentById(R.id.frame) as WordSelectEndVideoActivity
        end.mutableListOfTextViews.first { it.text.toString() == "ball" }.performClick()
        // Exercise 107 is the end exercise of the second episode.
        VideoFlow.waitFor(4000) { ApiServer.results(1)["en:107"] != null }
        assertEquals("CORRECT", ApiServer.results(1)["en:107"])
        // Once the result is posted, the video screen finishes and the episode list shows again.
        assertTrue(video.isFinishing)
    }
}
