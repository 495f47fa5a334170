package com.belvavik.android.media

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.FinalActivities
import com.belvavik.android.config.App
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import stubs.host.AppRunner
import stubs.host.StartWalk

/** Steps the episode and video tests share: the screens as home and the episode list start them. */
internal object VideoFlow {
    /**
     * Signs in with background music off (the sidebar's switch): Robolectric's MediaPlayer
     * re-schedules a looping track twice per loop, which floods the looper in longer tests.
     */
    fun signIn(mobile: Long) {
        StartWalk.signIn(mobile)
        // Set after sign-in, before any screen starts and reads it.
        App.lattuPreferenceManager.musicStatus = false
    }

    /** EpisodeActivity with the show extra as HomeNewActivity puts it (the show from the titles call). */
    fun openEpisodes(titleId: Int = 10, categoryId: Int = 1): EpisodeActivity {
        // Fetched through the app's repository, so the extra is the same HomeData type home sends.
        val show = App.lattuApiRepository.fetchTitles("en", App.lattuPreferenceManager.currentChildId, categoryId)
            .execute().body()!!.data.first { it.id == titleId }
        val episodes = AppRunner.launch(EpisodeActivity::class.java,
            Intent().putExtra("com.belvavik.android_selected_episode", show))
        // Returns after 3 s even with no rows; the next getChildAt then gives null.
        waitFor(3000) { rows(episodes).childCount > 0 }
        return episodes
    }

    fun rows(episodes: EpisodeActivity): RecyclerView = episodes.findViewById(R.id.gridViewRV)

    /** Taps the episode row and follows the VideoActivity it starts, until the player is shown. */
    fun play(episodes: EpisodeActivity, position: Int): VideoActivity {
        // The position must be a laid-out row, or getChildAt returns null.
        rows(episodes).getChildAt(position).performClick()
        val intent = AppRunner.nextStartedActivity(2000)!!
        assertEquals(VideoActivity::class.java.name, intent.component!!.className)
        val video = AppRunner.follow(intent) as VideoActivity
        // A non-null player means the player fragment is in the frame and set up.
        waitFor(3000) { (video.fragmentManager.findFragmentById(R.id.frame) as? VideoPlayerFragment)?.player != null }
        return video
    }

    /**
     * Throws once the frame holds an exercise rather than the player.
     */
    fun player(video: VideoActivity) = video.fragmentManager.findFragmentById(R.id.frame) as VideoPlayerFragment

    /** The episode's exercises as VideoActivity stored them for the player. */
    fun stored(): FinalActivities = Gson().fromJson(App.lattuPreferenceManager.activitiesList, FinalActivities::class.java)

    /** Runs the app (timers, replies) until the condition holds or the time is up. */
    fun waitFor(millis: Long, done: () -> Boolean) {
        // Wall-clock deadline: each round runs 100 ms of app time, and the loop returns quietly at
        // the deadline.
        val end = System.currentTimeMillis() + millis
        // The condition is checked first, so a condition already true costs no time.
        while (!done() && System.currentTimeMillis() < end) AppRunner.settle(100)
    }

    /**
     * Each stored exercise is a JSON string; one without activityId throws.
     */
    fun ids(list: List<String>) = list.map { JSONObject(it).getInt("activityId") }
}
