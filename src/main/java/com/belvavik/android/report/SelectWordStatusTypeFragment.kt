/*
 * Shows a child's report menu with two choices, words learnt and words still to learn. Tapping
 * either choice logs an analytics event, fetches the list through a Retrofit call, and on success
 * opens a detail fragment in the host's main_frame. That fragment gets the list plus the child's
 * formatted name and avatar in a Bundle. The child arrives as a Parceler-wrapped argument that
 * onViewCreated reads, so the fragment must be created with that argument. A progress animation
 * owned by the activity is shown while a request runs and hidden on any response or failure, and
 * the back button only emits on a PublishSubject.
 */
package com.belvavik.android.report

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.belvavik.android.R
import com.belvavik.android.appevent.EventsLoggerFactory
import com.belvavik.android.common.ChildReportData
import com.belvavik.android.common.WordListData
import com.belvavik.android.common.WordReport
import com.belvavik.android.common.WordTypeData
import com.belvavik.android.config.App
import com.belvavik.android.network.HttpResponseHandler
import com.belvavik.android.user.ChildModel
import com.belvavik.android.user.ParentZoneMenuProvider

import io.reactivex.subjects.PublishSubject

import org.parceler.Parcels

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectWordStatusTypeFragment: Fragment() {
    var childProfile: ChildModel? = null
    /**
     * Set only in fetchWordsLearnt; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentProfile: ChildModel

    var kidHasLearntTextView: TextView? = null
    var kidWillLearnTextView: TextView? = null
    var kidsProgressHeader: TextView? = null
    var backButtonImageView: ImageView? = null
    /**
     * Looked up in the activity's layout, not this fragment's view, so the same indicator is
     * shared with the host.
     */
    private var progressBar: LottieAnimationView? = null

    /**
     * Reused across taps: each successful fetch clears it before refilling, so repeated taps do
     * not pile up entries.
     */
    private var wordsWillLearnData: ArrayList<WordTypeData> = arrayListOf()
    private var wordsLearntData: ArrayList<WordReport> = arrayListOf()
    /**
     * Fallback subject that this class never subscribes to; back taps reach the host only after
     * onAttach swaps in its subject.
     */
    private var backButtonPublishSubject: PublishSubject<Unit> = PublishSubject.create()
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ParentZoneMenuProvider) {
            // Must run before onViewCreated wires the back button, which emits on whatever subject
            // is held at tap time.
            backButtonPublishSubject = context.getBackNavigationPublishSubject()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View? {
        return inflater.inflate(R.layout.fragment_select_word_status_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment was created without arguments. Also throws if the Parcelable
        // under this key is missing or does not unwrap to a ChildModel.
        childProfile = Parcels.unwrap<ChildModel>(arguments!!.getParcelable<Parcelable>("com.belvavik.android_selected_profile"))

        kidHasLearntTextView = view.findViewById(R.id.kidHasLearnt)
        kidWillLearnTextView = view.findViewById(R.id.kidWillLearn)
        kidsProgressHeader = view.findViewById(R.id.textView3)
        backButtonImageView = view.findViewById(R.id.backButton)

        progressBar = activity!!.findViewById(R.id.progressBar)

        // Each space-separated word gets its first character upper-cased and the rest left as is,
        // e.g. "anna maria" becomes "Anna Maria". A double space yields an empty segment and
        // survives as a double space.
        kidHasLearntTextView!!.text = String.format(activity?.getString(R.string.words_kid_has_learnt)!!, childProfile!!.name.split(" ").joinToString(" ") {it.capitalize()})
        kidWillLearnTextView!!.text = String.format(activity?.getString(R.string.words_kid_will_learn)!!, childProfile!!.name.split(" ").joinToString(" ") {it.capitalize()})
        kidsProgressHeader!!.text = String.format(activity?.getString(R.string.kids_report)!!, childProfile!!.name.split(" ").joinToString(" ") {it.capitalize()})

        // The event sends the raw, unformatted name and the date of birth under the "age" key.
        kidHasLearntTextView!!.setOnClickListener {
            val params = HashMap<String, Any?>()
            params["name"] = childProfile!!.name
            params["age"] = childProfile!!.dob
            EventsLoggerFactory.getLogger().logEvent("Word_learnt", params)
            fetchWordsLearnt(childProfile!!)
        }

        kidWillLearnTextView!!.setOnClickListener {
            val params = HashMap<String, Any?>()
            params["name"] = childProfile!!.name
            params["age"] = childProfile!!.dob
            EventsLoggerFactory.getLogger().logEvent("Words_will_learn", params)
            fetchWordsWillLearn(childProfile!!)
        }

        backButtonImageView!!.setOnClickListener {
            backButtonPublishSubject.onNext(Unit)
        }
    }

    /**
     * Uses the child's id as the request parameter; a null id throws before the call is enqueued.
     */
    private fun fetchWordsLearnt(child: ChildModel) {
        progressBar!!.visibility = View.VISIBLE
        currentProfile = child

        val call = App.lattuApiRepository.fetchWordsLearnt(currentProfile.id!!.toString())
        call.enqueue(object : Callback<ChildReportData>{
            override fun onResponse(call: Call<ChildReportData>, response: Response<ChildReportData>) {
                // Hidden before the status check, so the indicator clears on both success and HTTP
                // error paths.
                progressBar!!.visibility = View.INVISIBLE
                if(response.isSuccessful) {
                    val wordStatusResponse = response.body()
                    // A successful response with an empty body leaves the old list untouched and
                    // opens nothing.
                    if(wordStatusResponse != null) {
                        wordsLearntData.clear()
                        wordsLearntData.addAll(wordStatusResponse.data.report)
                        showWordsLearntStatusFragment(child)
                    }
                } else activity?.let {
                    HttpResponseHandler.handleHttpNetworkResponse(
                        response,
                        true,
                        it,
                        child
                    )
                }
            }

            override fun onFailure(call: Call<ChildReportData>, ex: Throwable) {
                val activityRef = activity
                // Skips error handling once the activity is gone or destroyed, but still hides the
                // indicator.
                if(activityRef != null && !activityRef.isDestroyed) {
                    HttpResponseHandler.handleClientNetworkException(ex, activityRef)
                }
                progressBar!!.visibility = View.INVISIBLE
            }
        })
    }

    private fun showWordsLearntStatusFragment(child: ChildModel) {
        if(wordsLearntData != null) {
            val wordsLearntFragment = WordsLearntStatusFragment()
            val bundle = Bundle()
            // The live list is passed, so a later fetch that clears it runs against the same
            // object the Bundle was built from.
            bundle.putParcelableArrayList("com.belvavik.android_words_learnt", wordsLearntData)
            bundle.putString("com.belvavik.android_current_child_name", child.name.split(" ").joinToString(" ") {it.capitalize()})
            bundle.putString("com.belvavik.android_current_child_avatar", child.avatar)
            wordsLearntFragment.arguments = bundle
            openFragment(wordsLearntFragment)
        }
    }

    /**
     * Replaces the contents of main_frame and adds the transaction to the back stack, so back
     * navigation returns to this menu. Any RuntimeException, including a null activity or a commit
     * after state is saved, is swallowed, and the navigation silently does not happen.
     */
    private fun openFragment(fragment: Fragment) {
        try {
            activity!!.supportFragmentManager.beginTransaction()
                .replace(R.id.main_frame, fragment)
                .setCustomAnimations(R.animator.fade_in_custom, R.animator.fade_out_custom, R.animator.fade_in_custom, R.animator.fade_out_custom)
                .addToBackStack(null)
                .commit()
        } catch (e: RuntimeException) {

        }
    }

    private fun fetchWordsWillLearn(childModel: ChildModel) {
        progressBar!!.visibility = View.VISIBLE

        // Takes no child id, so the list is the same for every child; childModel is used only for
        // the name, the avatar and the error handler.
        val call = App.lattuApiRepository.fetchWordWillLearn()
        call.enqueue(object : Callback<WordListData>{
            override fun onResponse(call: Call<WordListData>, response: Response<WordListData>) {
                progressBar!!.visibility = View.INVISIBLE
                if(response.isSuccessful) {
                    val wordTypeListData = response.body()
                    if(wordTypeListData != null) {
                        wordsWillLearnData.clear()
                        wordsWillLearnData.addAll(wordTypeListData.data)
                        showWordTypeFragment(childModel)
                    }
                } else activity?.let {
                    HttpResponseHandler.handleHttpNetworkResponse(
                        response,
                        true,
                        it,
                        childModel
                    )
                }
            }

            override fun onFailure(call: Call<WordListData>, ex: Throwable) {
                val activityRef = activity
                if(activityRef != null && !activityRef.isDestroyed) {
                    HttpResponseHandler.handleClientNetworkException(ex, activityRef)
                }
                progressBar!!.visibility = View.INVISIBLE
            }
        })
    }

    private fun showWordTypeFragment(child: ChildModel) {
        val wordsCategoryFragment = WordWillLearnTypeFragment()
        val bundle = Bundle()
        // Stored under the same key as the learnt list, so the receiving fragment must read this
        // key to get the upcoming words.
        bundle.putParcelableArrayList("com.belvavik.android_words_learnt", wordsWillLearnData)
        bundle.putString("com.belvavik.android_current_child_name", child.name.split(" ").joinToString(" ") {it.capitalize()})
        bundle.putString("com.belvavik.android_current_child_avatar", child.avatar)
        wordsCategoryFragment.arguments = bundle
        openFragment(wordsCategoryFragment)
    }
}
