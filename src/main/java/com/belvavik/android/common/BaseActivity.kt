/*
 * Shared base for the app's screens: onCreate pulls the preference manager, API repository and
 * event logger from App, then wires RxJava PublishSubjects (exposed through the provider
 * interfaces) to handlers that play voice-over recordings, show review dialogs or open the market
 * app and a WhatsApp chat. Voice-overs go through speakUrlRecording, which keeps one
 * BackgroundMusicService intent in serviceIntent so a new recording stops the previous one, and
 * onPause stops it. Event-logging overrides forward to the EventLogger and fall back to a
 * Crashlytics report when no logger is set. It also fetches categories and publishes them on
 * categoryFetchedPublishSubject, shows error dialogs and clears the cache on low memory.
 */
package com.belvavik.android.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.clevertap.android.sdk.ActivityLifecycleCallback
import com.clevertap.android.sdk.CleverTapAPI
import com.crashlytics.android.Crashlytics
import com.belvavik.android.R
import com.belvavik.android.appevent.EventLogger
import com.belvavik.android.appevent.EventsLoggerFactory
import com.belvavik.android.auth.LoginVoiceOverProvider
import com.belvavik.android.config.App
import com.belvavik.android.config.LattuPreferenceManager
import com.belvavik.android.media.BackgroundMusicService
import com.belvavik.android.network.HttpResponseHandler
import com.belvavik.android.utils.dismissLoading
import com.belvavik.android.utils.showAlertDialog
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeoutException
import kotterknife.bindView
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import kotlin.concurrent.thread

/**
 * This is base activity so we can handle the some common functionality and
 * events like speak ,playvoice-overs
 */
open class BaseActivity : AppCompatActivity(),
        EventLogProvider, LoginVoiceOverProvider, PlayStoreReviewProvider {
    /**
     * Stays null before onCreate, or if the factory returns no logger; the logging overrides then
     * fall back to logToCrashlytics.
     */
    private var appEventLogger: EventLogger? = null
    /**
     * Assigned in onCreate from App; reading it earlier throws, which is why logToCrashlytics
     * checks isInitialized.
     */
    lateinit var lattuPreferenceManager: LattuPreferenceManager
    /**
     * Intent of the recording last started; replaced on every speakUrlRecording call and cleared
     * by stopUrlRecording, so starting a new recording stops the one before it.
     */
    private var serviceIntent: Intent? = null
    /**
     * These three subjects are returned by the LoginVoiceOverProvider methods; an emission on one
     * plays the matching voice-over through the handlers set in initPublisher.
     */
    private val playEnterNumberVOPublishSubject = PublishSubject.create<Unit>()
    private val playEnterOtpVOPublishSubject = PublishSubject.create<Unit>()
    private val playSelectWhatsappVOPublishSubject = PublishSubject.create<Unit>()
    lateinit var lattuApiRepository: ApiRepository
    private var TAG = BaseActivity::class.java.simpleName
    /**
     * Emits the category list each time fetchCategoryList gets a successful response whose status
     * is success; nothing is emitted on failure.
     */
    val categoryFetchedPublishSubject: PublishSubject<List<CategoryData>> = PublishSubject.create()
    /**
     * Bound lazily by id, so a subclass layout needs a view with R.id.progressBar before the fetch
     * callbacks touch it.
     */
    val progressBar: LottieAnimationView by bindView(R.id.progressBar)
    /**
     * Backing subjects for the PlayStoreReviewProvider properties below; their emissions are
     * handled in initPublisher.
     */
    private val navPlaystoreFeedbackSection = PublishSubject.create<Unit>()
    val navPlaystoreRatingSection = PublishSubject.create<Unit>()
    private val navPlaystore = PublishSubject.create<Unit>()
    val navToWhatsapp = PublishSubject.create<Unit>()
    val navToReviewQuestion = PublishSubject.create<Unit>()
    private val profileUpdate: HashMap<String, Any> = HashMap()

    override val navigateFeedbackSection: PublishSubject<Unit> get() {
        return navPlaystoreFeedbackSection
    }

    override val navigateRatingSection: PublishSubject<Unit> get() {
        return navPlaystoreRatingSection
    }

    override val navigateToPlaystore: PublishSubject<Unit> get() {
        return navPlaystore
    }

    override val navigateToWhatsappChat: PublishSubject<Unit> get() {
        return navToWhatsapp
    }

    override val navigateToReviewQuestion: PublishSubject<Unit> get() {
        return navToReviewQuestion
    }

    override fun playEnterNumberVOPublishSubject(): PublishSubject<Unit> {
        return this.playEnterNumberVOPublishSubject
    }

    override fun playEnterOtpVOPublishSubject(): PublishSubject<Unit> {
        return this.playEnterOtpVOPublishSubject
    }

    override fun playSelectWhatsappVOPublishSubject(): PublishSubject<Unit> {
        return this.playSelectWhatsappVOPublishSubject
    }

    /**
     * The fields are taken from App before initPublisher, so the handlers it installs can already
     * use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityLifecycleCallback.register(application)
        super.onCreate(savedInstanceState)
        lattuPreferenceManager = App.lattuPreferenceManager
        lattuApiRepository = App.lattuApiRepository
        appEventLogger = EventsLoggerFactory.getLogger()
        initPublisher()

    }

    /**
     * Runs once per activity from onCreate; PublishSubject does not replay, so anything emitted
     * before this runs has no handler and is lost.
     */
    private fun initPublisher() {
        playEnterNumberVOPublishSubject.subscribe {
            // Only the number voice-over is delayed, by 1000 ms through a Handler; the other
            // voice-overs play as soon as their subject emits.
            Handler().postDelayed({
                enterNumberVoiceOver()
            }, 1000)
        }
        playEnterOtpVOPublishSubject.subscribe {
            enterOtpVoiceOver()
        }
        playSelectWhatsappVOPublishSubject.subscribe {
            getWhatsappReportVoiceOver()
        }
        navPlaystoreFeedbackSection.subscribe {
            // Each review dialog is shown only while remote config reports no review done;
            // otherwise the emission is ignored and no event is logged.
            if (!App.remoteConfig.isReviewDone) {
                logEvent("App_Review_Feedback")
                val dialog = PlaystoreFeedbackDialogFragment()
                dialog.show(supportFragmentManager, "playstore_feedback_dialog")
            }
        }
        navPlaystoreRatingSection.subscribe {
            if (!App.remoteConfig.isReviewDone) {
                logEvent("App_Review_Rating")
                val dialog = PlaystoreRatingDialogFragment()
                dialog.show(supportFragmentManager, "playstore_rating_dialog")
            }
        }

        navToReviewQuestion.subscribe {
            if (!App.remoteConfig.isReviewDone) {
                logEvent("App_Review_Screen1")
                val dialog = PlayStoreQuestionDialogFragment()
                dialog.show(supportFragmentManager, "playstore_question_dialog")
            }
        }

        navPlaystore.subscribe {
            // Opens the store listing for this app's package; if no app can handle the market URI,
            // a toast is shown instead of letting the exception escape.
            val uri: Uri = Uri.parse("market://details?id=$packageName")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show()
            }
        }

        navToWhatsapp.subscribe {
            whatsAppchat()
        }


    }


    /**
     * Asynchronous: the Retrofit callback runs later and hides the progress bar. It publishes data
     * only when the HTTP call succeeded, the body is non-null and its status equals success. HTTP
     * error responses and network failures go to HttpResponseHandler instead.
     */
    fun fetchCategoryList(childId: Int) {
        lattuApiRepository.fetchCategories(childId).enqueue(object : Callback<CategoriesResponse> {
            override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) {
                progressBar.dismissLoading(this@BaseActivity)
                HttpResponseHandler.handleClientNetworkException(t, this@BaseActivity)
            }

            override fun onResponse(call: Call<CategoriesResponse>, response: Response<CategoriesResponse>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val categoriesResponse = response.body()
                    if (null != categoriesResponse) {
                        if (categoriesResponse.status == "success") {
                            categoryFetchedPublishSubject.onNext(categoriesResponse.data)
                        }
                    }
                } else {
                    HttpResponseHandler.handleHttpNetworkResponse(response, true, this@BaseActivity, null)
                }

            }

        })

    }

    override fun logEvents(eventName: String, eventMap: HashMap<String, Any>) {
        // Each logging override uses the same pattern: the ?: branch reports to Crashlytics when
        // appEventLogger is null, and also when the call's result is null, because ?: tests the
        // whole expression.
        appEventLogger?.logEvent(eventName, eventMap) ?: logToCrashlytics()
    }

    override fun logEvent(eventName: String) {
        appEventLogger?.logEvent(eventName) ?: logToCrashlytics()
    }

    override fun pushUserProfile(key: String, value: Any) {
        appEventLogger?.pushClevertapUserProfile(key, value) ?: logToCrashlytics()
    }

    override fun pushUserLocation(location: Location?) {
        appEventLogger?.pushClevertapUserLocation(location) ?: logToCrashlytics()
    }

    override fun pushFcmRegistrationId(registrationId: String, register: Boolean) {
        appEventLogger?.pushFcmRegistrationId(registrationId, register) ?: logToCrashlytics()
    }

    override fun logEventToFacebook(eventName: String) {
        appEventLogger?.logEventToFacebook(eventName) ?: logToCrashlytics()
    }

    override fun logEventToClevertap(eventName: String) {
        appEventLogger?.logEventToCleverTap(eventName) ?: logToCrashlytics()
    }

    /**
     * Despite the Clevertap name, this overload calls the logger's general logEvent with the map.
     */
    override fun logEventToClevertap(eventName: String, eventMap: HashMap<String, Any>) {
        appEventLogger?.logEvent(eventName, eventMap) ?: logToCrashlytics()
    }


    /**
     * Socket and general timeouts get the no-internet message; any other throwable gets the
     * generic error message.
     */
    fun showErrorMsg(t: Throwable) {

        if (t is SocketTimeoutException || t is TimeoutException) {
            val errorMsg = resources.getString(R.string.no_internet_connection)
            this.showAlertDialog(errorMsg, null)

        } else {
            val errorMsg = resources.getString(R.string.oops_something_went_wrong)
            this.showAlertDialog(errorMsg, null)
        }

    }

    override fun onNewIntent(intent: Intent) {
        try {
            // Hands the extras to CleverTap as a notification event; any throwable is printed and
            // ignored, so the intent is still stored. setIntent makes later getIntent calls return
            // this intent rather than the one that started the activity.
            CleverTapAPI.getInstance(this).event.pushNotificationEvent(intent.extras)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        setIntent(intent)
        super.onNewIntent(intent)
    }

    private fun logToCrashlytics() {
        // Skipped when called before onCreate has set the preference manager
        if (this::lattuPreferenceManager.isInitialized) {
            // Tags the report with the current child id before logging a generic exception.
            Crashlytics.setUserIdentifier(lattuPreferenceManager.currentChildId.toString())
            Crashlytics.logException(Exception("Event log failed"))
        }
    }


    /**
     * Clears the app's cache directory whenever the system reports low memory.
     */
    override fun onLowMemory() {
        deleteCache(this)
    }

    /**
     * Any exception during deletion is caught and ignored, so a partial delete ends without
     * notice.
     */
    fun deleteCache(context: Context) {
        try {
            val dir: File = context.cacheDir
            deleteDir(dir)
        } catch (e: Exception) {
        }
    }

    /**
     * Recursive depth-first delete: children go before their parent because a directory must be
     * empty to be deleted. The first failure stops the walk and returns false. Example: for a
     * directory a holding files x and y, x is deleted, then y, then a; if y fails, false is
     * returned and a stays. A path that is neither a file nor a directory returns false.
     * deleteCache passes cacheDir itself, so that directory is removed too once it is empty.
     */
    fun deleteDir(dir: File): Boolean {

        if (dir.isDirectory) {
            val children: Array<String> = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
            return dir.delete()
        } else if (dir.isFile) {
            return dir.delete()
        } else {
            return false
        }
    }


    /**
     * Both converters return null when App holds no converter or when the conversion yields null.
     */
    fun errorBodyConverter(errorBody: ResponseBody): ErrorBody? {
        return App.errorConverter?.convert(errorBody)
    }

    fun paymentErrorCoverter(errorBody: ResponseBody): SubscriptionResponse? {
        return App.paymentResponseConverter?.convert(errorBody)
    }


    /**
     * Stops the recording started by the previous call, then starts BackgroundMusicService with
     * the URL in the song_link extra; does nothing once this activity is destroyed.
     */
    fun speakUrlRecording(
        voUrl: String,
        activity: Activity
    ) {

        if (this.isDestroyed) {
            return
        }
        val intent = serviceIntent

        if (intent != null) {
            stopService(intent)
        }
        serviceIntent = Intent(activity, BackgroundMusicService::class.java)
        serviceIntent!!.putExtra("song_link", voUrl)
        val startIntent = serviceIntent
        // The service is started from a new thread rather than directly on the caller's thread,
        // unless stopUrlRecording or a newer recording replaced the intent meanwhile.
        val thread = Thread(Runnable {
            if (serviceIntent === startIntent) startService(startIntent)
        })
        thread.start()
    }

    /**
     * Acts only while an intent is held and the activity is not destroyed; clearing serviceIntent
     * makes a repeated call a no-op.
     */
    fun stopUrlRecording(activity: Activity) {
        if (serviceIntent != null && !this.isDestroyed) {
            stopService(serviceIntent)
            serviceIntent = null
        }
    }


    /**
     * Returns at once; the check runs on a new thread, and playback is posted back through
     * runOnUiThread. Any status other than 200, a malformed URL or a network error ends without
     * playing.
     */
    fun fileExists(URLName: String, activity: Activity) {
        if (activity.isDestroyed) {
            return
        }
        // Only plays the recording when a HEAD request finds it
        thread {
            var conn: HttpURLConnection? = null
            try {
                val myUrl = URL(URLName)
                conn = myUrl.openConnection() as HttpURLConnection
                conn!!.requestMethod = "HEAD"
                if (conn!!.responseCode == 200) {
                    activity.runOnUiThread {
                        speakUrlRecording(URLName, activity)
                    }
                }

            } catch (e: Exception) {

            } finally {
                // Runs on every path, including after an exception, so the connection is always
                // released.
                conn?.disconnect()
            }
        }


    }

    /**
     * Leaving the screen stops the current voice-over so it does not keep playing behind another
     * activity.
     */
    override fun onPause() {
        super.onPause()
        stopUrlRecording(this)
    }

    /**
     * Uses the Hindi URL when the selected language equals hi and the English URL for any other
     * value; the two voice-over methods below follow the same rule.
     */
    fun enterNumberVoiceOver() {
        if (this.lattuPreferenceManager!!.selectedLanguage.equals("hi")) {
            val url = App.remoteConfig.getEnterPhoneNumberHinVoiceOverUrl()
            this.speakUrlRecording(url, this)
        }else{
            val url = App.remoteConfig.getEnterPhoneNumberEngVoiceOverUrl()
            this.speakUrlRecording(url, this)
        }
    }

    fun enterOtpVoiceOver() {
        if (this.lattuPreferenceManager!!.selectedLanguage.equals("hi")) {
            val url = App.remoteConfig.getEnterOtpHinVoiceOverUrl()
            this.speakUrlRecording(url, this)
        }else{
            val url = App.remoteConfig.getEnterOtpEngVoiceOverUrl()
            this.speakUrlRecording(url, this)
        }
    }

    fun getWhatsappReportVoiceOver() {
        if (this.lattuPreferenceManager!!.selectedLanguage.equals("hi")) {
            val url = App.remoteConfig.getGetWhatsappReportHinVoiceOverUrl()
            this.speakUrlRecording(url, this)
        }else{
            val url = App.remoteConfig.getGetWhatsappReportEngVoiceOverUrl()
            this.speakUrlRecording(url, this)
        }
    }

    /**
     * Logs the event, then builds a WhatsApp send URL from the remote-config number and a
     * URL-encoded preset menu message (spaces become + and newlines %0A), and opens it with
     * ACTION_VIEW.
     */
    private fun whatsAppchat() {
        App.eventLogger?.logEvent("WhatsApp_hamburger")
        val phoneNbr = App.remoteConfig.whatsappNo
        val message = "Hi, I’m a Tinylearn app user and want to enquire about choose \n" +
                "1) Syllabus \n" +
                "2) Subscription\n" +
                "3) Technical issues I’m facing\n" + "4) My child progress"

        val url = "https://api.whatsapp.com/send?phone=$phoneNbr&text=${
            URLEncoder.encode(message, "utf-8")
        }"
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)

    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
