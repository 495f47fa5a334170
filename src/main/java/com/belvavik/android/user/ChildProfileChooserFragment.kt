/*
 * Shows the stored child profiles as a list in a centered, frameless dialog. Tapping a row logs an
 * event, sends the chosen ChildModel through a PublishSubject and closes the dialog. The profiles
 * come from JSON strings in LattuPreferenceManager, which Gson parses. The current profile is
 * moved to the top of the list. The host reaches the selection only when it implements
 * ProfileChangeProvider, because onAttach then swaps in the host's own subject.
 */
package com.belvavik.android.user

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belvavik.android.R
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.config.LattuPreferenceManager
import com.belvavik.android.media.ProfileChangeProvider

import io.reactivex.subjects.PublishSubject

import java.util.Collections

class ChildProfileChooserFragment : DialogFragment() {

    /**
     * This default subject is created here and is replaced in onAttach when the host supplies one.
     */
    private var childProfilePublishSubject = PublishSubject.create<ChildModel>()
    private var recyclerView: RecyclerView? = null
    private var closeButton: ImageView? = null
    private var eventLogger: EventLogProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Base_ThemeOverlay_AppCompat_Dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(activity).inflate(R.layout.fragment_child_profile_chooser, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before onViewCreated, so the click handler built there already emits into
        // the host's subject.
        if (context is ProfileChangeProvider) {
            this.childProfilePublishSubject = context.getProfileChangePublishSubject()
        }
        if (context is EventLogProvider) {
            this.eventLogger = context
        }
    }

    override fun onStart() {
        super.onStart()
        // The !! calls throw if the fragment has no dialog or window at this point.
        dialog!!.window!!.run {
            setGravity(Gravity.CENTER)
            // The changed params are assigned back so the window applies them; x and y offset the
            // centered position, and dimAmount 0.2 lightly dims what lies behind.
            attributes = attributes.also { layoutParams ->
                layoutParams.x = 10
                layoutParams.y = 10
                layoutParams.dimAmount = 0.2f
            }
            // A transparent window background lets the layout's own background show instead of the
            // theme's.
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(activity)
        // The row callback logs avatar, name and dob under "select_child_profile", then emits the
        // model, then dismisses, so subscribers get the value before the dialog closes.
        val adapter = ChildProfileAdapter(activity!!, getChildList(), { childModel ->
            val eventMap = HashMap<String, Any>()
            eventMap["ChildProfile_Screen_ProfileImage"] = childModel.avatar
            eventMap["ChildProfile_Screen_NameEntered"] = childModel.name
            eventMap["ChildProfile_Screen_dobEntered"] = childModel.dob
            eventLogger?.logEvents("select_child_profile", eventMap)
            childProfilePublishSubject.onNext(childModel)
            dismiss()
        })
        // If the layout has no child_profile view, apply is skipped and recyclerView stays null.
        recyclerView = view.findViewById<RecyclerView>(R.id.child_profile)?.apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            this.adapter = adapter
        }
        closeButton = view.findViewById(R.id.close_button)
        // Closing this way emits nothing, so subscribers never learn that no profile was chosen.
        closeButton!!.setOnClickListener {
            this.dismiss()
        }
    }

    private fun getChildList(): List<ChildModel> {
        val childAvatarJson = LattuPreferenceManager(activity!!).childProfiles
        // A missing or empty preference string gives an empty list, and the current-profile lookup
        // is skipped.
        if (childAvatarJson == null || childAvatarJson.isEmpty()) return emptyList()
        val childListType = object : TypeToken<List<ChildModel>>() {}.type
        val childProfileList: List<ChildModel> = Gson().fromJson(childAvatarJson, childListType)
        val child = LattuPreferenceManager(activity!!).currentChildProfile
        var currentChildId: Int? = null
        if (child != null && child.isNotEmpty()) {
            // Only the id of the stored current profile is used to find its match in the list.
            currentChildId = Gson().fromJson(child, ChildModel::class.java).id
        }
        // Move the currently selected child to the top of the list
        childProfileList.forEach { childProfile ->
            if (childProfile.id == currentChildId) {
                // For ids [3,5,7] with current 7, indices 2 and 0 are swapped, giving [7,5,3]; the
                // other items do not keep their order.
                Collections.swap(childProfileList, childProfileList.indexOf(childProfile), 0)
            }
        }
        return childProfileList
    }
}
