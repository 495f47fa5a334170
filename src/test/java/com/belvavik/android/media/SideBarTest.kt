/*
 * Checks the home screen's side drawer: opening it from the menu, where each row leads, the sound
 * switch, the add-child panel that takes the sidebar's place in sidebar_container, and the
 * language radio that reloads home. Each test uses the top-level openHome, frames and homeRows
 * helpers against a stub API server started per test. Results are read from the next started
 * Intent, the stored preferences or the views.
 */
package com.belvavik.android.media

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.config.App
import com.belvavik.android.subscription.ReferAndEarnActivity
import com.belvavik.android.subscription.SubscriptionActivity
import com.belvavik.android.user.AddChangeProfileFragment
import com.belvavik.android.user.CreateChildProfileActivity
import com.belvavik.android.utils.CommonUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.host.AppRunner
import stubs.host.StartWalk
import stubs.server.ApiServer
import unnamed.SideBarFragment

@RunWith(RobolectricTestRunner::class)
class SideBarTest {
    @Before
    fun startServer() {
        ApiServer.start(8089)
        // The background music must be able to play under the shadow player for the sound checks.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @After
    fun stopServer() = ApiServer.stop()

    /**
     * Clicks a row and returns the Intent it started, and the !! fails the test if none comes
     * within 1000 ms; the started screen is not followed, so home stays current for the next row.
     */
    private fun started(home: HomeNewActivity, row: Int): Intent {
        home.findViewById<View>(row).performClick()
        return AppRunner.nextStartedActivity(1000)!!
    }

    @Test
    fun menuOpensSidebarWhoseRowsStartTheirScreens() {
        val home = openHome()
        // Cleared before the menu tap so the drawer's first-open tutorial prompts do not cover the
        // rows.
        App.lattuPreferenceManager.navBarShowCaseStatus = false
        home.findViewById<View>(R.id.menu).performClick()
        frames(home, 600)
        assertTrue(home.findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(home.findViewById<View>(R.id.nav_view)))
        // SideBarFragment is what sidebar_container holds by default; the greeting shows the
        // current child's name and the English radio is checked.
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.sidebar_container) is SideBarFragment)
        assertEquals("Hello there , Asha", home.findViewById<TextView>(R.id.child_name_greet).text.toString())
        assertTrue(home.findViewById<RadioButton>(R.id.englishSelected).isChecked)

        assertEquals(SubscriptionActivity::class.java.name, started(home, R.id.my_subscription_row).component!!.className)
        assertEquals(ReferAndEarnActivity::class.java.name, started(home, R.id.refer_and_earn).component!!.className)
        // These three rows all open ParentSectionActivity and differ only in the fragment_type
        // extra.
        for ((row, type) in listOf(R.id.learning_curriculum_row to "learning_curriculum", R.id.help_row to "about_us",
                R.id.child_progress_row to "child_report")) {
            val intent = started(home, row)
            assertEquals(ParentSectionActivity::class.java.name, intent.component!!.className)
            assertEquals(type, intent.getStringExtra("fragment_type"))
        }
        // The chat row starts an ACTION_VIEW Intent on a chat URL, not an app screen; only the URL
        // prefix is checked, since a phone number follows it.
        val chat = started(home, R.id.intiate_whatsapp)
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertTrue(chat.data.toString().startsWith("https://api.whatsapp.com/send?phone="))

        // sound: off stops the background music and is stored; on plays it again
        home.findViewById<View>(R.id.change_sound).performClick()
        assertFalse(App.lattuPreferenceManager.musicStatus)
        // Turning sound off leaves the shared player null; turning it on again creates one that is
        // playing.
        assertEquals(null, CommonUtils.mediaPlayer)
        home.findViewById<View>(R.id.change_sound).performClick()
        assertTrue(App.lattuPreferenceManager.musicStatus)
        assertTrue(CommonUtils.mediaPlayer!!.isPlaying)
    }

    @Test
    fun addChildRowListsChildrenAddsAndGoesBack() {
        val home = openHome()
        home.findViewById<View>(R.id.add_delete_child_row).performClick()
        // Lets the fragment swap commit and its list bind.
        AppRunner.settle(500)
        val fragment = home.supportFragmentManager.findFragmentById(R.id.sidebar_container) as AddChangeProfileFragment
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.kids_progress_recycler_view)
        // The seeded account has only the signed-in child, so the list holds one row.
        assertEquals(1, list.childCount)
        assertEquals("Asha", list.getChildAt(0).findViewById<TextView>(R.id.name).text.toString())

        fragment.view!!.findViewById<View>(R.id.add_child).performClick()
        val add = AppRunner.nextStartedActivity(1000)!!
        assertEquals(CreateChildProfileActivity::class.java.name, add.component!!.className)
        // The default is true, so a missing extra fails the check; adding a child from here is
        // marked as not a first-time login.
        assertFalse(add.getBooleanExtra("IS_FIRST_TIME_LOGIN", true))

        fragment.view!!.findViewById<View>(R.id.go_back).performClick()
        AppRunner.settle(500)
        // go_back puts SideBarFragment back in the container.
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.sidebar_container) is SideBarFragment)
    }

    @Test
    fun addChildScreenSurvivesRotation() {
        StartWalk.signIn(9000000001L)
        App.lattuPreferenceManager.showCaseStatus = false
        // A controller is used so the test can call recreate(), which destroys and rebuilds the
        // activity as a configuration change does.
        val home = Robolectric.buildActivity(HomeNewActivity::class.java, Intent()).setup()
        AppRunner.settle(1500)
        home.get().findViewById<View>(R.id.add_delete_child_row).performClick()
        AppRunner.settle(500)
        home.recreate()
        AppRunner.settle(500)
        // home.get() now returns the rebuilt instance, and its sidebar greeting is bound again
        // even though the add-child panel was open.
        assertEquals("Hello there , Asha", home.get().findViewById<TextView>(R.id.child_name_greet).text.toString())
    }

    @Test
    fun languageRadioStoresLanguageAndReloadsHomeInIt() {
        val home = openHome()
        // The Hindi radio stores hi, then reloads the greeting and the category titles in Hindi;
        // 1500 ms covers the refetch.
        home.findViewById<RadioButton>(R.id.hindiSelected).performClick()
        AppRunner.settle(1500)
        assertEquals("hi", App.lattuPreferenceManager.selectedLanguage)
        assertEquals("नमस्ते Asha", home.findViewById<TextView>(R.id.child_name_greet).text.toString())
        assertEquals(listOf("जानवर", "खाना"), homeRows(home).keys.toList())

        // Switching back stores en and restores the English texts, so the reload works in both
        // directions.
        home.findViewById<RadioButton>(R.id.englishSelected).performClick()
        AppRunner.settle(1500)
        assertEquals("en", App.lattuPreferenceManager.selectedLanguage)
        assertEquals("Hello there , Asha", home.findViewById<TextView>(R.id.child_name_greet).text.toString())
        assertEquals(listOf("Animals", "Food"), homeRows(home).keys.toList())
    }
}
