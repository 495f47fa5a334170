/*
 * Robolectric tests of signing in. They open the phone-number screen, request a one-time code from
 * the stub ApiServer, type the code back and check which activity starts next and what
 * App.lattuPreferenceManager then holds. ApiServer is started on port 8089 before each test and
 * stopped after it, so the app's requests during a test reach it. The tests read the issued code
 * back with ApiServer.lastOtp. The helpers must run in order: openAuth, then requestOtp, then
 * enterOtp, since the code field lives in the OTP fragment that requestOtp brings up.
 */
package com.belvavik.android.auth

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.belvavik.android.R
import com.belvavik.android.config.App
import com.belvavik.android.config.IntroductionVideoTutorialActivity
import com.belvavik.android.config.SelectLanguageActivity
import com.belvavik.android.media.HomeNewActivity
import com.belvavik.android.network.HttpResponseHandler
import com.belvavik.android.user.CreateChildProfileActivity
import com.google.firebase.iid.FirebaseInstanceId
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
import okhttp3.ResponseBody
import org.robolectric.shadows.ShadowToast
import retrofit2.Response
import stubs.host.AppRunner
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Before
    fun startServer() = ApiServer.start(8089)

    @After
    fun stopServer() = ApiServer.stop()

    /** AuthActivity as the intro video starts it; its phone-number hint picker (Play services) gets no answer here. */
    private fun openAuth(): AuthActivity {
        val auth = AppRunner.launch(AuthActivity::class.java, Intent())
        // The picker intent is checked and taken here, so later nextStartedActivity calls in a
        // test see the screen opened after sign-in.
        assertEquals("com.google.android.gms.auth.api.credentials.PICKER", AppRunner.nextStartedActivity(0)?.action)
        return auth
    }

    /** Types the number, taps continue and waits for the OTP screen. */
    private fun requestOtp(auth: AuthActivity, mobile: Long) {
        auth.findViewById<EditText>(R.id.phoneEditText).setText(mobile.toString())
        auth.findViewById<Button>(R.id.sign_up).performClick()
        AppRunner.settle(800)
    }

    private fun enterOtp(auth: AuthActivity, otp: String) {
        auth.findViewById<EditText>(R.id.otp).setText(otp)
        // This does not wait. Callers either settle themselves or wait for the next activity with
        // nextStartedActivity.
        auth.findViewById<Button>(R.id.continue_button).performClick()
    }

    @Test
    fun launcherPathRequestsOtpAndOpensVerifyScreen() {
        val language = AppRunner.launch(SelectLanguageActivity::class.java, Intent())
        language.findViewById<Button>(R.id.next_button).performClick()
        // follow turns each started intent into the running activity, walking the launcher path:
        // language, then intro video, then sign-in.
        val intro = AppRunner.follow(AppRunner.nextStartedActivity(0)!!)
        assertTrue(intro is IntroductionVideoTutorialActivity)
        intro.findViewById<TextView>(R.id.skip).performClick()
        val auth = AppRunner.follow(AppRunner.nextStartedActivity(0)!!) as AuthActivity
        assertEquals("com.google.android.gms.auth.api.credentials.PICKER", AppRunner.nextStartedActivity(0)?.action)

        val phone = auth.findViewById<EditText>(R.id.phoneEditText)
        phone.setText("90000")
        // Five digits keep the continue button disabled; requestOtp then types the full ten-digit
        // number.
        assertFalse("a short number is refused", auth.findViewById<Button>(R.id.sign_up).isEnabled)
        requestOtp(auth, 9000000077L)

        assertNotNull(ApiServer.lastOtp(9000000077L))
        val verify = auth.supportFragmentManager.findFragmentById(R.id.frame)
        assertTrue(verify is OtpVerifyViewFragment)
        assertEquals(9000000077L, verify!!.arguments!!.getLong("com.belvavik.android_mobile_number"))
        // The ten-digit number is shown split into two groups of five: 9000000077 appears as
        // "90000 00077".
        assertTrue(AppRunner.visibleTexts(auth).contains("Enter the 4 digit code sent to 90000 00077"))
    }

    @Test
    fun otpSignInStoresSessionAndGoesHome() {
        val auth = openAuth()
        requestOtp(auth, 9000000001L)
        enterOtp(auth, ApiServer.lastOtp(9000000001L)!!)

        val next = AppRunner.nextStartedActivity(3000)!!
        assertEquals(HomeNewActivity::class.java.name, next.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK clears the existing task, so Back from home cannot return to
        // the sign-in screen.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val prefs = App.lattuPreferenceManager
        assertTrue(prefs.authToken!!.isNotEmpty())
        assertEquals(9000000001L, prefs.registeredMobileNumber)
        // For 9000000001 the stub returns a child named Asha with id 1, and that child becomes the
        // current profile.
        assertTrue(prefs.childProfiles!!.contains("\"name\":\"Asha\""))
        assertTrue(prefs.currentChildProfile!!.contains("\"name\":\"Asha\""))
        assertEquals(1, prefs.currentChildId)
    }

    @Test
    fun newNumberWithoutChildGoesToFirstChildProfile() {
        val auth = openAuth()
        requestOtp(auth, 9000000077L)
        enterOtp(auth, ApiServer.lastOtp(9000000077L)!!)

        val next = AppRunner.nextStartedActivity(3000)!!
        assertEquals(CreateChildProfileActivity::class.java.name, next.component!!.className)
        // 9000000077 has no child on the stub, so profile creation opens as a first login and the
        // stored child list stays empty.
        assertTrue(next.getBooleanExtra("IS_FIRST_TIME_LOGIN", false))
        assertTrue(App.lattuPreferenceManager.authToken!!.isNotEmpty())
        assertEquals("", App.lattuPreferenceManager.childProfiles)
    }

    @Test
    fun wrongOtpShowsServerErrorAndResendSendsNewCode() {
        val auth = openAuth()
        requestOtp(auth, 9000000001L)
        val sent = ApiServer.lastOtp(9000000001L)!!
        // The wrong code is one above the sent code, wrapped and padded to four digits. For
        // example, "0412" becomes "0413" and "9999" becomes "0000", so it never equals the sent
        // code.
        enterOtp(auth, String.format("%04d", (sent.toInt() + 1) % 10000))
        AppRunner.settle(800)

        assertEquals("The code you entered is incorrect. Please try again.", ShadowToast.getTextOfLatestToast())
        // After a refused code, no token is stored and no activity starts.
        assertEquals("", App.lattuPreferenceManager.authToken)
        assertNull(AppRunner.nextStartedActivity(0))

        // The resend link shows once the SMS auto-read count-down ends; that needs Play services,
        // so here the link is tapped while still hidden.
        ApiServer.reset()
        auth.findViewById<TextView>(R.id.resend_code).performClick()
        AppRunner.settle(800)
        assertTrue(AppRunner.visibleTexts(auth).contains(auth.getString(R.string.otp_sent)))
        // lastOtp now returns the code issued by the resend, and that code alone completes
        // sign-in.
        enterOtp(auth, ApiServer.lastOtp(9000000001L)!!)
        assertEquals(HomeNewActivity::class.java.name, AppRunner.nextStartedActivity(3000)?.component?.className)
    }

    @Test
    fun refusedOtpRequestsHideSpinnerAndShowError() {
        val auth = openAuth()
        // The number has ten digits but starts with 0 and is refused. The spinner must be hidden
        // again after the failure.
        auth.findViewById<EditText>(R.id.phoneEditText).setText("0123456789")
        auth.findViewById<Button>(R.id.sign_up).performClick()
        AppRunner.settle(800)
        assertEquals(View.GONE, auth.progressBar.visibility)
        assertEquals("Please enter a valid 10-digit mobile number", ShadowToast.getTextOfLatestToast())

        requestOtp(auth, 9000000001L)
        // This is set only after the first code was sent, so only the resend meets the HTTP 400.
        ApiServer.refuseOtp = 400
        auth.findViewById<TextView>(R.id.resend_code).performClick()
        AppRunner.settle(800)
        assertEquals(View.GONE, auth.progressBar.visibility)
        assertEquals("Too many codes were requested. Please try again later", ShadowToast.getTextOfLatestToast())

        // The response handler is called directly with a 500 whose body is HTML rather than JSON;
        // the app then shows its own bad_request_500 text.
        HttpResponseHandler.handleHttpNetworkResponse(
            Response.error<Any>(500, ResponseBody.create(null, "<html>Server Error</html>")), true, auth, null)
        assertEquals(auth.getString(R.string.bad_request_500), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun doItLaterSignsInWithInstanceId() {
        val auth = openAuth()
        // "Do it later" skips the code entirely. The sign-in stores the Firebase instance id and
        // still opens first-time profile creation.
        auth.findViewById<TextView>(R.id.doItLaterTextView).performClick()

        val next = AppRunner.nextStartedActivity(3000)!!
        assertEquals(CreateChildProfileActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("IS_FIRST_TIME_LOGIN", false))
        assertTrue(App.lattuPreferenceManager.authToken!!.isNotEmpty())
        assertEquals(FirebaseInstanceId.getInstance().id, App.lattuPreferenceManager.appInstanceId)
    }

    @Test
    fun referralCodeIsValidatedStoredAndRemoved() {
        val auth = openAuth()
        val code = auth.findViewById<EditText>(R.id.referalCodeText)
        val message = auth.findViewById<TextView>(R.id.referalErrorMessage)

        code.setText("RAVI02")
        // RAVI02 is accepted and stored, while NOPE99 below is rejected and leaves the stored code
        // empty.
        auth.findViewById<TextView>(R.id.applyReferalButton).performClick()
        AppRunner.settle(800)
        assertEquals("RAVI02", App.lattuPreferenceManager.referralCode)
        assertEquals(auth.getString(R.string.code_is_valid), message.text.toString())

        auth.findViewById<ImageView>(R.id.removeReferalButton).performClick()
        // Removing the code clears both the stored value and the text field.
        assertEquals("", App.lattuPreferenceManager.referralCode)
        assertEquals("", code.text.toString())

        code.setText("NOPE99")
        auth.findViewById<TextView>(R.id.applyReferalButton).performClick()
        AppRunner.settle(800)
        assertEquals("", App.lattuPreferenceManager.referralCode)
        assertEquals(auth.getString(R.string.invalid_code), message.text.toString())
    }
}
