/*
 * Fills a header with the child's name and avatar, plus a vertical list of word categories, from
 * the fragment arguments. It does this once the view is created. onAttach runs before
 * onViewCreated, so a ParentZoneMenuProvider host's subjects replace the fragment's own before the
 * adapter receives them. If the host is not a ParentZoneMenuProvider, the locally created subjects
 * stay in place. The back button emits on the back-navigation subject and then pops one back-stack
 * entry.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.WordTypeData
import com.belvavik.android.user.ParentZoneMenuProvider
import io.reactivex.subjects.PublishSubject

/**
 * Shows the word categories a child will learn, headed by the child's name and avatar. Row taps
 * are forwarded to the host through navigateToWordsWillLearnStatusFragment.
 */
class WordWillLearnTypeFragment : Fragment() {

    /**
     * Replaced in onViewCreated by the list from the arguments, so the empty list only lasts until
     * the view exists.
     */
    private var learntData: ArrayList<WordTypeData> =
        arrayListOf()

    private var childName: String = ""
    private var childAvatar: String = ""
    private var backButton: ImageView? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Default subject; onAttach swaps in the host's subject, so emissions reach the host only when
     * it implements ParentZoneMenuProvider.
     */
    private var backNavigationPublishSubject: PublishSubject<Unit> = PublishSubject.create()
    /**
     * Passed to the adapter in onViewCreated, so it must already hold the host's subject by then,
     * which the earlier onAttach call ensures.
     */
    private var navigateToWordsWillLearnStatusFragment: PublishSubject<Parcelable> =
        PublishSubject.create()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_word_will_learn_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All three arguments are required: a missing bundle or key throws NullPointerException at
        // the !! operator.
        @Suppress("DEPRECATION")
        learntData = arguments!!.getParcelableArrayList("com.belvavik.android_words_learnt")!!
        childName = arguments!!.getString("com.belvavik.android_current_child_name")!!
        childAvatar = arguments!!.getString("com.belvavik.android_current_child_avatar")!!

        backButton = view.findViewById(R.id.backButton)

        val customTextView: TextView? = view.findViewById(R.id.child_name_progress)
        customTextView?.let {
            // The string resource is a format pattern that takes the child name as its single
            // argument.
            it.text = String.format(activity!!.getString(R.string.words_kid_will_learn), childName)
        }

        val customImageView: ImageView? = view.findViewById(R.id.child_image)
        customImageView?.let {
            // Looks up the drawable by the avatar's resource name in the app package at run time,
            // so the avatar string must match a drawable's file name.
            val id: Int = resources.getIdentifier(childAvatar, "drawable", activity!!.packageName)
            it.setImageResource(id)
        }

        backButton?.setOnClickListener {
            // Emits before popping, so the host is told of the back press even when the back stack
            // is empty and nothing is popped.
            backNavigationPublishSubject.onNext(Unit)
            goBack()
        }

        recyclerView = view.findViewById(R.id.recycler_view)

        val linearLayoutManager = LinearLayoutManager(activity)
        val mAdapter = WordWillLearnTypeAdapter(
            activity!!,
            learntData,
            navigateToWordsWillLearnStatusFragment
        )
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = linearLayoutManager
        recyclerView?.adapter = mAdapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ParentZoneMenuProvider) {
            backNavigationPublishSubject = context.getBackNavigationPublishSubject()
            navigateToWordsWillLearnStatusFragment =
                context.navigateToWordsWillLearnStatusFragment()
        }
    }

    /**
     * Uses the fragment manager this fragment belongs to; does nothing while detached (null
     * manager) or when there is no back-stack entry to pop.
     */
    fun goBack() {
        if (fragmentManager != null) {
            fragmentManager!!.backStackEntryCount
            if (fragmentManager!!.backStackEntryCount != 0) {
                fragmentManager!!.popBackStack()
            }
        }
    }
}
