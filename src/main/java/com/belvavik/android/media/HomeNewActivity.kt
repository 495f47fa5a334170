/*
 * Runs the home screen. It has three tabs: video shows, practice topics and math chapters. A tab
 * click sets fetchType, recolours the header, then clears the shared list factories and requests
 * content. Category lists arrive on categoryFetchedPublishSubject, and each category becomes one
 * fetchTitle or fetchTopics request. Each reply is dropped unless fetchType still matches the tab
 * that asked for it. A child-profile change pushed into childProfileChangePublishSubject stores
 * the profile and refetches categories, avatar and math course. The screen also runs a greeting, a
 * looping tab highlight, the tutorial prompts, a subscription check on each resume and a cleanup
 * of cached audio files.
 */
package com.belvavik.android.media

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.belvavik.android.R
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.common.CategoryData
import com.belvavik.android.common.ChapterData
import com.belvavik.android.common.ChapterResponse
import com.belvavik.android.common.EnglishTopics
import com.belvavik.android.common.HomeData
import com.belvavik.android.common.MathCourseResponse
import com.belvavik.android.common.SubscriptionResponse
import com.belvavik.android.common.TitleResponse
import com.belvavik.android.common.TopicResponse
import com.belvavik.android.common.UpdateStatus
import com.belvavik.android.common.VerizonData
import com.belvavik.android.config.App
import com.belvavik.android.course.english.EnglishPracticeActivity
import com.belvavik.android.course.maths.MathPracticeActivity
import com.belvavik.android.network.HttpResponseHandler
import com.belvavik.android.user.ChildModel
import com.belvavik.android.user.ChildProfileChooserFragment
import com.belvavik.android.utils.CommonUtils
import com.belvavik.android.utils.applyLanguage
import com.belvavik.android.utils.dismissLoading
import com.belvavik.android.utils.dpToPixel
import com.belvavik.android.utils.showDialog
import com.belvavik.android.utils.stopRecording

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotterknife.bindView

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetSequence

import unnamed.SideBarFragment

/**
 * Implements both provider interfaces, so fragments can push a new child profile through the
 * subject and trigger a language reload through getProfileChange.
 */
class HomeNewActivity : BaseActivity(), ProfileChangeProvider, LanguageChangeProvider {

    private val menuImageView: ImageView by bindView(R.id.menu)
    private val avatarImageView: ImageView by bindView(R.id.child)
    private val learnByPractice: TextView by bindView(R.id.learnByPractice)
    private val comingSoon: ImageView by bindView(R.id.comingSoon)
    private val learnByVideo: TextView by bindView(R.id.learnByVideo)
    private val learnByMath: TextView by bindView(R.id.learnByMath)
    private val headerFrame: FrameLayout by bindView(R.id.headerFrame)


    /**
     * Emits every child profile picked in the chooser. Its only subscriber is set in
     * initSubscription, so profiles emitted before onCreate reaches that call are not handled.
     */
    private val childProfileChangePublishSubject: PublishSubject<ChildModel> = PublishSubject.create()

    /**
     * Key names sent with pushUserProfile in setUserIdentityForCleverTap.
     */
    private val identityKey = "Identity"
    private val msgPushKey = "MSG-push"

    override fun getProfileChangePublishSubject(): PublishSubject<ChildModel>
        = childProfileChangePublishSubject

    /**
     * Applies the stored language, lowercased (for example "HI" becomes "hi"), to this activity's
     * resources and then reloads the categories so their titles come back in that language. It
     * throws if no language is stored, because of the !! on selectedLanguage.
     */
    override fun getProfileChange() {
        val language = lattuPreferenceManager.selectedLanguage!!.lowercase()
        val appEvent = HashMap<String, Any>()
        appEvent["selected language"] = language
        logEvents("Language_Change", appEvent)
        val resources = resources
        val dm = resources.displayMetrics
        val conf = resources.configuration
        conf.setLocale(Locale(language))
        // updateConfiguration changes the resources in place without recreating the activity, so
        // views already on screen keep their old strings until they are set again.
        resources.updateConfiguration(conf, dm)
        fetchCategories()
    }

    private val recyclerView: RecyclerView by bindView(R.id.rv_parent)
    private val recreateActivity: PublishSubject<Unit> = PublishSubject.create()
    /**
     * Each call adds one more subscriber that applies the stored language to the resources. Unlike
     * getProfileChange, it does not refetch any data.
     */
    fun recreateActivity(): PublishSubject<Unit> {
        recreateActivity.subscribe {
            val language = lattuPreferenceManager.selectedLanguage!!.lowercase()
            val appEvent = HashMap<String, Any>()
            appEvent["selected language"] = language
            logEvents("Language_Change", appEvent)
            val resources = resources
            val dm = resources.displayMetrics
            val conf = resources.configuration
            conf.setLocale(Locale(language))
            resources.updateConfiguration(conf, dm)
        }
        return recreateActivity
    }

    private var auth: FirebaseAuth? = null
    private var drawerLayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null
    /**
     * These fields are public and none of them is private. fetchType holds "show", "topic" or
     * "math" and decides which list replies are shown. toBeBlinked and blinkingPosition drive the
     * tab-highlight loop.
     */
    var isEpisodeNextActivity: Boolean = true
    var tts: TextToSpeech? = null
    var toBeBlinked: Boolean = true
    var blinkingPosition: Int = 1
    var fetchType = "show"
    /**
     * Created on the thread that builds the activity, which is the main thread, so every
     * blinkingEffect step posted here runs on the main thread.
     */
    private val blinkingHandler = Handler()

    /**
     * Order matters here. The layout is set first, so bindView can find the views. The drawer and
     * tutorial come next, and initSubscription runs last, outside the try block, so its listeners
     * and first fetches happen even when a step above throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_new)
        // Calls speakGreeting once, on the main thread, 1000 ms from now. By then onCreate has
        // returned, so tts has been assigned if the try block got that far.
        Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe { speakGreeting() }
        try {
            val languageTobeLoad = lattuPreferenceManager.selectedLanguage
            applyLanguage(languageTobeLoad, baseContext)
            setUpDrawer()
            if (App.remoteConfig.inAppTutorialFlag) {
                // When the tutorial is due, showCasePrompt wires the header click listeners only
                // after its last prompt ends. Otherwise they are wired at once.
                if (lattuPreferenceManager.showCaseStatus) showCasePrompt() else addClickListener()
            } else
                addClickListener()

            FirebaseApp.initializeApp(this)
            setCurrentProfileAvatar()
            application.stopRecording()
            // Whatever language the app uses, the engine is set to Hindi once it reports a status
            // other than ERROR.
            tts = TextToSpeech(this, TextToSpeech.OnInitListener { status ->
                if (status != TextToSpeech.ERROR) {
                    tts!!.language = Locale.forLanguageTag("hi")
                }
            })

        } catch (e: RuntimeException) {
        }
        // A RuntimeException in the block above is swallowed, and setup carries on without the
        // missing steps.
        initSubscription()
    }

    private fun initSubscription() {
        // Stores the chosen child both as JSON and as an id. The three refreshes that follow read
        // that id, so they have to run after these two writes.
        childProfileChangePublishSubject.subscribe({ childModel ->
            val gsonObj = Gson().toJson(childModel)
            lattuPreferenceManager.setCurrentChildProfile(gsonObj)
            lattuPreferenceManager.currentChildId = childModel.id!!
            fetchCategories()
            setCurrentProfileAvatar()
            fetchMathCourse()
        },
                { throwable -> throwable.printStackTrace() })

        // Each tab handler first sets toBeBlinked to false, which stops the highlight loop at its
        // next tick. It then sets fetchType through its background method before fetching, so
        // replies already in flight are judged against the new tab.
        learnByPractice.setOnClickListener {
            logEvent("Practice_Questions")
            toBeBlinked = false
            showTopicBackground()
            fetchCategories()
        }

        learnByVideo.setOnClickListener {
            toBeBlinked = false
            showVideoBackground()
            fetchCategories()
        }

        learnByMath.setOnClickListener {
            logEvent("Practice_math")
            toBeBlinked = false
            showMathBackground()
            fetchMathChapters()
        }

        // For each category, this picks the title or topic request by fetchType and picks the
        // Hindi or English name by the selected language. Languages other than "hi" and "en", and
        // the "math" fetchType, issue no request at all. Categories are handled one by one, so one
        // list of N categories starts N requests.
        categoryFetchedPublishSubject.subscribe {
            val categories = ArrayList<CategoryData>()
            categories.addAll(it)
            for (data in categories) {
                if (fetchType == "show") {
                    if (lattuPreferenceManager.selectedLanguage.equals("hi")) {
                        fetchTitle(data.categoryId, data.name_hi, data.weight)
                    } else if (lattuPreferenceManager.selectedLanguage.equals("en")) {
                        fetchTitle(data.categoryId, data.name_en, data.weight)
                    }
                } else if (fetchType == "topic") {
                    if (lattuPreferenceManager.selectedLanguage.equals("hi")) {
                        fetchTopics(data.categoryId, data.name_hi, data.weight)
                    } else if (lattuPreferenceManager.selectedLanguage.equals("en")) {
                        fetchTopics(data.categoryId, data.name_en, data.weight)
                    }
                }
            }
        }
        // These start-up steps run once, after the listeners are in place. fetchType starts as
        // "show", so the first category load fetches titles.
        checkPlayStoreReviewInitialisation()
        blinkingEffect()
        fetchCategories()
        logEvent("Title_Screen")
        fetchVerizonData()
        checkIfAssetsAreToBeDeleted()
        fetchMathCourse();
    }

    /**
     * Makes sure a Firebase user exists by signing in anonymously when nobody is signed in. A
     * failed sign-in only prints its stack trace.
     */
    private fun checkPlayStoreReviewInitialisation() {
        auth = FirebaseAuth.getInstance()

        // if the current user is not logged in
        if (auth!!.currentUser == null) {
            // login anonymously
            auth!!.signInAnonymously()
                .addOnCompleteListener(this) { task ->
                    if (!task.isSuccessful) {
                        task.exception?.printStackTrace()
                    }
                }
        }
    }

    /**
     * Refreshes whether the account is active. A 200 reply and a 402 reply both carry a hasExpired
     * flag, and active means not expired. The trial message is stored only when the account has
     * expired. Any other HTTP code marks the account inactive, while a network failure leaves the
     * stored values unchanged.
     */
    private fun fetchSubscriptionDetails() {
        val call = lattuApiRepository.getSubscription()
        call.enqueue(object : Callback<SubscriptionResponse> {
            override fun onResponse(call: Call<SubscriptionResponse>, response: Response<SubscriptionResponse>) {
                if (response.isSuccessful) {
                    val responseBody = response.body()!!
                    lattuPreferenceManager.setActiveAccount(!responseBody.data.hasExpired)
                    if (responseBody.data.hasExpired) {
                        lattuPreferenceManager.setTrialText(responseBody.message)
                    }
                } else if (response.code() == 402){
                    // paymentErrorCoverter turns the 402 error body into the same response shape
                    // as a success body. The !! throws if it returns null.
                    val data = paymentErrorCoverter(response.errorBody()!!)!!
                    lattuPreferenceManager.setActiveAccount(!data.data.hasExpired)
                    if (data.data.hasExpired) {
                        lattuPreferenceManager.setTrialText(data.message)
                    }
                }else {
                    lattuPreferenceManager.setActiveAccount(false)
                }
            }

            override fun onFailure(call: Call<SubscriptionResponse>, t: Throwable) {

            }
        })


    }

    /**
     * Stores the id of the child's first course as the math course id. If the child has no course
     * yet, addChildCourse creates one and then calls this method again to read it.
     * fetchMathChapters depends on the id stored here.
     */
    private fun fetchMathCourse(){
        val call = lattuApiRepository.getMathCourse(lattuPreferenceManager.currentChildId.toString())
        call.enqueue(object : Callback<MathCourseResponse> {
            override fun onResponse(call: Call<MathCourseResponse>, response: Response<MathCourseResponse>) {
                if (response.isSuccessful) {
                    val responseBody = response.body()!!
                    if(responseBody.data?.childCourse!!.isNotEmpty()){
                        lattuPreferenceManager.setMathCourseId(responseBody.data?.childCourse!![0].courseId.toString())
                    }else {
                        addChildCourse()
                    }
                }
            }
            override fun onFailure(call: Call<MathCourseResponse>, t: Throwable) {

            }
        })
    }

    /**
     * Only a successful reply starts the re-read. A failed call or a non-2xx reply leaves the math
     * course id unset.
     */
    fun addChildCourse() {
        val call = lattuApiRepository.addChildCourse(lattuPreferenceManager.currentChildId.toString())
        call.enqueue(object : Callback<UpdateStatus> {
            override fun onResponse(call: Call<UpdateStatus>, response: Response<UpdateStatus>) {
                if (response.isSuccessful) {
                    fetchMathCourse()
                }
            }

            override fun onFailure(call: Call<UpdateStatus>, t: Throwable) {

            }
        })
    }

    /**
     * The three tab methods share one pattern: the selected tab gets black text and a black top
     * drawable, the other two get white, and the header takes that tab's colour.
     * compoundDrawables[1] is the top drawable, and setTint throws if a tab has none.
     */
    fun showVideoBackground() {
        fetchType = "show"
        headerFrame.setBackgroundColor(resources.getColor(R.color.header_light_blue))
        learnByVideo.setTextColor(resources.getColor(R.color.black))
        learnByPractice.setTextColor(resources.getColor(R.color.white))
        learnByMath.setTextColor(resources.getColor(R.color.white))
        learnByVideo.compoundDrawables[1].setTint(resources.getColor(R.color.black))
        learnByPractice.compoundDrawables[1].setTint(resources.getColor(R.color.white))
        learnByMath.compoundDrawables[1].setTint(resources.getColor(R.color.white))
    }

    /**
     * Setting fetchType to "topic" makes the category subscriber call fetchTopics, and it makes
     * fetchTitle ignore its replies.
     */
    fun showTopicBackground() {
        fetchType = "topic"
        headerFrame.setBackgroundColor(resources.getColor(R.color.header_light_yellow))
        learnByVideo.setTextColor(resources.getColor(R.color.white))
        learnByPractice.setTextColor(resources.getColor(R.color.black))
        learnByMath.setTextColor(resources.getColor(R.color.white))
        learnByVideo.compoundDrawables[1].setTint(resources.getColor(R.color.white))
        learnByPractice.compoundDrawables[1].setTint(resources.getColor(R.color.black))
        learnByMath.compoundDrawables[1].setTint(resources.getColor(R.color.white))
    }

    fun showMathBackground() {
        // The math tab has its own fetchType, so title and topic replies are not shown on it.
        fetchType = "math"
        headerFrame.setBackgroundColor(resources.getColor(R.color.header_light_pink))
        learnByVideo.setTextColor(resources.getColor(R.color.white))
        learnByPractice.setTextColor(resources.getColor(R.color.white))
        learnByMath.setTextColor(resources.getColor(R.color.black))
        learnByVideo.compoundDrawables[1].setTint(resources.getColor(R.color.white))
        learnByPractice.compoundDrawables[1].setTint(resources.getColor(R.color.white))
        learnByMath.compoundDrawables[1].setTint(resources.getColor(R.color.black))
    }

    /**
     * Highlights one tab per tick, 1 → 2 → 3 → 1. For example, when blinkingPosition is 1, all
     * tabs are reset to white, the video tab is turned black and the position moves to 2. The next
     * tick, 1000 ms later, highlights practice.
     */
    private fun blinkingEffect() {
        if (toBeBlinked) {
            learnByVideo.setTextColor(resources.getColor(R.color.white))
            learnByPractice.setTextColor(resources.getColor(R.color.white))
            learnByMath.setTextColor(resources.getColor(R.color.white))

            learnByVideo.compoundDrawables[1].setTint(resources.getColor(R.color.white))
            learnByPractice.compoundDrawables[1].setTint(resources.getColor(R.color.white))
            learnByMath.compoundDrawables[1].setTint(resources.getColor(R.color.white))

            if (blinkingPosition == 1) {
                blinkingPosition = 2
                learnByVideo.setTextColor(resources.getColor(R.color.black))
                learnByVideo.compoundDrawables[1].setTint(resources.getColor(R.color.black))
            } else if (blinkingPosition == 2) {
                blinkingPosition = 3
                learnByPractice.setTextColor(resources.getColor(R.color.black))
                learnByPractice.compoundDrawables[1].setTint(resources.getColor(R.color.black))
            } else if (blinkingPosition == 3) {
                blinkingPosition = 1
                learnByMath.setTextColor(resources.getColor(R.color.black))
                learnByMath.compoundDrawables[1].setTint(resources.getColor(R.color.black))
            }
            // Re-posts itself every 1000 ms. The loop ends when a tab click sets toBeBlinked to
            // false, so the highlight left on screen is whatever the click handler sets, or when
            // onDestroy removes the pending post.
            blinkingHandler.postDelayed({
                blinkingEffect()
            }, 1000)
        }
    }


    /**
     * Stores the response body on the App instance. Network exceptions and HTTP errors go to
     * HttpResponseHandler.
     */
    private fun fetchVerizonData() {
        val verizonCall = lattuApiRepository.fetchVerizonData()
        verizonCall.enqueue(object : Callback<VerizonData> {
            override fun onFailure(call: Call<VerizonData>, t: Throwable) {
                HttpResponseHandler.handleClientNetworkException(t, this@HomeNewActivity)
            }

            override fun onResponse(call: Call<VerizonData>, response: Response<VerizonData>) {
                if (response.isSuccessful) {
                    if (response.body() != null) {
                        val application = application as App
                        application.verizonData = response.body()!!
                    }
                } else {
                    HttpResponseHandler.handleHttpNetworkResponse(response, true,
                        this@HomeNewActivity, null)
                }
            }
        })
    }


    /**
     * Puts the side bar fragment in the drawer. The prompt that explains the drawer is shown each
     * time the drawer opens, as long as its flag in preferences is still set.
     */
    private fun setUpDrawer() {
        drawerLayout = findViewById(R.id.drawer)
        navigationView = findViewById(R.id.nav_view)
        openFragment()
        drawerLayout!!.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {

            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }

            // Sets the closed drawer view back to VISIBLE.
            override fun onDrawerClosed(drawerView: View) {
                drawerView.visibility = View.VISIBLE
            }

            override fun onDrawerOpened(drawerView: View) {
                showNavBarPrompt()
            }
        })

    }

    /**
     * Shows a two-step tutorial on the side-bar entries, once. While it runs, the two labels use
     * short text, centred, with no padding, so the prompt's focal area fits them. When the second
     * prompt is pressed or dismissed, the full text, left gravity and a 10 dp left padding come
     * back, and the flag is cleared so the tutorial does not show again.
     */
    fun showNavBarPrompt() {
        if (lattuPreferenceManager.navBarShowCaseStatus) {
            val referAndEarnTextView = findViewById<TextView>(R.id.refer_and_earn)
            referAndEarnTextView.gravity = Gravity.CENTER
            val childProgressTextView = findViewById<TextView>(R.id.child_progress)
            childProgressTextView.gravity = Gravity.CENTER

            referAndEarnTextView.text = resources.getString(R.string.refer_and_earn_short)
            childProgressTextView.text = resources.getString(R.string.child_progress)

            referAndEarnTextView.setPadding(0, 0, 0, 0)
            childProgressTextView.setPadding(0, 0, 0, 0)


            val navBarPromptSequence = MaterialTapTargetSequence()
            // The first prompt is clipped to sideBarView, so it does not draw over the rest of the
            // screen.
            navBarPromptSequence.addPrompt(MaterialTapTargetPrompt.Builder(this, R.style.MaterialTapTargetPromptTheme)
                .setTarget(referAndEarnTextView)
                .setPrimaryText(R.string.refer_and_earn)
                .setSecondaryText(R.string.refer_and_earn_desc)
                .setClipToView(findViewById(R.id.sideBarView))
                .setPrimaryTextTypeface(ResourcesCompat.getFont(this, R.font.helvetica_65w))
                .setSecondaryTextTypeface(ResourcesCompat.getFont(this, R.font.helvetica_45w))
                .setAnimationInterpolator(FastOutSlowInInterpolator())
                .setPromptBackground(DimmedPromptBackground())
                .create())
                .addPrompt(MaterialTapTargetPrompt.Builder(this, R.style.MaterialTapTargetPromptTheme_MenuTarget)
                    .setTarget(childProgressTextView)
                    .setPrimaryText(R.string.child_progress)
                    .setSecondaryText(R.string.child_progress_desc)
                    .setPrimaryTextTypeface(ResourcesCompat.getFont(this, R.font.helvetica_65w))
                    .setSecondaryTextTypeface(ResourcesCompat.getFont(this, R.font.helvetica_45w))
                    .setAnimationInterpolator(FastOutSlowInInterpolator())
                    .setPromptBackground(DimmedPromptBackground())
                    .setPromptStateChangeListener(MaterialTapTargetPrompt.PromptStateChangeListener { prompt, state ->
                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_DISMISSING) {
                            referAndEarnTextView.text = resources.getString(R.string.refer_and_earn)
                            childProgressTextView.text = resources.getString(R.string.child_progress_text)
                            referAndEarnTextView.gravity = Gravity.LEFT
                            childProgressTextView.gravity = Gravity.LEFT
                            referAndEarnTextView.setPadding(dpToPixel(this@HomeNewActivity, 10, this@HomeNewActivity), 0, 0, 0)
                            childProgressTextView.setPadding(dpToPixel(this@HomeNewActivity, 10, this@HomeNewActivity), 0, 0, 0)
                            lattuPreferenceManager.navBarShowCaseStatus = false
                        }
                    }))
                .show()
        }

    }

    /**
     * Swaps in a fresh SideBarFragment. A RuntimeException from the commit, for example one thrown
     * after the activity state is saved, is swallowed.
     */
    private fun openFragment() {
        try {
            supportFragmentManager.beginTransaction()
                .replace(R.id.sidebar_container, SideBarFragment.newInstance())
                .commit()
        } catch (ex: RuntimeException) {
        }

    }

    /**
     * Starts a fresh category load for the current tab and child. The order matters.
     */
    private fun fetchCategories() {
        comingSoon.visibility = View.INVISIBLE
        // Cancels every call queued or running on the shared OkHttp client, including title and
        // topic requests left over from the last tab. Their callbacks see isCanceled and skip the
        // error handling.
        App.getClient()!!.dispatcher().cancelAll()
        // The lists are emptied before the adapter is told to redraw, so the old rows disappear
        // before the new replies arrive.
        ShowDataFactory.clearListData()
        TopicDataFactory.clearListData()
        if (recyclerView != null) {
            if (recyclerView.adapter != null) {
                recyclerView.adapter!!.notifyDataSetChanged()
            }
        }
        // Loads categories for the current child id. The list that comes back is expanded by the
        // categoryFetchedPublishSubject subscriber in initSubscription.
        fetchCategoryList(lattuPreferenceManager.currentChildId)
    }

    /**
     * Loads the chapters of the stored math course into a 3-column grid, or shows the comingSoon
     * image when the course has no chapters. It throws if fetchMathCourse has not yet stored a
     * course id, because mathCourseId is dereferenced with !!.
     */
    fun fetchMathChapters() {
        comingSoon.visibility = View.INVISIBLE
        App.getClient()!!.dispatcher().cancelAll()
        ShowDataFactory.clearListData()
        TopicDataFactory.clearListData()
        progressBar.visibility = View.VISIBLE
        val call = this.lattuApiRepository.getCourseChapters(lattuPreferenceManager.mathCourseId!!)
        call.enqueue(object : Callback<ChapterResponse> {
            override fun onResponse(call: Call<ChapterResponse>, response: Response<ChapterResponse>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    if (responseBody != null) {
                        if (responseBody.data.chapters.isNotEmpty()) {
                            initMathRecycler(responseBody.data.chapters)
                        } else {
                            comingSoon.visibility = View.VISIBLE
                        }
                    }
                } else {
                    // A call cancelled by a later tab switch is ignored here, so leaving a tab
                    // raises no error.
                    if (!call.isCanceled) {
                        HttpResponseHandler.handleHttpNetworkResponse(response, true, this@HomeNewActivity, null)
                    }
                }
            }

            override fun onFailure(call: Call<ChapterResponse>, t: Throwable) {
                if (!call.isCanceled) {
                    dismissLoading(progressBar, this@HomeNewActivity)
                    HttpResponseHandler.handleClientNetworkException(t, this@HomeNewActivity)
                }
            }
        })
    }

    /**
     * Each call replaces the layout manager and adapter. A tapped chapter opens
     * MathPracticeActivity, with its id and title as extras.
     */
    private fun initMathRecycler(chaptersList: List<ChapterData>) {
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = MathChapterAdapter(chaptersList)
        val chapterAdapter: MathChapterAdapter = recyclerView.adapter as MathChapterAdapter
        chapterAdapter.getChapterPublishSubject().subscribe({ chapter ->
            val mIntent = Intent(this, MathPracticeActivity::class.java)
            val bundle = Bundle()
            bundle.putInt("com.belvavik.android_chapter_id", chapter.chapterId)
            bundle.putString("com.belvavik.android_chapter_name", chapter.title)
            mIntent.putExtras(bundle)
            startActivity(mIntent)
        })
    }

    /**
     * Requests the shows for one category in the selected language and for the current child.
     */
    private fun fetchTitle(categoryId: Int, categoryName: String, priority: Int) {
        progressBar.visibility = View.VISIBLE
        val call = this.lattuApiRepository.fetchTitles(lattuPreferenceManager.selectedLanguage!!,
            lattuPreferenceManager.currentChildId,
            categoryId)
        call.enqueue(object : Callback<TitleResponse> {
            override fun onResponse(call: Call<TitleResponse>, response: Response<TitleResponse>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    // A reply is accepted only when status is "success" and message is null. It is
                    // then added only if the show tab is still selected, because a tab switch can
                    // land between the request and its reply.
                    if (responseBody != null && responseBody.status == "success" && responseBody.message == null) {
                        if (fetchType == "show") {
                            val shows = ArrayList<HomeData>()
                            shows.addAll(responseBody.data)
                            addGridShowData(shows, categoryName, priority)
                        }
                    }
                } else {
                    if (!call.isCanceled) {
                        HttpResponseHandler.handleHttpNetworkResponse(response, true, this@HomeNewActivity, null)
                    }
                }
            }

            override fun onFailure(call: Call<TitleResponse>, t: Throwable) {
                if (!call.isCanceled) {
                    dismissLoading(progressBar, this@HomeNewActivity)
                    HttpResponseHandler.handleClientNetworkException(t, this@HomeNewActivity)
                }
            }
        })
    }

    /**
     * The topic version of fetchTitle. Here success is signalled by message == "success", not by
     * status.
     */
    fun fetchTopics(categoryId: Int, categoryName: String, priority: Int) {
        progressBar.visibility = View.VISIBLE
        val call = lattuApiRepository.getTopics(lattuPreferenceManager.currentChildId.toString(), categoryId.toString())
        call.enqueue(object : Callback<TopicResponse> {
            override fun onResponse(call: Call<TopicResponse>, response: Response<TopicResponse>) {
                progressBar.visibility = View.GONE
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    if (responseBody != null && responseBody.message == "success") {
                        // Topic replies that arrive after the user has moved to another tab are
                        // dropped here.
                        if (fetchType == "topic") {
                            val englishTopics = responseBody.data.englishTopics
                            val topics = ArrayList<EnglishTopics>()
                            topics.addAll(englishTopics)
                            addGridTopicData(topics, categoryName, priority)
                        }
                    }
                } else {
                    if (!call.isCanceled) {
                        HttpResponseHandler.handleHttpNetworkResponse(response, true, this@HomeNewActivity, null)
                    }
                }
            }

            override fun onFailure(call: Call<TopicResponse>, t: Throwable) {
                if (!call.isCanceled) {
                    dismissLoading(progressBar, this@HomeNewActivity)
                    HttpResponseHandler.handleClientNetworkException(t, this@HomeNewActivity)
                }
            }
        })


    }

    /**
     * Each non-empty category is added to ShowDataFactory under its name and weight, and the
     * recycler is then rebuilt. With three categories, the adapter can be recreated up to three
     * times, in whatever order the replies arrive. Empty categories are skipped, so they get no
     * row.
     */
    private fun addGridShowData(shows: ArrayList<HomeData>, categoryName: String, priority: Int) {
        if (shows.size != 0) {
            ShowDataFactory.setListData(shows, categoryName, priority)
            initShowRecycler()
        }
    }

    private fun addGridTopicData(topics: ArrayList<EnglishTopics>, categoryName: String, priority: Int) {
        if (topics.size != 0) {
            // The fourth argument passed to setListData is always an empty string here.
            TopicDataFactory.setListData(topics, categoryName, priority, "")
            initTopicRecycler()
        }
    }

    /**
     * Looks up a drawable whose name is the lowercased avatar field, so "Lion" maps to
     * R.drawable.lion. getIdentifier returns 0 when there is no such drawable. The !! throws when
     * avatar is null.
     */
    private fun setAvatar(profile: ChildModel) {
        avatarImageView.setImageResource(resources.getIdentifier(profile.avatar!!.lowercase(), "drawable", packageName))
    }

    /**
     * Reads the stored child profile JSON and shows its avatar. When a name is present, it also
     * registers the user's identity. A null or empty stored profile leaves the avatar as it is.
     */
    private fun setCurrentProfileAvatar() {
        val profile: ChildModel
        val currentProfile = lattuPreferenceManager.currentChildProfile
        if (!(currentProfile.isNullOrEmpty())) {
            profile = Gson().fromJson(currentProfile, ChildModel::class.java)
            if (profile != null && profile.name != null) {
                setUserIdentityForCleverTap(profile.name!!)
            }
            setAvatar(profile)
        }
    }

    private fun setUserIdentityForCleverTap(name: String) {
        if (lattuPreferenceManager != null) {
            // The identity is the registered mobile number, an underscore and the child name, in
            // the form <number>_<name>.
            pushUserProfile(identityKey, lattuPreferenceManager.registeredMobileNumber.toString() + "_" + name)
            pushUserProfile(msgPushKey, true)
            // Sends the current FCM token with the profile; on a fresh install it may not be
            // available yet, and then none is sent.
            FirebaseInstanceId.getInstance().token?.let { pushFcmRegistrationId(it, true) }
        }

    }

    /**
     * Wires the menu icon to open the drawer from the start edge, only if it is closed, and the
     * avatar to open the child profile chooser. It is called from onCreate or at the end of the
     * tutorial.
     */
    internal fun addClickListener() {
        menuImageView.setOnClickListener {
            if (!drawerLayout!!.isDrawerOpen(Gravity.START)) {
                drawerLayout!!.openDrawer(Gravity.START)
            }
        }

        avatarImageView.setOnClickListener {
            logEvent("Title_Screen_ShowNameIcons")
            val profileChooserFragment = ChildProfileChooserFragment()
            profileChooserFragment.show(supportFragmentManager, "child_profile")
        }
    }

    /**
     * Two prompts in a row: the avatar, which switches the child profile, and then the menu icon.
     */
    private fun showCasePrompt() {
        val promptSequence = MaterialTapTargetSequence()
        promptSequence.addPrompt(MaterialTapTargetPrompt.Builder(this, R.style.MaterialTapTargetPromptTheme_MenuTarget)
            .setTarget(findViewById(R.id.child))
            .setPrimaryText(R.string.switch_child_profile)
            .setSecondaryText(R.string.switch_child_profile_desc)
            .setFocalPadding(R.dimen.focal_to_text_padding)
            .setPrimaryTextTypeface(ResourcesCompat.getFont(this, R.font.helvetica_65w))
            .setSecondaryTextTypeface(ResourcesCompat.getFont(this, R.font.helvetica_45w))
            .setAnimationInterpolator(FastOutSlowInInterpolator())
            .setPromptBackground(DimmedPromptBackground())
            .create())
            .addPrompt(MaterialTapTargetPrompt.Builder(this, R.style.MaterialTapTargetPromptTheme_MenuTarget)
                .setTarget(findViewById(R.id.menu))
                .setPrimaryText(R.string.parent_section)
                .setSecondaryText(R.string.parent_section_desc)
                .setPrimaryTextTypeface(ResourcesCompat.getFont(this, R.font.helvetica_65w))
                .setSecondaryTextTypeface(ResourcesCompat.getFont(this, R.font.helvetica_45w))
                .setAnimationInterpolator(FastOutSlowInInterpolator())
                .setPromptBackground(DimmedPromptBackground())
                .setFocalPadding(R.dimen.focal_to_text_padding)
                .setPromptStateChangeListener(MaterialTapTargetPrompt.PromptStateChangeListener { prompt, state ->
                    // once the tutorial is over, the header icons become clickable
                    if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_DISMISSING) {
                        // Clearing the flag first means the tutorial does not run on the next
                        // launch, even if something later in this callback throws.
                        lattuPreferenceManager.showCaseStatus = false
                        addClickListener()
                    }
                }))
            .show()
    }

    /**
     * Background music pauses while the screen is hidden and restarts in onResume when the music
     * setting allows.
     */
    override fun onPause() {
        super.onPause()
        CommonUtils.pauseMusic()
    }

    override fun onResume() {
        super.onResume()
        // The subscription state is checked again on every resume, so a purchase made on another
        // screen shows up when the user returns.
        fetchSubscriptionDetails()

        if (lattuPreferenceManager.musicStatus) {
            CommonUtils.playMusic(App.getAppContext(), R.raw.sound, true)
        } else
            CommonUtils.stopMusic()
        // Sets the JVM default locale and the base context's resources to the stored language each
        // time the screen returns.
        val lan = lattuPreferenceManager.selectedLanguage
        Locale.setDefault(Locale(lan))
        val config = Configuration()
        config.locale = Locale(lan)
        baseContext.resources.updateConfiguration(config,
            baseContext.resources.displayMetrics)
    }

    /**
     * Removes the pending highlight tick, which would otherwise keep posting itself, and shuts
     * down the speech engine.
     */
    override fun onDestroy() {
        super.onDestroy()
        blinkingHandler.removeCallbacksAndMessages(null)
        if (tts != null) {
            tts?.shutdown()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Builds a vertical list over ShowDataFactory.parents. Each call adds another item touch
     * listener, and none of them intercepts events.
     */
    private fun initShowRecycler() {
        recyclerView.setBackgroundColor(resources.getColor(R.color.white))
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = CategoryShowAdapter(ShowDataFactory.parents, this@HomeNewActivity)
        recyclerView.setHasFixedSize(true)
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = false

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })
    }

    /**
     * The topic list matches the show list, except that a tapped topic opens
     * EnglishPracticeActivity in "practice" mode with the topic's id and title.
     */
    private fun initTopicRecycler() {
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = CategoryTopicAdapter(TopicDataFactory.parents, this@HomeNewActivity)
        val topicAdapter: CategoryTopicAdapter = recyclerView.adapter as CategoryTopicAdapter

        topicAdapter.topicPublishSubject.subscribe { topic ->
            val mIntent = Intent(this, EnglishPracticeActivity::class.java)
            val bundle = Bundle()
            bundle.putString("learn_by_practice_type", "practice")
            bundle.putInt("com.belvavik.android_topic_id", topic.topicId)
            bundle.putString("com.belvavik.android_topic_name", topic.title)

            mIntent.putExtras(bundle)
            startActivity(mIntent)
        }


        recyclerView.setHasFixedSize(true)
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = false

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })
    }

    /**
     * Speaks a greeting for the current child, picked by hour of day. For example, hour 14 gives
     * "Good Afternoon " followed by the child's name. HOUR_OF_DAY is always 0..23, so the else
     * branch is never taken. A child id of 0 skips the greeting.
     */
    fun speakGreeting() {
        if (lattuPreferenceManager.currentChildId != 0) {
            val cal = Calendar.getInstance()
            val timeOfDay = cal.get(Calendar.HOUR_OF_DAY)
            var greeting: String = when (timeOfDay) {
                in 0..11 -> "Morning"
                in 12..15 -> "Afternoon"
                in 16..23 -> "Evening"
                else -> ""
            }
            // The greeting relies on a stored profile; a missing or malformed profile JSON makes
            // fromJson fail or return null here.
            val currentChild: ChildModel = Gson().fromJson(lattuPreferenceManager.currentChildProfile, ChildModel::class.java)
            greeting = "Good " + greeting + " " + currentChild.name
            val params = HashMap<String, String>()
            tts?.speak(greeting,TextToSpeech.QUEUE_FLUSH,params)
        }
    }

    /**
     * Clears cached audio files when the files folder grows past a limit, or when remote config
     * asks for a new cleanup round.
     */
    fun checkIfAssetsAreToBeDeleted() {
        val filePath = getExternalFilesDir(null)
        val directoryPath = filePath!!.path
        val sizeInKb = folderSize(directoryPath) / 1024

        val runtime = Runtime.getRuntime()
        // Runtime.totalMemory is the current Java heap size, here in KB, not the device storage
        // size.
        val totalMemory = runtime.totalMemory() / 1024

        val memPercent = totalMemory * App.remoteConfig.maxPercentTotalMemory / 100

        // The limit is the smaller of a percentage of the heap and a fixed cap. For example, a
        // 262144 KB heap at 10 % gives 26214 KB, and a cap of 20000 lowers the limit to 20000. A
        // 25000 KB folder then triggers deletion.
        val memPercentMin = memPercent.coerceAtMost(App.remoteConfig.maxAssetFolderSize)

        var deleteAssetVersionCode = App.remoteConfig.deleteAssetVersionCode

        var lastDeletedAssetversionCode = lattuPreferenceManager.deleteAssetVersionCode
        if (sizeInKb > memPercentMin || deleteAssetVersionCode > lastDeletedAssetversionCode) {
            // Storing the remote version code means a cleanup request runs once per code, until a
            // higher code is sent.
            lattuPreferenceManager.deleteAssetVersionCode = deleteAssetVersionCode
            deleteMp3SharedPreference()
        }
    }

    /**
     * Adds up file sizes under the folder, recursing into subfolders, and returns the total in
     * bytes.
     */
    fun folderSize(directoryPath: String): Long {
        var length: Long = 0
        for (file in File(directoryPath).listFiles()) {
            if (file.isFile) length += file.length()
            else
                length += folderSize(file.absolutePath)
        }
        return length
    }

    /**
     * Goes through every stored preference entry and passes it to deleteMp3File. Only entries
     * whose key matches the media host there are touched.
     */
    fun deleteMp3SharedPreference() {
        val valueList = lattuPreferenceManager.getAllsharedPreference()
        if(valueList != null){
            for ((key, value) in valueList)  {
                deleteMp3File(key, value.toString())
            }
        }
    }


    /**
     * Removes one cached audio file and its preference entry. The key is the remote address and
     * the value is the local file URI. The entry is removed even when the file is already gone.
     */
    fun deleteMp3File(key: String, value: String) {
        if (key.contains("https://media-store.example")) {
            val uri = Uri.parse(value)
            val file = File(uri.path)

            if (file.exists()) {
                // The file is deleted through its canonical path. If it still exists afterwards,
                // the app-private deleteFile is tried with its bare name.
                val canonicalFile: File = file.canonicalFile
                canonicalFile.delete()
                if (file.exists()) {
                    applicationContext.deleteFile(file.name)
                }
            }
            lattuPreferenceManager.removeKeyValuePair(key)
        }
    }

    /**
     * Checks whether the child has practice activities left in a topic. It opens practice when
     * data.childActivities is non-empty and shows the finished dialog when it is empty. A reply
     * without "data" does nothing. HTTP errors and failures store "{}" as the activities list.
     */
    private fun fetchLearnByPracticeActivity(topicId:Int){
        progressBar.visibility = View.VISIBLE
        val call = this.lattuApiRepository.fetchLearnByPracticeActivity(lattuPreferenceManager.currentChildId.toString(), topicId.toString())
        call.enqueue(object :Callback<String>{
            override fun onResponse(call: Call<String>, response: Response<String>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val json = response.body()
                    if(json != null){
                        val obj = JSONObject(json)
                        if(obj.has("data")){
                            val dataObj = obj.getJSONObject("data")
                            val childActivities = dataObj.getJSONArray("childActivities")
                            // getJSONArray throws a JSONException when "data" has no
                            // childActivities array.
                            if(childActivities.length() >0){
                                openLearnByPractice(topicId)
                            }else{
                                showActivityFinishDialog()
                            }
                        }
                    }
                }else{
                    lattuPreferenceManager.setActivitiesList("{}")
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                showErrorMsg(t as Exception)
                progressBar.visibility = View.GONE
                lattuPreferenceManager.setActivitiesList("{}")
            }

        })
    }

    /**
     * Opens practice with only the topic id, with no name or type extras.
     */
    fun openLearnByPractice(topicId:Int){
        val intent = Intent(this@HomeNewActivity, EnglishPracticeActivity::class.java)
        intent.putExtra("com.belvavik.android_topic_id",topicId)
        startActivity(intent)
    }

    /**
     * Shows the message that the topic's questions are finished.
     */
    fun showActivityFinishDialog() {
        showDialog(
            this,
            resources.getString(R.string.question_done_try_other)
        )
    }
}
