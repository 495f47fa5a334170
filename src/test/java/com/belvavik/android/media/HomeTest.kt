/*
 * Drives the home screen under Robolectric against a stub API server that is started before and
 * stopped after every test. Each test signs in before the activity is created, launches
 * HomeNewActivity directly or through SplashActivity, and advances the app with AppRunner.settle
 * so server replies and timers land. It then taps views and checks the next started Intent, the
 * stored preferences or the rendered rows. The top-level helpers openHome, frames and homeRows are
 * also used by SideBarTest in the same package.
 */
package com.belvavik.android.media

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.HomeData
import com.belvavik.android.config.App
import com.belvavik.android.config.SplashActivity
import com.belvavik.android.course.english.EnglishPracticeActivity
import com.belvavik.android.course.maths.MathPracticeActivity
import com.belvavik.android.user.ChildModel
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.host.AppRunner
import stubs.host.StartWalk
import stubs.server.ApiServer

/** Signs in, marks the home tutorial as seen unless asked, and opens home the way SplashActivity does (no extras). */
internal fun openHome(mobile: Long = 9000000001L, tutorialSeen: Boolean = true): HomeNewActivity {
    // Runs before the preference write and the launch, so the activity is created for a user who
    // is already signed in.
    StartWalk.signIn(mobile)
    // With tutorialSeen = false the flag is left as sign-in set it, which
    // firstVisitTutorialsGateHeaderTapsAndRunOnceEach needs so that the prompts appear.
    if (tutorialSeen) App.lattuPreferenceManager.showCaseStatus = false
    // launch returns the created activity instance, so callers can read its views directly.
    val home = AppRunner.launch(HomeNewActivity::class.java, Intent())
    // 1500 ms lets the home data requests get their replies and the rows bind before callers
    // inspect them.
    AppRunner.settle(1500)
    return home
}

/** Runs the main looper while the screen draws its frames, as a phone does (the drawer slides on draw). */
internal fun frames(activity: android.app.Activity, millis: Long) {
    // The small bitmap is only a throwaway drawing target; drawing the decor view into it is what
    // runs the per-frame work.
    val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888))
    // Works in 50 ms slices, so 600 ms gives 12 settle-and-draw rounds; integer division drops any
    // remainder, so 620 ms also gives 12.
    repeat((millis / 50).toInt()) { AppRunner.settle(50); activity.window.decorView.draw(canvas) }
}

/** The category rows of the home list: row title to its item views. */
internal fun homeRows(home: HomeNewActivity): Map<String, List<View>> {
    // Only the rows the RecyclerView has laid out are children, so rows off screen are absent from
    // the map.
    val rows = home.findViewById<RecyclerView>(R.id.rv_parent)
    // associate keeps insertion order, which the tests compare as a list; a repeated title would
    // keep only the last row's items under that key.
    return (0 until rows.childCount).map { rows.getChildAt(it) }.associate { row ->
        val items = row.findViewById<RecyclerView>(R.id.rv_child)
        row.findViewById<TextView>(R.id.textView).text.toString() to
            (0 until items.childCount).map { items.getChildAt(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Port 8089 is the stub server's port for every test here; it must be up before any sign-in or
     * launch.
     */
    @Before
    fun startServer() {
        ApiServer.start(8089)
        // Every MediaPlayer source reports a 1000 ms duration and no preparation delay, so the
        // shadow player can prepare and play the background music.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /**
     * Runs even when a test fails, so the next test can start the server on the same port again.
     */
    @After
    fun stopServer() = ApiServer.stop()

    @Test
    fun launcherOpensHomeWithShowRowsAndShowTapStartsEpisode() {
        StartWalk.signIn(9000000001L)
        App.lattuPreferenceManager.showCaseStatus = false
        // Same setup as openHome, except that home is reached through the splash to check that the
        // splash routes there.
        AppRunner.launch(SplashActivity::class.java, Intent())
        // Waits up to 8000 ms for the splash to start its next screen; the !! fails the test if
        // none is started.
        val next = AppRunner.nextStartedActivity(8000)!!
        assertEquals(HomeNewActivity::class.java.name, next.component!!.className)
        // follow creates the activity from the captured Intent, so home receives exactly what the
        // splash sent.
        val home = AppRunner.follow(next) as HomeNewActivity
        AppRunner.settle(1500)
        val rows = homeRows(home)
        assertEquals(listOf("Animals", "Food"), rows.keys.toList())
        assertEquals(2, rows.getValue("Animals").size)
        // One tap both starts EpisodeActivity with the show as a Serializable extra and speaks the
        // show's name through home's tts, which the shadow records as lastSpokenText.
        rows.getValue("Animals")[0].performClick()
        val episode = AppRunner.nextStartedActivity(2000)!!
        assertEquals(EpisodeActivity::class.java.name, episode.component!!.className)
        val show = episode.getSerializableExtra("com.belvavik.android_selected_episode") as HomeData
        assertEquals("Pet Friends", show.name)
        assertEquals("Pet Friends", shadowOf(home.tts).lastSpokenText)
    }

    @Test
    fun practiceTabListsTopicsAndTapStartsEnglishPractice() {
        val home = openHome()
        // The practice tab refills rv_parent with topic rows under the same category titles; 1000
        // ms lets the topic request reply.
        home.findViewById<View>(R.id.learnByPractice).performClick()
        AppRunner.settle(1000)
        val rows = homeRows(home)
        assertEquals(listOf(2, 1), listOf(rows.getValue("Animals").size, rows.getValue("Food").size))
        rows.getValue("Animals")[0].performClick()
        val practice = AppRunner.nextStartedActivity(2000)!!
        assertEquals(EnglishPracticeActivity::class.java.name, practice.component!!.className)
        assertEquals("practice", practice.getStringExtra("learn_by_practice_type"))
        // -1 as the default makes a missing extra fail the check rather than match by chance.
        assertEquals(20, practice.getIntExtra("com.belvavik.android_topic_id", -1))
        assertEquals("Animal Names", practice.getStringExtra("com.belvavik.android_topic_name"))
    }

    @Test
    fun mathsTabAddsCourseForNewChildAndTapStartsMathPractice() {
        val home = openHome()
        // the seed child had no course: home added one (POST course/add) and stored it
        assertEquals("7", App.lattuPreferenceManager.mathCourseId)
        home.findViewById<View>(R.id.learnByMath).performClick()
        AppRunner.settle(1000)
        val chapters = home.findViewById<RecyclerView>(R.id.rv_parent)
        // Three chapters are laid out, and comingSoon stays INVISIBLE because the tab has content.
        assertEquals(3, chapters.childCount)
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.comingSoon).visibility)
        // a reload (here a language change from the sidebar) keeps the maths tab on its chapters
        home.findViewById<View>(R.id.hindiSelected).performClick()
        AppRunner.settle(1000)
        // The adapter type, not the row count, is what shows that the reload left rv_parent on the
        // chapter list.
        assertTrue(chapters.adapter is MathChapterAdapter)
        chapters.getChildAt(0).findViewById<View>(R.id.child_imageView).performClick()
        val practice = AppRunner.nextStartedActivity(2000)!!
        assertEquals(MathPracticeActivity::class.java.name, practice.component!!.className)
        // The first chapter row carries chapter id 1 and its name into the practice Intent.
        assertEquals(1, practice.getIntExtra("com.belvavik.android_chapter_id", -1))
        assertEquals("Counting to 5", practice.getStringExtra("com.belvavik.android_chapter_name"))
    }

    @Test
    fun leavingHomeStopsTheTabBlinking() {
        StartWalk.signIn(9000000001L)
        App.lattuPreferenceManager.showCaseStatus = false
        // buildActivity is used instead of AppRunner.launch so the test holds the controller and
        // can drive pause, stop and destroy.
        val controller = org.robolectric.Robolectric.buildActivity(HomeNewActivity::class.java, Intent()).setup()
        AppRunner.settle(1500)
        // The tab views are looked up before destroy; the references are still readable
        // afterwards.
        val tabs = listOf(R.id.learnByVideo, R.id.learnByPractice, R.id.learnByMath).map { controller.get().findViewById<TextView>(it) }
        controller.pause().stop().destroy()
        val colours = tabs.map { it.currentTextColor }
        AppRunner.settle(2500)
        // Colours sampled right after destroy and again 2500 ms later must be equal, so no timer
        // changed any tab's text colour once the activity was gone.
        assertEquals(colours, tabs.map { it.currentTextColor })
    }

    @Test
    fun runningTrialKeepsAccountActive() {
        // The account for this number has a running trial: it stays active and trialText stays
        // empty.
        openHome(9000000001L)
        assertTrue(App.lattuPreferenceManager.isAccountActive)
        assertEquals("", App.lattuPreferenceManager.trialText)
    }

    @Test
    fun expiredTrialAnswers402AndMarksAccountInactiveUntilResumeFindsItRunning() {
        // The controller is built before sign-in, but setup() runs after it, so onCreate sees the
        // second account signed in.
        val controller = org.robolectric.Robolectric.buildActivity(HomeNewActivity::class.java, Intent())
        StartWalk.signIn(9000000002L)
        App.lattuPreferenceManager.showCaseStatus = false
        controller.setup()
        AppRunner.settle(1500)
        // This account's trial has ended, so home stores inactive together with the message to
        // show.
        assertFalse(App.lattuPreferenceManager.isAccountActive)
        assertEquals("Your 7-day free trial has ended. Subscribe to keep learning.", App.lattuPreferenceManager.trialText)
        // the check runs again on resume: a renewed account becomes active
        ApiServer.setAccountCreatedAt(App.lattuPreferenceManager.authToken!!, System.currentTimeMillis())
        // pause then resume, with no stop between them, is enough to run the check again; the
        // settle lets its reply land.
        controller.pause().resume()
        AppRunner.settle(1000)
        assertTrue(App.lattuPreferenceManager.isAccountActive)
    }

    @Test
    fun avatarOpensChooserAndChosenChildBecomesCurrent() {
        StartWalk.signIn(9000000001L)
        val repository = App.lattuApiRepository
        // Adds a second child on the stub server through the app's own repository; execute() is
        // synchronous, so its server id is known before home starts.
        val second = repository.addUpdateChildProfile(ChildModel(localId = 2, name = "Tara", dob = "5", avatar = "avatar_2"))
            .execute().body()!!.data
        // The signed-in child is read back from its stored JSON, then the list is written as first
        // then second, the order the chooser shows.
        val first = Gson().fromJson(App.lattuPreferenceManager.currentChildProfile, ChildModel::class.java)
        App.lattuPreferenceManager.setChildProfiles(Gson().toJson(listOf(first, second)))
        App.lattuPreferenceManager.showCaseStatus = false
        val home = AppRunner.launch(HomeNewActivity::class.java, Intent())
        AppRunner.settle(1500)

        // 300 ms lets the chooser's fragment transaction commit before the tag lookup.
        home.findViewById<View>(R.id.child).performClick()
        AppRunner.settle(300)
        val chooser = home.supportFragmentManager.findFragmentByTag("child_profile") as DialogFragment
        val list = chooser.view!!.findViewById<RecyclerView>(R.id.child_profile)
        assertEquals(2, list.childCount)
        // Index 1 is the added child, matching the order written to setChildProfiles.
        list.getChildAt(1).performClick()
        AppRunner.settle(1500)

        // The chooser dismisses itself once a child is picked, so the tag lookup returns null.
        assertNull(home.supportFragmentManager.findFragmentByTag("child_profile"))
        assertEquals(second.id, App.lattuPreferenceManager.currentChildId)
        assertEquals("Tara", Gson().fromJson(App.lattuPreferenceManager.currentChildProfile, ChildModel::class.java).name)
        // fetched again for the new child: its show rows, and a maths course added for it
        assertEquals(listOf("Animals", "Food"), homeRows(home).keys.toList())
        // Asked of the server directly: exactly one course exists for the new child.
        assertEquals(1, repository.getMathCourse(second.id.toString()).execute().body()!!.data.childCourse.size)
    }

    @Test
    fun firstVisitTutorialsGateHeaderTapsAndRunOnceEach() {
        val home = openHome(tutorialSeen = false)
        home.findViewById<View>(R.id.child).performClick()
        // While the tutorial is up, the avatar tap is swallowed and no chooser opens.
        assertNull(home.supportFragmentManager.findFragmentByTag("child_profile"))
        // the avatar, then the menu prompt: tapping each target moves the tutorial on
        tapPromptTargets(home, R.id.child, R.id.menu)
        // Once both targets are tapped the flag is cleared, and the same avatar tap now opens the
        // chooser.
        assertFalse(App.lattuPreferenceManager.showCaseStatus)
        home.findViewById<View>(R.id.child).performClick()
        AppRunner.settle(300)
        assertTrue(home.supportFragmentManager.findFragmentByTag("child_profile") != null)
        (home.supportFragmentManager.findFragmentByTag("child_profile") as DialogFragment).dismiss()

        // first drawer opening: refer-and-earn and child-progress prompts on shortened labels
        home.findViewById<View>(R.id.menu).performClick()
        // The drawer slides only as frames are drawn, so frames is used here rather than a plain
        // settle.
        frames(home, 600)
        assertEquals(home.getString(R.string.refer_and_earn_short), home.findViewById<TextView>(R.id.refer_and_earn).text.toString())
        tapPromptTargets(home, R.id.refer_and_earn, R.id.child_progress)
        assertFalse(App.lattuPreferenceManager.navBarShowCaseStatus)
        // The short label is shown only while its prompt is pending; when the sequence ends the
        // full label is restored.
        assertEquals(home.getString(R.string.refer_and_earn), home.findViewById<TextView>(R.id.refer_and_earn).text.toString())
        // No tutorial overlay is left on the decor view after the last drawer prompt.
        assertNull(prompt(home))
    }

    private fun prompt(home: HomeNewActivity): View? {
        val decor = home.window.decorView as ViewGroup
        // Matches the overlay by class simple name among the decor view's direct children;
        // lastOrNull gives the topmost one, or null when none is attached.
        return (0 until decor.childCount).map { decor.getChildAt(it) }.lastOrNull { it.javaClass.simpleName == "PromptView" }
    }

    private fun tapPromptTargets(home: HomeNewActivity, vararg targets: Int) {
        for (id in targets) {
            val target = home.findViewById<View>(id)
            // getLocationInWindow gives the target's top-left corner in window coordinates; for
            // example, at (40, 100) with a size of 80×60 the tap lands at (80, 130).
            val at = IntArray(2).also { target.getLocationInWindow(it) }
            val x = at[0] + target.width / 2f
            val y = at[1] + target.height / 2f
            val now = android.os.SystemClock.uptimeMillis()
            // The touch goes to the overlay, not to the target, because the overlay sits above it
            // and takes the touch.
            prompt(home)!!.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
            // UP shares the DOWN's downTime and comes 50 ms later, which forms a short tap.
            prompt(home)!!.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0))
            // 600 ms lets the next prompt appear before its target is tapped.
            AppRunner.settle(600)
        }
    }
}
