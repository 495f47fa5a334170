/*
 * Reads a WordReport list, the child name and the avatar name from the arguments, then shows a
 * "has learnt" header and a vertical list through WordLearntStatusAdapter. The rows carry no
 * navigation subject, so this screen is a leaf with no forward navigation. onAttach adopts the
 * host's back-navigation subject when the host implements ParentZoneMenuProvider. The back button
 * emits on that subject, then pops the activity's back stack.
 */
package com.belvavik.android.report

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.WordReport
import com.belvavik.android.user.ParentZoneMenuProvider
import io.reactivex.subjects.PublishSubject

class WordsLearntStatusFragment : Fragment() {

    /**
     * Overwritten in onViewCreated from the arguments bundle.
     */
    private var learntData: ArrayList<WordReport> = arrayListOf()

    private var childName: String = ""
    private var childAvatar: String = ""
    private var backButton: ImageView? = null
    private var recyclerView: RecyclerView? = null
    private var backNavigationPublishSubject: PublishSubject<Unit> = PublishSubject.create()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_words_learnt_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list, name and avatar are all required; a missing bundle or key throws
        // NullPointerException at the !! operator.
        @Suppress("DEPRECATION")
        learntData = arguments!!.getParcelableArrayList("com.belvavik.android_words_learnt")!!
        childName = arguments!!.getString("com.belvavik.android_current_child_name")!!
        childAvatar = arguments!!.getString("com.belvavik.android_current_child_avatar")!!

        backButton = view.findViewById(R.id.backButton)

        val customTextView: TextView? = view.findViewById(R.id.child_name_progress)
        customTextView?.let {
            // The child name fills the single placeholder of the words_kid_has_learnt format
            // string.
            it.text = String.format(activity!!.getString(R.string.words_kid_has_learnt), childName)
        }

        val customImageView: ImageView? = view.findViewById(R.id.child_image)
        customImageView?.let {
            // Resolves the avatar string as a drawable name in the app package at run time.
            val id: Int = resources.getIdentifier(childAvatar, "drawable", activity!!.packageName)
            it.setImageResource(id)
        }

        backButton?.setOnClickListener {
            // The subject is read at click time, so it is whichever subject onAttach left in the
            // field.
            backNavigationPublishSubject.onNext(Unit)
            goBack()
        }

        recyclerView = view.findViewById(R.id.recycler_view)

        val linearLayoutManager = LinearLayoutManager(activity)
        val mAdapter = WordLearntStatusAdapter(activity!!, learntData)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = linearLayoutManager
        recyclerView?.adapter = mAdapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ParentZoneMenuProvider) {
            backNavigationPublishSubject = context.getBackNavigationPublishSubject()
        }
    }

    /**
     * Pops from the activity's supportFragmentManager rather than the fragment's own manager,
     * which differs when this fragment is nested inside another fragment.
     */
    fun goBack() {
        activity?.let {
            // Skips popping once the activity is destroyed or detached, when its fragment manager
            // should no longer be changed.
            if (!it.isDestroyed) {
                val fm = activity!!.supportFragmentManager
                if (fm!!.backStackEntryCount != 0) {
                    activity!!.supportFragmentManager.popBackStack()
                }
            }
        }
    }
}
