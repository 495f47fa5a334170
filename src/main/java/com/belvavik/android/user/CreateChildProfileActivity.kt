/*
 * Runs a two-step onboarding flow that collects a child's name and then an age in fragments,
 * creates the child profile on the server and then opens the next screen. Fragments reach the
 * activity only through the four PublishSubjects returned by the provider overrides. A name
 * emission opens the age fragment, and an age emission starts the profile request. When the
 * request succeeds, the stored JSON list of child profiles is rewritten. For a first-time login,
 * the new child also becomes the current child, a stored referral code is applied if there is one,
 * and a quiz fetch decides between the quiz countdown and the home screen.
 */
package com.belvavik.android.user

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belvavik.android.R
import com.belvavik.android.common.AddUpdateChildProfileResponse
import com.belvavik.android.common.ApplyReferalCode
import com.belvavik.android.common.ApplyReferalData
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.config.App
import com.belvavik.android.media.HomeNewActivity
import com.belvavik.android.media.QuizCountDown
import com.belvavik.android.network.HttpResponseHandler
import com.belvavik.android.utils.applyLanguage
import com.belvavik.android.utils.dismissLoading
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.NoSuchElementException
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateChildProfileActivity :
    BaseActivity(), ChildProfileNavigationProvider {
    private val navigateToKidsNameViewPublishSubject = PublishSubject.create<Int>()
    private val navigateToKidsAgeViewPublishSubject = PublishSubject.create<String>()
    private val navigateToPreviousFragmentPublishSubject = PublishSubject.create<Unit>()
    private val updateChildProfilePublishSubject = PublishSubject.create<String>()
    /**
     * Holds every subscription made in navigationSubscriber.
     */
    private val compositeDisposable: ArrayList<Disposable> = arrayListOf()

    /**
     * Read from the launching intent, with false as the default; it decides the local id of the
     * new child and which screen follows a successful save.
     */
    var isFirstTimeLogin: Boolean = false
    /**
     * Filled in when the name step emits on the age subject, so it is still empty if the age step
     * is reached any other way.
     */
    var kidName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_child_profile)
        applyLanguage(lattuPreferenceManager.selectedLanguage, getBaseContext())
        intent?.let {
            isFirstTimeLogin = it.getBooleanExtra("IS_FIRST_TIME_LOGIN", false)
            // The subscriptions and the first fragment are set up only inside this block, so
            // nothing is shown when the activity has no intent.
            navigationSubscriber()
        }
    }

    /**
     * Subscribes to the age, update and back subjects, then shows the name fragment; the
     * subscriptions are in place before either fragment can emit.
     */
    private fun navigationSubscriber() {
        compositeDisposable.add(
            navigateToKidsAgeViewPublishSubject.subscribe {
                // The age prompt is played one second after the name arrives.
                Handler().postDelayed({
                    selectKidsAgeVoiceOver()
                }, 1000)
                kidName = it
                logEvent("Onboarding_age_loading")
                // The keyboard can only be hidden with the window token of a focused view, so
                // nothing is done when no view has focus.
                if (currentFocus != null) {
                    val imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(
                        currentFocus?.windowToken, 0
                    )
                }
                // showFragment adds this transaction to the back stack, so a back press returns to
                // the name fragment.
                showFragment(SelectKidsAgeFragent())
            }
        )
        compositeDisposable.add(
            updateChildProfilePublishSubject.subscribe { childAge ->
                val avatarIndex = (1..3).shuffled().first()
                val newAvatar = "avatar_$avatarIndex"

                // A first-time login always gets local id 1. Otherwise the id is one more than the
                // largest stored localId, so stored ids 1 and 3 give 4. With an empty stored list,
                // last() throws NoSuchElementException, and the catch falls back to id 1.
                val childModel = try {
                    if (isFirstTimeLogin) {
                        ChildModel(localId = 1, name = kidName, dob = childAge, avatar = newAvatar)
                    } else {
                        val newLocalId = getChildList().sortedBy { it.localId }.last().localId + 1
                        ChildModel(localId = newLocalId, name = kidName, dob = childAge, avatar = newAvatar)
                    }
                } catch (e: NoSuchElementException) {
                    ChildModel(localId = 1, name = kidName, dob = childAge, avatar = newAvatar)
                }
                // The progress bar is hidden again in both onFailure and onResponse.
                progressBar!!.visibility = View.VISIBLE
                lattuApiRepository.addUpdateChildProfile(childModel)
                    .enqueue(object : Callback<AddUpdateChildProfileResponse> {
                        override fun onFailure(
                            call: Call<AddUpdateChildProfileResponse>,
                            t: Throwable,
                        ) {
                            HttpResponseHandler.handleClientNetworkException(t, this@CreateChildProfileActivity)
                            progressBar!!.visibility = View.GONE
                        }

                        override fun onResponse(
                            call: Call<AddUpdateChildProfileResponse>,
                            response: Response<AddUpdateChildProfileResponse>,
                        ) {
                            progressBar!!.visibility = View.GONE
                            if (response.isSuccessful) {
                                val data = response.body()
                                data?.let {
                                    // The list is parsed again from preferences here, so it
                                    // reflects whatever was stored when the response arrived.
                                    val childProfiles = getChildList()
                                    // ArrayList.remove drops an entry equal to the returned
                                    // profile, so the add that follows does not leave two equal
                                    // copies.
                                    it.data?.let { it1 -> childProfiles.remove(it1) }
                                    it.data?.let { it1 -> childProfiles.add(it1) }
                                    val childModelJsonProfiles = Gson().toJson(childProfiles)
                                    // The whole list is written back as JSON; getChildList reads
                                    // the same preference.
                                    lattuPreferenceManager.setChildProfiles(childModelJsonProfiles)
                                    if (isFirstTimeLogin) {
                                        val childModelJsonProfile = it.data?.let { it1 ->
                                            Gson().toJson(it1)
                                        }
                                        lattuPreferenceManager.setCurrentChildProfile(childModelJsonProfile.toString())
                                        // fetchQuestions reads this id, so it must be set before
                                        // the quiz request is sent.
                                        lattuPreferenceManager.currentChildId =
                                            it.data!!.id!!
                                        if (lattuPreferenceManager.referralCode != "") {
                                            val applyReferralCodePayload =
                                                ApplyReferalCode(
                                                    refcode = lattuPreferenceManager.referralCode!!,
                                                    childId = lattuPreferenceManager.currentChildId
                                                )
                                            // The referral request is only enqueued;
                                            // fetchQuestions runs right after it without waiting
                                            // for its result.
                                            applyReferralCode(applyReferralCodePayload)
                                        }
                                        fetchQuestions()
                                    } else {
                                        val intent = Intent(
                                            this@CreateChildProfileActivity,
                                            HomeNewActivity::class.java
                                        )
                                        // Clearing the task leaves the home screen as the only
                                        // activity.
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        startActivity(intent)
                                        finish()
                                    }
                                }
                            } else {
                                // A non-2xx response goes to the shared handler together with the
                                // model that was sent.
                                HttpResponseHandler.handleHttpNetworkResponse(response, true, this@CreateChildProfileActivity, childModel)
                            }
                        }
                    })
            }
        )
        compositeDisposable.add(
            navigateToPreviousFragmentPublishSubject.subscribe { onBackPressed() },
        )
        Handler().postDelayed({
            enterKidsNameVoiceOver()
        }, 1000)
        logEvent("Onboarding_name_loading")
        // Unlike the fragments passed to showFragment, this one is not added to the back stack.
        val fragment = SelectKidsNameFragment()
        try {
            fragmentManager
                .beginTransaction()
                .replace(R.id.frame, fragment)
                .setCustomAnimations(
                    R.animator.fade_in_custom,
                    R.animator.fade_out_custom,
                    R.animator.fade_in_custom,
                    R.animator.fade_out_custom,
                )
                .commitAllowingStateLoss()
        } catch (ex: RuntimeException) {
            // ignore
        }
    }

    /**
     * Sends the quiz request for currentChildId and picks the next screen from the reply. The quiz
     * countdown opens only when the body is non-empty, parses as JSON and has a non-empty
     * questions array; in that case the raw body is saved first. Every other successful or
     * unsuccessful HTTP reply opens the home screen. A network failure only goes to the shared
     * handler.
     */
    fun fetchQuestions() {
        App.lattuApiRepository.fetchQuiz(App.lattuPreferenceManager.currentChildId)
            .enqueue(object : Callback<String> {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    HttpResponseHandler.handleClientNetworkException(t, this@CreateChildProfileActivity)
                }

                override fun onResponse(
                    call: Call<String>,
                    response: Response<String>
                ) {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            if (it != "") {
                                // A body that is not valid JSON becomes an empty object, so
                                // has("questions") is false and the home screen opens.
                                val json = try { JSONObject(it) } catch (e: JSONException) { JSONObject() }
                                if (json.has("questions") && json.getJSONArray("questions")
                                        .length() > 0
                                ) {
                                    lattuPreferenceManager.setQuizQuestions(it)
                                    loadQuizCountDown()
                                } else {
                                    loadCustomisingLesson()
                                }
                            } else {
                                loadCustomisingLesson()
                            }
                        }
                    } else {
                        loadCustomisingLesson()
                    }
                }

            })
    }

    /**
     * Finishes this activity after starting the countdown, so a back press does not return to
     * onboarding.
     */
    fun loadQuizCountDown() {
        startActivity(Intent(this, QuizCountDown::class.java))
        finish()
    }

    fun loadCustomisingLesson() {
        startActivity(Intent(this, HomeNewActivity::class.java))
        finish()
    }


    /**
     * Parses a fresh list from the stored JSON on each call and returns an empty list when the
     * stored value is null or empty. Callers may change the result, but a change persists only
     * when it is written back to preferences.
     */
    fun getChildList(): ArrayList<ChildModel> {
        var childProfiles = lattuPreferenceManager.childProfiles
        return if (childProfiles != null && childProfiles.isNotEmpty()) {
            val type = object : TypeToken<List<ChildModel>>() {}.type
            Gson().fromJson(childProfiles, type)
        } else {
            arrayListOf()
        }
    }

    /**
     * Replaces the frame content with the given fragment using fade animations and adds the change
     * to the back stack, so a back press restores the previous fragment.
     */
    fun showFragment(fragment: Fragment) {
        try {
            fragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.animator.fade_in_custom,
                    R.animator.fade_out_custom,
                    R.animator.fade_in_custom,
                    R.animator.fade_out_custom,
                )
                .addToBackStack(null)
                .replace(R.id.frame, fragment)
                .commitAllowingStateLoss()
        } catch (ex: RuntimeException) {
            // ignore
        }
    }

    override fun navigateToKidsNameViewProvider(): PublishSubject<Int> {
        return navigateToKidsNameViewPublishSubject
    }

    /**
     * The name fragment sends the entered name on this subject, and the activity answers by
     * opening the age step.
     */
    override fun navigateToKidsAgeViewProvider(): PublishSubject<String> {
        return navigateToKidsAgeViewPublishSubject
    }

    /**
     * The age sent on this subject becomes the dob of the new profile.
     */
    override fun updateChildProfileProvider(): PublishSubject<String> {
        return updateChildProfilePublishSubject
    }

    override fun navigateToPreviousFragmentProvider(): PublishSubject<Unit> {
        return navigateToPreviousFragmentPublishSubject
    }

    /**
     * SHOW_FORCED is applied only when the view actually takes focus.
     */
    private fun showSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm: InputMethodManager? =
                view.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
    }

    override fun onStart() {
        super.onStart()
        // Reopens the keyboard for whichever view has focus whenever the activity starts again.
        currentFocus?.let { showSoftKeyboard(it) }
    }

    fun enterKidsNameVoiceOver() {
        // Hindi ("hi") gets the Hindi recording, and every other language gets the English one;
        // the URLs come from remote config.
        if (lattuPreferenceManager.selectedLanguage == "hi") {
            speakUrlRecording(App.remoteConfig.enterKidsNameHinVoiceOverUrl, this)
        } else {
            speakUrlRecording(App.remoteConfig.enterKidsNameEngVoiceOverUrl, this)
        }
    }

    fun selectKidsAgeVoiceOver() {
        if (lattuPreferenceManager.selectedLanguage == "hi") {
            speakUrlRecording(App.remoteConfig.enterKidsAgeHinVoiceOverUrl, this)
        } else {
            speakUrlRecording(App.remoteConfig.enterKidsAgeEngVoiceOverUrl, this)
        }

    }

    /**
     * Sends the referral code for the current child with the progress bar shown. Both callbacks
     * hide the bar, failures go to the shared handler, and nothing else is done with a successful
     * reply.
     */
    fun applyReferralCode(applyReferralCodePayload: ApplyReferalCode) {
        progressBar!!.visibility = View.VISIBLE
        lattuApiRepository.applyReferralCode(applyReferralCodePayload)
            .enqueue(object : Callback<ApplyReferalData> {
                override fun onFailure(call: Call<ApplyReferalData>, t: Throwable) {
                    dismissLoading(progressBar, this@CreateChildProfileActivity)
                    HttpResponseHandler.handleClientNetworkException(t, this@CreateChildProfileActivity)
                }

                override fun onResponse(
                    call: Call<ApplyReferalData>,
                    response: Response<ApplyReferalData>,
                ) {
                    progressBar!!.visibility = View.INVISIBLE
                    if (response.isSuccessful) {

                    }

                }
            })
    }
}
