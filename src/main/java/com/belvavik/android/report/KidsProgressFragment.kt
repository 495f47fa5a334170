/*
 * Shows the child profiles stored in preferences as a list, and opens the report section for
 * whichever child is tapped. On attach it takes the back-navigation subject from a host that is a
 * ParentZoneMenuProvider. Once the view exists it wires the back button and calls initData, which
 * loads the profiles through getChildList and hands them to the list adapter. Tapping a child
 * starts ParentSectionActivity with that child wrapped by Parceler.
 */
package com.belvavik.android.report

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belvavik.android.R
import com.belvavik.android.config.LattuPreferenceManager
import com.belvavik.android.media.AvatarNameRecyclerViewAdapter
import com.belvavik.android.media.ParentSectionActivity
import com.belvavik.android.user.ChildModel
import com.belvavik.android.user.ParentZoneMenuProvider
import io.reactivex.subjects.PublishSubject
import org.parceler.Parcels

class KidsProgressFragment : Fragment() {

    private var recyclerView: RecyclerView? = null
    private var backButton: ImageView? = null
    /**
     * Starts as a local subject and is replaced in onAttach by the host's subject. If the host is
     * not a ParentZoneMenuProvider, back events go to this local one, which nothing in this class
     * subscribes to.
     */
    private var backNavigationPublishSubject: PublishSubject<Unit> = PublishSubject.create()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ParentZoneMenuProvider) {
            backNavigationPublishSubject = context.getBackNavigationPublishSubject()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_kids_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.kids_progress_recycler_view)
        backButton = view.findViewById(R.id.go_back)
        backButton?.run {
            // Pops the back stack first and then emits, so the host reacts to the back press after
            // the pop has been requested.
            setOnClickListener {
                goBack()
                backNavigationPublishSubject.onNext(Unit)
            }
        }
        initData()
    }

    private fun initData() {
        val childList = getChildList()
        recyclerView?.run {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            // setChildAction is reached through a cast because the adapter property is typed as
            // the RecyclerView base class.
            adapter = AvatarNameRecyclerViewAdapter(childList, activity)
            (adapter as AvatarNameRecyclerViewAdapter).setChildAction { child ->
                val wrapped = Parcels.wrap<ChildModel>(child)
                val parentSectionIntent = Intent(activity, ParentSectionActivity::class.java)
                // Both extras use literal string keys, so any receiver must read exactly these
                // keys to get the profile and the "reports" view type.
                parentSectionIntent.putExtra("com.belvavik.android_selected_profile", wrapped)
                parentSectionIntent.putExtra("fragment_type", "reports")
                startActivity(parentSectionIntent)
            }
        }
    }

    private fun getChildList(): ArrayList<ChildModel> {
        var childList: ArrayList<ChildModel>
        // activity!! throws if the fragment is detached. This method is only reached from
        // onViewCreated, when an activity is attached.
        val preferenceManager = LattuPreferenceManager(activity!!)
        val listAsJsonString = preferenceManager.childProfiles
        // A null or empty stored value gives an empty list, so the adapter shows no rows.
        if (listAsJsonString != null && listAsJsonString.isNotEmpty()) {
            // Convert to Child List implementation
            val type = object : TypeToken<ArrayList<ChildModel>>() {}.type
            childList = Gson().fromJson<ArrayList<ChildModel>>(listAsJsonString, type)
            // Sorts in place by localId in ascending order, so ids 3, 1, 2 become 1, 2, 3. A list
            // of zero or one items is left as it is.
            if (childList.size > 1)
                childList.sortBy {child -> child.localId }
        } else {
            childList = ArrayList()
        }
        return childList
    }

    fun goBack() {
        // Pops only when an entry exists. On an empty back stack the click listener still emits
        // its event.
        if (fragmentManager!!.backStackEntryCount != 0)
            fragmentManager!!.popBackStack()
    }
}
