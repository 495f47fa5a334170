/*
 * Checks creating and choosing child profiles. signInNewAccount makes a fresh account through OTP
 * sign-in with no child yet, while StartWalk signs in the seed account that already has one.
 * createChild fills in the name, moves to the next step and picks an age. The tests then check
 * which activity opens next, what is stored in preferences, the referral recorded on the server,
 * and the order and output of the child chooser on the home screen.
 */
package com.belvavik.android.user

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.MobileRegistrationModel
import com.belvavik.android.common.SignInModel
import com.belvavik.android.config.App
import com.belvavik.android.media.HomeNewActivity
import com.belvavik.android.media.QuizCountDown
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.AppRunner
import stubs.host.StartWalk
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class ChildProfileTest {

    @Before
    fun startServer() = ApiServer.start(8089)

    @After
    fun stopServer() = ApiServer.stop()

    /** A new account on the stub server, signed in but without a child (as after AuthActivity). */
    private fun signInNewAccount(mobile: Long) {
        // Requests an OTP, reads it back from the server's record, signs in with it, and stores
        // the token and mobile number. The !! fails the test if the server recorded no OTP for
        // this number.
        val repository = App.lattuApiRepository
        repository.requestOtp(MobileRegistrationModel(mobile)).execute()
        val otp = ApiServer.lastOtp(mobile)!!.toLong()
        App.lattuPreferenceManager.storeAuthToken(repository.signIn(SignInModel(mobile, otp, "test", false)).execute().body()!!.token)
        App.lattuPreferenceManager.setMobileNumber(mobile)
    }

    /** Opens the screen the way AuthActivity / the sidebar do, types the name and picks an age. */
    private fun createChild(firstTime: Boolean, name: String): CreateChildProfileActivity {
        // IS_FIRST_TIME_LOGIN selects where the screen goes after saving: the tests expect the
        // quiz countdown on a first login and the home screen otherwise.
        val intent = Intent(RuntimeEnvironment.getApplication(), CreateChildProfileActivity::class.java).putExtra("IS_FIRST_TIME_LOGIN", firstTime)
        val activity = AppRunner.launch(CreateChildProfileActivity::class.java, intent)
        AppRunner.settle(100)
        val next = activity.findViewById<Button>(R.id.next_button)
        assertFalse("an empty name is refused", next.isEnabled)
        activity.findViewById<EditText>(R.id.kids_name).setText(name)
        assertTrue(next.isEnabled)
        next.performClick()
        AppRunner.settle(100)
        // The age picked here is what is later stored as dob "4 years".
        activity.findViewById<TextView>(R.id.age_range_4).performClick()
        return activity
    }

    @Test
    fun firstChildBecomesCurrentAppliesReferralAndStartsQuiz() {
        signInNewAccount(9000000077L)
        // The referral code is stored before the child is created, so it is there to be applied
        // when the profile is saved.
        App.lattuPreferenceManager.setReferralCode("ASHA01")
        createChild(firstTime = true, name = "Mira")

        val next = AppRunner.nextStartedActivity(3000)!!
        assertEquals(QuizCountDown::class.java.name, next.component!!.className)
        val prefs = App.lattuPreferenceManager
        assertTrue(prefs.childProfiles!!.contains("\"name\":\"Mira\""))
        assertTrue(prefs.currentChildProfile!!.contains("\"name\":\"Mira\""))
        assertEquals(3, prefs.currentChildId)
        // The quiz questions are fetched and stored before the quiz starts.
        assertTrue(prefs.quizQuestions!!.contains("Which one is the cat?"))
        // The stored referral code was applied to the new account (referred by account 1, ASHA01).
        assertEquals(1, App.lattuApiRepository.fetchReferralCode().execute().body()!!.data.referedById)
    }

    @Test
    fun addChildFromSidebarGoesBackHomeKeepingCurrentChild() {
        StartWalk.signIn(9000000001L)
        createChild(firstTime = false, name = "Kabir")

        val next = AppRunner.nextStartedActivity(3000)!!
        assertEquals(HomeNewActivity::class.java.name, next.component!!.className)
        val prefs = App.lattuPreferenceManager
        assertTrue(prefs.childProfiles!!.contains("\"name\":\"Asha\""))
        assertTrue(prefs.childProfiles!!.contains("\"name\":\"Kabir\",\"dob\":\"4 years\""))
        // Adding a child from the sidebar keeps the existing current child.
        assertEquals(1, prefs.currentChildId)
    }

    @Test
    fun chooserListsCurrentChildFirstAndEmitsTheTappedOne() {
        StartWalk.signIn(9000000001L)
        // Adds a second child through the API, then stores the profiles with the new child listed
        // before the current one, so the chooser has to put the current child first itself.
        val kabir = App.lattuApiRepository.addUpdateChildProfile(ChildModel(localId = 2, name = "Kabir", dob = "3", avatar = "avatar_2"))
            .execute().body()!!.data
        val asha = Gson().fromJson(App.lattuPreferenceManager.currentChildProfile, ChildModel::class.java)
        App.lattuPreferenceManager.setChildProfiles(Gson().toJson(listOf(kabir, asha)))
        App.lattuPreferenceManager.showCaseStatus = false // the home tutorial was seen, so the avatar takes taps
        val home = AppRunner.launch(HomeNewActivity::class.java, Intent())
        val emitted = mutableListOf<ChildModel>()
        // Collects every profile the home screen publishes, so the test can check that exactly one
        // emission follows the tap.
        home.getProfileChangePublishSubject().subscribe { emitted.add(it) }

        home.findViewById<ImageView>(R.id.child).performClick()
        AppRunner.settle(200)
        val chooser = home.supportFragmentManager.findFragmentByTag("child_profile") as ChildProfileChooserFragment
        val list = chooser.view!!.findViewById<RecyclerView>(R.id.child_profile)
        // Both stored profiles are listed, and the current child is in row 0 even though it was
        // stored second.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Asha", list.getChildAt(0).findViewById<TextView>(R.id.child_name).text.toString())
        list.getChildAt(1).performClick()
        AppRunner.settle(200)

        // Tapping the second row emits just that child and removes the chooser.
        assertEquals(listOf(kabir), emitted)
        assertFalse(chooser.isAdded)
    }
}
