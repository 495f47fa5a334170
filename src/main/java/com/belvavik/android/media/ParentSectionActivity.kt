/*
 * Hosts the parent-zone screens in one activity: onCreate reads the "fragment_type" extra, opens
 * the matching fragment and then subscribes the handlers in initPublisher. Fragments talk back
 * through the PublishSubjects that the provider getters expose, and each emission triggers
 * navigation, a child report request or a category fetch. The mutable fragment field is the shared
 * state: every network callback checks its type to decide whether and where results are delivered.
 * For LearningPhilosophyFragment, categories fan out into one topic request per category, and each
 * non-empty topic list is pushed into TopicDataFactory before the fragment rebuilds its recycler.
 */
package com.belvavik.android.media

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.belvavik.android.R
import com.belvavik.android.appevent.EventsLoggerFactory
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.common.CategoryData
import com.belvavik.android.common.ChildReportResponse
import com.belvavik.android.common.EnglishTopics
import com.belvavik.android.common.PlayStoreQuestionDialogFragment
import com.belvavik.android.common.TopicResponse
import com.belvavik.android.config.App
import com.belvavik.android.help.HelpFragment
import com.belvavik.android.help.LearningPhilosophyFragment
import com.belvavik.android.network.HttpResponseHandler
import com.belvavik.android.report.ChildReportFragment
import com.belvavik.android.report.SelectWordStatusTypeFragment
import com.belvavik.android.report.WordsKidWillLearnStatusFragment
import com.belvavik.android.user.ChildModel
import com.belvavik.android.user.ParentZoneMenuProvider
import com.belvavik.android.utils.applyLanguage
import com.belvavik.android.utils.dismissLoading

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import kotterknife.bindView

import org.parceler.Parcels

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ParentSectionActivity : BaseActivity(), ParentZoneMenuProvider, ProfileChangeProvider {
    /**
     * Holds the current subscription to categoryFetchedPublishSubject; fetchCategories disposes it
     * and replaces it on every call.
     */
    var disposable: Disposable?=null

    /**
     * The fragment most recently passed to openFragment here. Callbacks read it to route results,
     * so results arriving after a screen change go to the new fragment or are dropped.
     */
    var fragment: Fragment?=null
    /**
     * These subjects are subscribed once in initPublisher; a PublishSubject does not replay, so
     * emissions before that subscription reach no handler.
     */
    var backNavigationPublishsubject: PublishSubject<Unit> = PublishSubject.create()
    var getTopicListPublishSubject: PublishSubject<String> = PublishSubject.create()
    var getChildReportPublishSubject: PublishSubject<String> = PublishSubject.create()
    var navToWordStatusListStatusFragment: PublishSubject<Parcelable> = PublishSubject.create()

    /**
     * Bound lazily by kotterknife and touched only when categories arrive for
     * LearningPhilosophyFragment.
     */
    private val recyclerView: RecyclerView by bindView(R.id.rv_parent)

    override fun getBackNavigationPublishSubject(): PublishSubject<Unit> {
        return backNavigationPublishsubject
    }

    override fun getChildReport(): PublishSubject<String> {
        return getChildReportPublishSubject
    }

    override fun getNewTopicList(): PublishSubject<String> {
        return getTopicListPublishSubject
    }

    override fun navigateToWordsWillLearnStatusFragment(): PublishSubject<Parcelable> {
        return navToWordStatusListStatusFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        val preferredLang = lattuPreferenceManager.selectedLanguage
        applyLanguage(preferredLang, this)

        val intent: Intent = this.intent
        val args: Bundle? = intent.extras
        // A missing or unknown fragment_type opens nothing, but initPublisher still runs.
        val fragType: String? = args?.getString("fragment_type")
        fragType?.let {
            when(fragType){
                "child_report"->{
                    showRatingDialog()
                    fragment=ChildReportFragment()
                    openFragment(fragment!!)
                }
                "learning_curriculum"->{
                    showRatingDialog()
                    fragment=LearningPhilosophyFragment()
                    openFragment(fragment!!)
                }
                "about_us"->{
                    logEvent("Help_Screen")
                    fragment=HelpFragment()
                    openFragment(fragment!!)
                }
                "reports"->{
                    val intent: Intent = this.intent
                    val args: Bundle? = intent.extras
                    // The "reports" case requires the extra to hold a Parcels-wrapped ChildModel;
                    // the same key is used again when the model is passed on to the fragment.
                    val childModel=Parcels.unwrap<ChildModel>(args?.getParcelable("com.belvavik.android_selected_profile")) as ChildModel
                    showSelectWordStatusTypeFragment(childModel)
                }
            }
        }
        initPublisher()
    }


    /**
     * Called only for the child_report and learning_curriculum screens; a null count from remote
     * config shows nothing.
     */
    fun showRatingDialog(){
        val isReviewDone=App.remoteConfig.isReviewDone
        if(!isReviewDone){
            val countVal=App.remoteConfig.learningCurriculumCount
            // The dialog appears only while the review is not done and the count is exactly 10; a
            // count of 9 or 11 shows nothing.
            if(countVal!=null && countVal==10L){
                val rateDialog=PlayStoreQuestionDialogFragment()
                rateDialog.show(supportFragmentManager,"playstore_question_dialog")
            }
        }
    }

    private fun initPublisher() {
        backNavigationPublishsubject.subscribe {
            onBackPressed()
        }
        navToWordStatusListStatusFragment.subscribe{
            val bundle=Bundle()
            // The emitted Parcelable is unwrapped into a list and handed to the new fragment as a
            // parcelable ArrayList, together with a reference to this activity.
            val wordLearnedList = Parcels.unwrap<ArrayList<Parcelable>>(it)
            bundle.putParcelableArrayList("com.belvavik.android_words_learnt",wordLearnedList)
            fragment=WordsKidWillLearnStatusFragment(this@ParentSectionActivity)
            fragment!!.arguments=bundle
             openFragment(fragment!!)
        }

        getChildReportPublishSubject.subscribe {
            // The emitted child id must parse as an Int, and the age group is fixed. For example,
            // "42" starts fetchCategories(42, "3-4") and getChildReportNew("42") as two
            // independent requests.
            fetchCategories(it!!.toInt(), "3-4")
            getChildReportNew(it)
        }

        getTopicListPublishSubject.subscribe {
             // Here the emitted string is the age group, and the child id comes from preferences.
             fetchCategories(lattuPreferenceManager.currentChildId,it)
        }
    }

    private fun openFragment(fragment: Fragment) {
        // The commit is allowed after the state was saved, so a late emission still shows its
        // screen; any other RuntimeException is swallowed, so the current fragment stays on
        // screen while the fragment field already points to the new one.
        try{
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.animator.fade_in_custom,
                    R.animator.fade_out_custom,
                    R.animator.fade_in_custom,
                    R.animator.fade_out_custom
                )
                .replace(R.id.main_frame, fragment)
                .commitAllowingStateLoss()
        }catch (ex: RuntimeException){

        }
    }

    /**
     * The report is delivered only if the current fragment is a ChildReportFragment; otherwise a
     * successful body is discarded. The body's data must be non-null. Failures dismiss the loading
     * indicator and pass the throwable to HttpResponseHandler.
     */
    private fun getChildReportNew(childId: String) {
        lattuApiRepository.getChildReportNew(childId).enqueue(
            object : Callback<ChildReportResponse> {
                override fun onFailure(call: Call<ChildReportResponse>, throwable: Throwable) {
                    dismissLoading(progressBar, this@ParentSectionActivity)
                    HttpResponseHandler.handleClientNetworkException(throwable, this@ParentSectionActivity)
                }

                override fun onResponse(call: Call<ChildReportResponse>, response: Response<ChildReportResponse>) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) {
                        val reportResponse = response.body()
                        reportResponse?.let {
                            if(fragment!=null && fragment is ChildReportFragment) {
                                val fragmentRef= fragment as ChildReportFragment
                                fragmentRef.reportFetched(it.data!!)
                            }
                        }
                    } else {
                        HttpResponseHandler.handleHttpNetworkResponse(response, true, this@ParentSectionActivity, null)
                    }
                }
            }
        )
    }

    /**
     * Logs "Child_Reports" with the child's dob stored under "age", then passes the child to the
     * new fragment under the key onCreate read it from.
     */
    private fun showSelectWordStatusTypeFragment(selectedChild: ChildModel) {
        val args=HashMap<String, Any?>()
        args["name"] = selectedChild.name
        args["age"] = selectedChild.dob
        EventsLoggerFactory.getLogger().logEvent("Child_Reports", args)
        fragment=SelectWordStatusTypeFragment()
        val bundle= Bundle()
        bundle.putParcelable("com.belvavik.android_selected_profile", Parcels.wrap(selectedChild))
        fragment!!.arguments=bundle
        openFragment(fragment!!)
    }

    /**
     * Emissions on the back navigation subject land here, so any fragment can close the whole
     * activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Only exposed through the getter; nothing in this class subscribes to it.
     */
    private val childProfileChangePublishSubject: PublishSubject<ChildModel> = PublishSubject.create()

    override fun getProfileChangePublishSubject(): PublishSubject<ChildModel> {
        return childProfileChangePublishSubject
    }

        // Drops any earlier category subscription, then routes the fetched categories to the visible fragment.
        private  fun fetchCategories(childId: Int,ageGroup: String) {
            // Without this dispose, each call would stack another handler, and one category
            // emission would start topic requests several times.
            disposable?.let {
                if(!it.isDisposed()){
                    it.dispose()
                }
            }
            // The handler is attached before fetchCategoryList runs, so a result emitted for that
            // call finds it subscribed.
            disposable=categoryFetchedPublishSubject.subscribe {
                if(fragment!=null)
                    if(fragment!! is LearningPhilosophyFragment) {
                        // Cancelling every call on App.client's dispatcher and clearing both
                        // factories keeps topics from an earlier fetch out of the new list.
                        // Cancelled topic calls return early in onFailure, so they raise no error.
                        App.client!!.dispatcher().cancelAll()
                        ShowDataFactory.clearListData()
                        TopicDataFactory.clearListData()
                        if(recyclerView?.adapter!=null)
                            recyclerView.adapter?.notifyDataSetChanged()
                        val list= ArrayList<CategoryData>()
                        list.addAll(it)
                        for (category in list){
                            val imageUrl = category.categoryImageUrl
                            imageUrl?.let {
                                // Only "hi" and "en" produce topic requests; any other language,
                                // or a category with a null image URL, is skipped. categoryId, the
                                // localized name and weight must be non-null.
                                if (lattuPreferenceManager.selectedLanguage == "hi" ) {
                                    fetchTopics(imageUrl,category.categoryId!!, category.name_hi!!,category.weight!!,ageGroup)
                                } else if (lattuPreferenceManager.selectedLanguage == "en" ) {
                                    fetchTopics(imageUrl,category.categoryId!!, category.name_en!!,category.weight!!,ageGroup)
                                }
                            }
                        }
                    }
                    else if(fragment!! is ChildReportFragment){
                        val fragmentRef=fragment as ChildReportFragment
                        fragmentRef.categoryFetched(it)
                    }
            }
            fetchCategoryList(childId)

        }

    /**
     * Sends one request per category and shows the progress bar; the category's weight arrives
     * here as priority.
     */
    fun fetchTopics(categoryImgUrl: String?,categoryId: Int,categoryName: String,priority: Int,
                    ageGroup: String) {
        progressBar.visibility = View.VISIBLE
        lattuApiRepository.getNewTopics(ageGroup,categoryId.toString()).enqueue(object : Callback<TopicResponse> {
            override fun onFailure(call: Call<TopicResponse>, throwable: Throwable) {
                if(call.isCanceled){
                    return
                }
                dismissLoading(progressBar, this@ParentSectionActivity)
                HttpResponseHandler.handleClientNetworkException(throwable, this@ParentSectionActivity)
            }

            override fun onResponse(call: Call<TopicResponse>, response: Response<TopicResponse>) {
                progressBar.visibility = View.GONE
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val topicResponse = response.body()
                    // A null body or a message other than "success" is ignored without any error
                    // handling.
                    if (topicResponse!= null && topicResponse!!.message == "success") {
                        val topicList=topicResponse.data.englishTopics
                        var topics= ArrayList<EnglishTopics>()
                        topics.addAll(topicList)
                        addGridTopicData(topics,categoryName,priority,categoryImgUrl!!)

                    }
                } else {
                    // A cancelled call is skipped here as well, so only live failures reach
                    // HttpResponseHandler.
                    if(call.isCanceled){
                        return
                    }
                    HttpResponseHandler.handleHttpNetworkResponse(response, true, this@ParentSectionActivity, null)
                }
            }
        })
    }

    /**
     * Empty topic lists are skipped. Each non-empty response calls TopicDataFactory.setListData
     * and then initTopicRecycler once, so three categories with topics rebuild the recycler three
     * times.
     */
    private fun addGridTopicData(topics: ArrayList<EnglishTopics>,categoryName: String, priority : Int,categoryImgUrl: String) {
        if(topics!=null && topics.size!=0){
            TopicDataFactory.setListData(topics,categoryName,priority,categoryImgUrl)
            fragment?.let {
                if (it != null && it is LearningPhilosophyFragment) {
                    it.initTopicRecycler()
                }
            }

        }
    }

}
