/*
 * Shows a child's progress report: two overall gauges and a list of category cards that can be
 * expanded. The host activity supplies, through the interfaces it implements, the subjects used to
 * request a report, go back, hear of profile changes and ask for a Play Store review. Report and
 * category data arrive separately through the public reportFetched and categoryFetched, in either
 * order. Each stores its data, and syncUp builds the list once both are present. The
 * profile-change subscription is opened in onActivityCreated and disposed in onDestroyView.
 */
package com.belvavik.android.report

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.belvavik.android.R
import com.belvavik.android.common.CategoriesData
import com.belvavik.android.common.CategoryData
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.common.PlayStoreReviewProvider
import com.belvavik.android.common.ReportData
import com.belvavik.android.config.App
import com.belvavik.android.course.english.EnglishPracticeActivity
import com.belvavik.android.media.ParentSectionActivity
import com.belvavik.android.media.ProfileChangeProvider
import com.belvavik.android.user.ChildModel
import com.belvavik.android.user.ChildProfileChooserFragment
import com.belvavik.android.user.ParentZoneMenuProvider

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import kotterknife.bindView

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

import pl.pawelkleczkowski.customgauge.CustomGauge

class ChildReportFragment : Fragment() {
    private val backButton: ImageView by bindView(R.id.backButton)
    private val avatarImageView: ImageView by bindView(R.id.child)
    private val recyclerView: RecyclerView by bindView(R.id.recyclerView)
    private val courseCompletion: CustomGauge by bindView(R.id.courseCompletion)
    private val overAllPerformance: CustomGauge by bindView(R.id.overAllPreformance)
    private val courseCompletionText: TextView by bindView(R.id.courseCompletionText)
    private val overAllPerformanceText: TextView by bindView(R.id.overAllPreformanceText)
    private val headerText: TextView by bindView(R.id.header)
    /**
     * Both categoryList and reportData stay null until their fetch method is called, and syncUp
     * does nothing while either is null.
     */
    private var categoryList: List<CategoryData>? = null
    private var eventLogger: EventLogProvider? = null
    /**
     * Stays null unless the host implements PlayStoreReviewProvider, and is dereferenced with !!
     * when a review prompt is due.
     */
    private var navToQuestionDialogFragment: PublishSubject<Unit>? = null
    private var reportData: ReportData? = null
    /**
     * These three subjects are created up front so that subscribe and onNext always have a target.
     * If the host does not implement ParentZoneMenuProvider or ProfileChangeProvider, the fragment
     * keeps these private instances, so its emissions reach no outside listener.
     */
    private var childProfileChangePublishSubject: PublishSubject<ChildModel> = PublishSubject.create()
    private var backButtonPublishSubject: PublishSubject<Unit> = PublishSubject.create()
    private var childReportPublishSubject: PublishSubject<String> = PublishSubject.create()
    private var profileChangeDisposable: Disposable? = null

    /**
     * Each interface is checked on its own, so a host may supply any subset of these subjects.
     * This runs before onActivityCreated, so the subjects are in place before the first report
     * request is sent.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ParentZoneMenuProvider) {
            childReportPublishSubject = context.getChildReport()
            backButtonPublishSubject = context.getBackNavigationPublishSubject()
        }
        if (context is ProfileChangeProvider) {
            childProfileChangePublishSubject = context.getProfileChangePublishSubject()
        }
        if (context is EventLogProvider) {
            eventLogger = context
        }
        if (context is PlayStoreReviewProvider) {
            navToQuestionDialogFragment = context.navigateToReviewQuestion
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_child_report, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!App.remoteConfig.isReviewDone) {
            // The stored count is written back as count + 1 under the registered mobile number,
            // but the modulo test uses the value read before that increment. With a loop count of
            // 5, a read value of 5 or 10 triggers the prompt, while 0 never does.
            val learningCurriculumCount: Long = App.remoteConfig.learningCurriculumCount
            App.playstoreReviewNode.child(App.lattuPreferenceManager.registeredMobileNumber.toString())
                .child("learningCurriculumCount").setValue(learningCurriculumCount + 1)
            // Ask for a Play Store review once every review-loop visits
            if (learningCurriculumCount > 0 && learningCurriculumCount % App.remoteConfig.learningCurriculumReviewLoopCount == 0L) {
                navToQuestionDialogFragment!!.onNext(Unit)
            }
        }
        eventLogger?.logEvent("Child_Progress")
        if (activity != null && !activity!!.isDestroyed) {
            // The current child profile is kept in preferences as JSON and parsed with Gson.
            // Passing it to setCurrentProfileAvatar sends the first report request for this child.
            val model: ChildModel = Gson().fromJson(App.lattuPreferenceManager.currentChildProfile, ChildModel::class.java)
            headerText.text = String.format(activity!!.getString(R.string.kids_report), model.name)
            setCurrentProfileAvatar(model)
            avatarImageView.setOnClickListener {
                val fragment = ChildProfileChooserFragment()
                fragment.show(activity!!.supportFragmentManager, "child_profile")
            }
            backButton.setOnClickListener { backButtonPublishSubject.onNext(Unit) }
            // Each later profile change updates the header and avatar, and triggers a new report
            // request through setCurrentProfileAvatar, until the view is destroyed.
            profileChangeDisposable = childProfileChangePublishSubject.subscribe({ model: ChildModel ->
                headerText.text = String.format(activity!!.getString(R.string.kids_report), model.name)
                setCurrentProfileAvatar(model)
            }, {
                // errors are ignored
            })
        }
    }

    /**
     * Disposing here stops later profile changes from writing to views that no longer exist. A
     * recreated view subscribes again in onActivityCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        profileChangeDisposable?.dispose()
    }

    /**
     * Sends the child's id, as a string, to the host as a report request, then shows the avatar. A
     * null profile does nothing.
     */
    private fun setCurrentProfileAvatar(profile: ChildModel?) {
        if (profile != null) {
            childReportPublishSubject.onNext(profile.id!!.toString())
            setAvatar(profile)
        }
    }

    /**
     * The gauges take the values truncated by toInt, while the texts format the untruncated
     * values. A fractional completion such as 72.5 would set the gauge to 72 and the text to 72.5.
     * The list is built only if the categories are already here; otherwise categoryFetched builds
     * it later.
     */
    fun reportFetched(reportData: ReportData) {
        this.reportData = reportData
        courseCompletion.setValue(reportData.courseCompletion.toInt())
        overAllPerformance.setValue(reportData.courseScore.toInt())
        courseCompletionText.text = String.format(activity!!.getString(R.string.percentage), reportData.courseCompletion.toString())
        overAllPerformanceText.text = String.format(activity!!.getString(R.string.percentage), reportData.courseScore.toString())
        if (categoryList != null) syncUp()
    }

    /**
     * This is the counterpart of reportFetched: whichever of the two arrives second triggers
     * syncUp.
     */
    fun categoryFetched(categoryList: List<CategoryData>) {
        this.categoryList = categoryList
        if (reportData != null) syncUp()
    }

    /**
     * Walks categoryList in its own order and looks up each category in the report map by its
     * categoryId as a string. Categories without a report entry are dropped, and report entries
     * without a matching category are never shown. For example, categories 1, 2, 3 with report
     * keys "1" and "3" give two cards, in the order 1, 3. The matching report items are changed in
     * place to carry the category's name and icon.
     */
    fun syncUp() {
        if (activity != null && !activity!!.isDestroyed && categoryList != null && reportData != null) {
            val list: MutableList<CategoriesData> = mutableListOf()
            val reportMap: Map<String, CategoriesData?> = reportData!!.categoriesReport
            for (i in 0 until categoryList!!.size) {
                val data: CategoryData = categoryList!![i]
                val item: CategoriesData? = reportMap[data.categoryId.toString()]
                if (item != null) {
                    item.categoryName = data.name
                    item.categoryIcon = data.categoryImageUrl
                    list.add(item)
                }

            }
            // Every call replaces the layout manager, the view pool, the over-scroll setup and the
            // adapter, so a later report or category update rebuilds the whole list.
            val pool = RecyclerView.RecycledViewPool()
            recyclerView.apply {
                layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
                setRecycledViewPool(pool)
            }
            OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL)
            // The cast requires the host activity to be a ParentSectionActivity.
            recyclerView.adapter = ChildReportNewAdapter(activity as ParentSectionActivity, list)
        }
    }

    /**
     * Looks up a drawable whose resource name is the lowercased avatar name in the app's package.
     * A null avatar or a resource lookup failure throws a RuntimeException, which is swallowed,
     * and the image is not changed.
     */
    private fun setAvatar(profile: ChildModel) {
        try {
            avatarImageView.setImageResource(resources.getIdentifier(profile.avatar!!.lowercase(), "drawable", activity!!.packageName))
        } catch (exception: RuntimeException) {

        }
    }

    /**
     * An inner class, so it uses the fragment's activity to format strings, load arrow drawables
     * and start the practice screen.
     */
    inner class ChildReportNewAdapter(context: Activity, optionList: MutableList<CategoriesData>) : RecyclerView.Adapter<ChildReportNewAdapter.ViewHolder>() {
        var optionList: MutableList<CategoriesData>? = optionList
        var context: Context = context
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_child_report_category, parent, false)
            return ViewHolder(view)

        }

        override fun getItemCount(): Int {
            return optionList!!.size
        }

        /**
         * Each card shows three figures: the score as text and as a bar out of 100, attempted
         * activities as a count and as a bar, and help required as a gauge and text.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val category = optionList!![position]
            holder.categoryName.text = category.categoryName
            holder.percentageScoreText.text = String.format(activity!!.getString(R.string.percentage), category.score.toString())
            holder.questionsAttemptedText.text = "${category.attemptedActivitiesCount}/${category.activtiesCount}"
            holder.percentageScoreProgress.max = 100
            // The bar takes the score truncated to an int, while the text shows the full value.
            holder.percentageScoreProgress.progress = category.score.toInt()
            holder.percentageScoreProgress.max = 100
            // Integer division rounds down, so 2 of 3 attempted shows 66. An activtiesCount of
            // zero shows 0.
            holder.questionsAttemptedProgress.progress = if (category.activtiesCount == 0) 0 else (category.attemptedActivitiesCount * 100) / category.activtiesCount
            holder.questionNeedHelpGauge.setValue(category.helpRequired.toInt())
            holder.questionNeedHelpText.text = String.format(activity!!.getString(R.string.percentage), category.helpRequired.toString())
            // Loads the category icon as a bitmap, caching it on disk with DiskCacheStrategy.ALL.
            // A failed load leaves the icon unchanged, and an exception thrown while building the
            // request is only logged.
            try {
                Glide.with(holder.categoryIcon).asBitmap()
                        .load(Uri.parse(category.categoryIcon))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .transition(BitmapTransitionOptions.withCrossFade(500))
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                            }

                            // The cross-fade is applied through a BitmapImageViewTarget that wraps
                            // the icon view. When the transition reports that it did not set the
                            // image itself, the bitmap is set directly.
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                if (transition != null && !transition.transition(resource, BitmapImageViewTarget(holder.categoryIcon))) {
                                    holder.categoryIcon.setImageBitmap(resource)
                                }
                            }

                        })
            } catch (e: Throwable) {
                Log.e("TAG", e.toString())
            }


            // The first card is bound in the expanded state, with a down arrow and its bottom
            // layer visible. Other positions keep whatever state their view holder already has.
            if (position == 0) {
                holder.dropDownIcon.setImageDrawable(activity!!.resources.getDrawable(R.drawable.ic_keyboard_arrow_down_blue_24dp))
                holder.bottomLayer.visibility = View.VISIBLE
            }
            // Tapping the card's header toggles the bottom layer and flips the arrow between right
            // (collapsed) and down (expanded). The tap is ignored once the activity is gone.
            holder.outerLayout.setOnClickListener {
                if (activity == null || activity!!.isDestroyed) {
                    return@setOnClickListener
                }
                if (holder.bottomLayer.visibility == View.VISIBLE) {
                    holder.dropDownIcon.setImageDrawable(activity!!.resources.getDrawable(R.drawable.ic_keyboard_arrow_right_blue_24dp))
                    holder.bottomLayer.visibility = View.GONE
                } else {
                    holder.dropDownIcon.setImageDrawable(activity!!.resources.getDrawable(R.drawable.ic_keyboard_arrow_down_blue_24dp))
                    holder.bottomLayer.visibility = View.VISIBLE
                }

            }
            holder.cardView3.setOnClickListener {
                // Practice opens only when helpActivities is non-null and its string form is not
                // "[]", so an empty list does nothing. The activities are passed to
                // EnglishPracticeActivity as their toString text, with the practice type set to
                // "help".
                if (category.helpActivities != null && !category.helpActivities!!.toString().equals("[]")) {
                    val intent: Intent = Intent(activity, EnglishPracticeActivity::class.java)
                    val bundle: Bundle = Bundle()
                    bundle.putString("learn_by_practice_type", "help")
                    bundle.putString("com.belvavik.android_interaction_data", category.helpActivities.toString())
                    intent.putExtras(bundle)
                    startActivity(intent)
                }
            }
        }

        /**
         * Each holder looks up its views once, when it is created, and later binds reuse them.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val outerLayout: ConstraintLayout = itemView.findViewById(R.id.outerLayout)
            val bottomLayer: ConstraintLayout = itemView.findViewById(R.id.bottomLayer)
            val categoryIcon: ImageView = itemView.findViewById(R.id.categoryIcon)
            val categoryName: TextView = itemView.findViewById(R.id.categoryName)
            val dropDownIcon: ImageView = itemView.findViewById(R.id.dropDownIcon)
            val cardView3: CardView = itemView.findViewById(R.id.cardView3)
            val percentageScoreText: TextView = itemView.findViewById(R.id.percentageScoreText)
            val questionsAttemptedText: TextView = itemView.findViewById(R.id.questionsAttemptedText)
            val percentageScoreProgress: ProgressBar = itemView.findViewById(R.id.percentageScoreProgress)
            val questionsAttemptedProgress: ProgressBar = itemView.findViewById(R.id.questionsAttemptedProgress)
            val questionNeedHelpGauge: CustomGauge = itemView.findViewById(R.id.questionNeedHelpGauge)
            val questionNeedHelpText: TextView = itemView.findViewById(R.id.questionNeedHelpText)
        }

        /**
         * Item ids are simply the positions, so an item's id changes whenever the list is rebuilt
         * with different contents.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

    }

}
