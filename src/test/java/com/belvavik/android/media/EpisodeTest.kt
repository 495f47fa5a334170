/*
 * Checks EpisodeActivity, which lists a show's episodes, against the local ApiServer and the
 * Firebase database, with VideoFlow helpers for signing in and opening the list. On Wi-Fi, set up
 * through shadowed network capabilities, the first row gains a PlayerView preview once the remote
 * config's autoPlayStartTime has passed. That preview is held back while the activity is stopped
 * and arrives after it resumes. A tap made while the list is being laid out again starts nothing.
 * Once the trial is over, the database's unlockVideoCountInTrial decides which rows open
 * VideoActivity for result and which show the trial dialog. VideoActivity's result code 5000
 * brings that dialog back.
 */
package com.belvavik.android.media

import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Button
import android.widget.TextView
import com.belvavik.android.R
import com.belvavik.android.config.App
import com.belvavik.android.subscription.SubscriptionActivity
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.host.AppRunner
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class EpisodeTest {
    @Before
    fun startServer() = ApiServer.start(8089)

    @After
    fun stopServer() = ApiServer.stop()

    /** Job 1: the show's episodes are listed and, on Wi-Fi, the first one previews after autoPlayStartTime. */
    @Test
    fun showOpensEpisodeListThatPreviewsOnWifi() {
        VideoFlow.signIn(9000000001L)
        // Marking the active network as Wi-Fi is what allows the preview to start; both preview
        // tests repeat these four lines.
        val manager = App.getAppContext().getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)

        val episodes = VideoFlow.openEpisodes()
        // Comparing whole lists means any other visible text, or a different order, fails the
        // test.
        assertEquals(listOf("Pet Friends", "Cat and Dog", "The Lost Ball"), AppRunner.visibleTexts(episodes))
        val first = VideoFlow.rows(episodes).findViewHolderForAdapterPosition(0) as PlayerViewHolder
        // Waiting 500 ms past autoPlayStartTime gives the preview time to attach to the first row.
        AppRunner.settle(App.remoteConfig.autoPlayStartTime + 500)
        val preview = first.mediaContainer.getChildAt(0) as PlayerView
        // The preview must play episode 100's stream from the local server.
        assertEquals("http://127.0.0.1:8089/media/ep100.m3u8",
            preview.player!!.currentMediaItem!!.playbackProperties!!.uri.toString())
    }

    /** A tap while the list lays out again opens nothing; the preview waits while the list is not shown. */
    @Test
    fun staleTapOpensNothingAndPreviewWaitsWhileHidden() {
        VideoFlow.signIn(9000000001L)
        // The account is marked active so that a tap on a row would open the video rather than the
        // trial dialog, which makes the absence of a started activity meaningful.
        App.lattuPreferenceManager.setActiveAccount(true)
        val manager = App.getAppContext().getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        // Fetches the language "en" titles for the current child and picks show 10; first throws
        // if the show is missing.
        val show = App.lattuApiRepository.fetchTitles("en", App.lattuPreferenceManager.currentChildId, 1)
            .execute().body()!!.data.first { it.id == 10 }
        // The activity is built with a controller so the test can later stop and resume it.
        val controller = Robolectric.buildActivity(EpisodeActivity::class.java,
            Intent().putExtra("com.belvavik.android_selected_episode", show)).setup()
        val rows = VideoFlow.rows(controller.get())
        // The rows exist only after the episode fetch, so the test waits up to 3000 ms for at
        // least one child.
        VideoFlow.waitFor(3000) { rows.childCount > 0 }

        // notifyDataSetChanged marks every row stale until the next layout, so the click that
        // follows lands on a row that is not yet laid out again.
        rows.adapter!!.notifyDataSetChanged()
        rows.getChildAt(0).performClick()
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)

        // While the activity is paused and stopped, the full autoPlayStartTime wait must pass
        // without a PlayerView being attached.
        controller.pause().stop()
        AppRunner.settle(App.remoteConfig.autoPlayStartTime + 500)
        val first = rows.findViewHolderForAdapterPosition(0) as PlayerViewHolder
        assertFalse(first.mediaContainer.getChildAt(0) is PlayerView)
        // Resuming restarts the wait, and only after it does the preview appear in the same row.
        controller.start().resume()
        AppRunner.settle(App.remoteConfig.autoPlayStartTime + 500)
        assertTrue(first.mediaContainer.getChildAt(0) is PlayerView)
    }

    /**
     * Job 2: with the trial over, episodes past unlockVideoCountInTrial show the trial dialog
     * (counted in the database, with its voice-over; subscribe opens SubscriptionActivity), a
     * free one opens VideoActivity for result, and the video screen's 5000 brings the dialog back.
     */
    @Test
    fun trialGateLocksEpisodesPastTheFreeOnes() {
        // This account is signed in with its trial already over.
        VideoFlow.signIn(9000000002L)
        val config = FirebaseDatabase.getInstance().getReference("config")
        // With one unlocked video, row 0 must open and row 1 must show the trial dialog.
        config.child("unlockVideoCountInTrial").setValue(1L)
        config.child("trialExpiredVoiceOver").setValue("http://127.0.0.1:8089/media/trial_expired.mp3")
        val episodes = VideoFlow.openEpisodes()
        // The count is read before the tap so that the database can be checked for exactly one
        // more prompt.
        val shownBefore = App.remoteConfig.trialExpiredPromptCount

        VideoFlow.rows(episodes).getChildAt(1).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(shownBefore + 1, promptCount())
        // The voice-over is played through a service; the 1500 ms settle lets it start before its
        // song_link extra is read.
        AppRunner.settle(1500)
        assertEquals("http://127.0.0.1:8089/media/trial_expired.mp3",
            shadowOf(App.getAppContext() as android.app.Application).nextStartedService.getStringExtra("song_link"))
        // Subscribe must close the dialog and start SubscriptionActivity for result from the
        // episode list.
        dialog.findViewById<Button>(R.id.subscribe).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(episodes).nextStartedActivityForResult.intent.component!!.className)

        VideoFlow.rows(episodes).getChildAt(0).performClick()
        val started = shadowOf(episodes).nextStartedActivityForResult
        assertEquals(VideoActivity::class.java.name, started.intent.component!!.className)
        // The free row starts VideoActivity with request code 1000, and the same intent is reused
        // below to carry the result back.
        assertEquals(1000, started.requestCode)

        // The video screen itself turns a locked episode away with 5000.
        val locked = Intent(started.intent).putExtra("com.belvavik.android_selected_episode",
            (VideoFlow.rows(episodes).findViewHolderForAdapterPosition(1) as PlayerViewHolder).resourceData)
        val video = AppRunner.launch(VideoActivity::class.java, locked)
        // VideoActivity refuses the locked episode at once, finishing with result code 5000.
        assertTrue(video.isFinishing)
        assertEquals(5000, shadowOf(video).resultCode)
        // Handing 5000 back to the list must open a new trial dialog instance, not the first one
        // again.
        shadowOf(episodes).receiveResult(started.intent, 5000, null)
        val again: Dialog = ShadowDialog.getLatestDialog()
        assertNotSame(dialog, again)
        assertTrue(again.isShowing)
        // Skip now only closes the dialog; nothing is started for result.
        again.findViewById<TextView>(R.id.skip_now).performClick()
        assertFalse(again.isShowing)
        assertNull(shadowOf(episodes).nextStartedActivityForResult)
    }

    /**
     * Reads the prompt count kept in the database for this mobile number.
     */
    private fun promptCount(): Long? {
        var count: Long? = null
        FirebaseDatabase.getInstance().getReference("playstoreReview").child("9000000002").child("trialExpiredPromptCount")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                // The snapshot's value is taken as a Long; a missing value leaves the count null.
                override fun onDataChange(snapshot: DataSnapshot) { count = snapshot.getValue() as Long? }
                override fun onCancelled(error: DatabaseError) = Unit
            })
        // The single-value listener is called back asynchronously; the 100 ms settle lets it run,
        // and if it has not run by then the result stays null.
        AppRunner.settle(100)
        return count
    }
}
