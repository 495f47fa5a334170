// Run by StartLauncher under Robolectric (the phone's part): opens the launcher activity and
// follows the screens that the app's own start-up brings up, printing each one.
package stubs.host

import android.content.Intent
import com.belvavik.android.common.MobileRegistrationModel
import com.belvavik.android.common.SignInModel
import com.belvavik.android.config.App
import com.belvavik.android.config.SplashActivity
import com.belvavik.android.user.ChildModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        if (System.getProperty("start.signedIn") == "true") {
            signIn(9000000001L)
        }
        var activity: android.app.Activity = AppRunner.launch(SplashActivity::class.java, Intent())
        for (screen in 1..MAX_SCREENS) {
            AppRunner.settle(500)
            println("Screen $screen: ${AppRunner.describe(activity)}")
            val next = AppRunner.nextStartedActivity(8000) ?: break
            activity = AppRunner.follow(next)
        }
        AppRunner.settle(1000)
        println("Last screen: ${AppRunner.describe(activity)}")
    }

    companion object {
        private const val MAX_SCREENS = 3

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
