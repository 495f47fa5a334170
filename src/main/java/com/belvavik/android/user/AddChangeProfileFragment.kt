/*
 * Shows the stored child profiles in a vertical list, with buttons to add a child or go back.
 * onAttach takes the host's back-navigation subject when the host is a ParentZoneMenuProvider.
 * onViewCreated binds the views, wires both clicks and then calls initData. initData gets the
 * profiles from getChildList, which parses a JSON string from LattuPreferenceManager with Gson and
 * sorts it by localId, and hands them to DeleteAvatarRecyclerViewAdapter.
 */
package com.belvavik.android.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belvavik.android.R
import com.belvavik.android.config.LattuPreferenceManager
import com.belvavik.android.media.DeleteAvatarRecyclerViewAdapter
import com.belvavik.android.media.HomeNewActivity
import com.belvavik.android.media.ShowGridView
import io.reactivex.subjects.PublishSubject

class AddChangeProfileFragment(activity: FragmentActivity? = null): Fragment() {
    private var recyclerView: RecyclerView? = null
    private var addChildButton: ImageView? = null
    private var backButton: ImageView? = null
    private var gridView: ShowGridView? = null
    /**
     * The host activity is cast straight to HomeNewActivity, so any other host throws
     * ClassCastException when the fragment uses it.
     */
    val homeActivity: HomeNewActivity get() = requireActivity() as HomeNewActivity
    /**
     * Default subject, replaced in onAttach when the host provides one; since it is private and
     * created here, nothing outside the fragment sees its events otherwise.
     */
    private var backNavigationPublishSubject: PublishSubject<Unit> = PublishSubject.create()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ParentZoneMenuProvider) {
            backNavigationPublishSubject = context.getBackNavigationPublishSubject()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflates with the host activity as context instead of the supplied inflater;
        // attachToRoot is false because the fragment manager adds the returned view.
        return LayoutInflater.from(homeActivity)
            .inflate(R.layout.fragment_add_change_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.kids_progress_recycler_view)
        addChildButton = view.findViewById(R.id.add_child)
        backButton = view.findViewById(R.id.go_back)

        addChildButton?.setOnClickListener {
            val intent = Intent(homeActivity, CreateChildProfileActivity::class.java)
            intent.putExtra("IS_FIRST_TIME_LOGIN", false)
            startActivity(intent)
        }

        backButton?.setOnClickListener {
            // popBackStack only schedules the pop, so subscribers get the event before the
            // fragment is actually removed.
            goBack()
            backNavigationPublishSubject.onNext(Unit)
        }

        initData()
    }

    private fun getChildList(): ArrayList<ChildModel> {
        val childProfiles = LattuPreferenceManager(homeActivity).childProfiles
        var childList: ArrayList<ChildModel> = ArrayList()

        // A null or empty preference gives an empty list, so the adapter shows no rows.
        if (childProfiles != null && childProfiles.length > 0) {
            // The TypeToken keeps the generic element type, so Gson builds ChildModel objects
            // instead of maps.
            val type = object : TypeToken<ArrayList<ChildModel>>() {}.type
            childList = Gson().fromJson(childProfiles, type)
            //Sort child list based on localId
            if (childList.size > 1) {
                // sortBy is stable: stored local_id values 3, 1, 3 come out as 1, 3, 3, with the
                // two 3s in their stored order.
                childList.sortBy { it.localId }
            }
        }
        return childList
    }

    fun goBack() {
        // An empty back stack leaves the screen unchanged; fragmentManager is null once the
        // fragment is detached, so the !! throws then.
        if(fragmentManager!!.backStackEntryCount != 0) {
            fragmentManager!!.popBackStack()
        }
    }

    /**
     * The list is read once per view creation, so profiles added later appear only after the view
     * is created again.
     */
    private fun initData() {
        val allChildList = getChildList()
        this.recyclerView?.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = DeleteAvatarRecyclerViewAdapter(
                allChildList,
                homeActivity
            )

            // Tapping a child here does nothing
            (adapter as DeleteAvatarRecyclerViewAdapter).setChildAction { _ ->
            }
        }
    }
}
