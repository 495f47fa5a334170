// Run by StartLauncher under Robolectric (the phone's part): opens the launcher activity and
// follows the screens that the app's own start-up brings up, printing each one.
package stubs.host

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.auth.AuthActivity
import com.belvavik.android.common.MobileRegistrationModel
import com.belvavik.android.common.SignInModel
import com.belvavik.android.config.App
import com.belvavik.android.config.IntroductionVideoTutorialActivity
import com.belvavik.android.config.SelectLanguageActivity
import com.belvavik.android.config.SplashActivity
import com.belvavik.android.media.QuizActivity
import com.belvavik.android.media.QuizCountDown
import com.belvavik.android.user.CreateChildProfileActivity
import com.belvavik.android.user.ChildModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class StartWalk {

    @Test
    fun walk() {
        ApiServer.logRequests = true
        ApiServer.start(8089)
        try {
            walkScreens()
        } finally {
            ApiServer.stop()
        }
    }

    private fun walkScreens() {
        FirebaseDatabase.getInstance().getReference("appConfig").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) = println("Database appConfig: ${snapshot.getValue()}")
            override fun onCancelled(error: DatabaseError) = Unit
        })
        val mode = System.getProperty("start.mode")
        if (mode == "signed-in") {
            signIn(MOBILE)
        }
        var activity: Activity = AppRunner.launch(SplashActivity::class.java, Intent())
        for (screen in 1..MAX_SCREENS) {
            AppRunner.settle(500)
            println("Screen $screen: ${AppRunner.describe(activity)}")
            when (mode) {
                "sign-in" -> signInByHand(activity)
                "new-account" -> startNewAccountByHand(activity)
            }
            val next = AppRunner.nextStartedActivity(8000) ?: break
            activity = AppRunner.follow(next)
        }
        AppRunner.settle(1000)
        println("Last screen: ${AppRunner.describe(activity)}")
    }

    /**
     * The user's part of each screen on the way to signing in: goes on from the language and the
     * intro video, types the phone number and then the code that the SMS would carry.
     */
    private fun signInByHand(activity: Activity) {
        when (activity) {
            is SelectLanguageActivity -> activity.findViewById<Button>(R.id.next_button).performClick()
            is IntroductionVideoTutorialActivity -> activity.findViewById<TextView>(R.id.skip).performClick()
            is AuthActivity -> {
                // The Play services phone-number picker that the screen opens gets no answer here.
                AppRunner.nextStartedActivity(0)
                activity.findViewById<EditText>(R.id.phoneEditText).setText(MOBILE.toString())
                activity.findViewById<Button>(R.id.sign_up).performClick()
                AppRunner.settle(800)
                println("Code screen: ${AppRunner.describe(activity)}")
                activity.findViewById<EditText>(R.id.otp).setText(ApiServer.lastOtp(MOBILE))
                activity.findViewById<Button>(R.id.continue_button).performClick()
            }
        }
    }

    /**
     * The user's part of each screen for a new account without a phone: a friend's referral code,
     * "do it later", the child's name and age, then the placement quiz (the first answer each time).
     */
    private fun startNewAccountByHand(activity: Activity) {
        when (activity) {
            is SelectLanguageActivity -> activity.findViewById<Button>(R.id.next_button).performClick()
            is IntroductionVideoTutorialActivity -> activity.findViewById<TextView>(R.id.skip).performClick()
            is AuthActivity -> {
                AppRunner.nextStartedActivity(0)
                activity.findViewById<EditText>(R.id.referalCodeText).setText("ASHA01")
                activity.findViewById<TextView>(R.id.applyReferalButton).performClick()
                AppRunner.settle(800)
                println("Referral: ${AppRunner.describe(activity)}")
                activity.findViewById<TextView>(R.id.doItLaterTextView).performClick()
            }
            is CreateChildProfileActivity -> {
                activity.findViewById<EditText>(R.id.kids_name).setText("Meera")
                activity.findViewById<Button>(R.id.next_button).performClick()
                AppRunner.settle(300)
                println("Age: ${AppRunner.describe(activity)}")
                activity.findViewById<TextView>(R.id.age_range_4).performClick()
            }
            is QuizCountDown -> activity.findViewById<ImageView>(R.id.iv_play).performClick()
            is QuizActivity -> repeat(QUIZ_QUESTIONS) {
                if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
                    val options = activity.findViewById<RecyclerView>(R.id.rv_questions_options)
                    println("Question: ${AppRunner.describe(activity)}")
                    options.getChildAt(0).findViewById<View>(R.id.parent).performClick()
                    AppRunner.settle(1500)
                }
            }
        }
    }

    companion object {
        private const val MAX_SCREENS = 9
        private const val QUIZ_QUESTIONS = 5
        private const val MOBILE = 9000000001L

        /**
         * Signs in on the stub server through the app's own API client and stores the session the
         * way the sign-in screen does, adding a first child when the account has none.
         */
        @JvmStatic
        fun signIn(mobile: Long) {
            val repository = App.lattuApiRepository
            val preferences = App.lattuPreferenceManager
            repository.requestOtp(MobileRegistrationModel(mobile)).execute()
            val otp = ApiServer.lastOtp(mobile)!!.toLong()
            val auth = repository.signIn(SignInModel(mobile, otp, "start-launcher", false)).execute().body()!!
            preferences.storeAuthToken(auth.token)
            preferences.setMobileNumber(mobile)
            val children = auth.childProfiles.ifEmpty {
                listOf(repository.addUpdateChildProfile(ChildModel(localId = 1, name = "Asha", dob = "4", avatar = "avatar_1"))
                    .execute().body()!!.data)
            }
            preferences.setChildProfiles(Gson().toJson(children))
            preferences.setCurrentChildProfile(Gson().toJson(children.first()))
            preferences.currentChildId = children.first().id!!
        }
    }
}
