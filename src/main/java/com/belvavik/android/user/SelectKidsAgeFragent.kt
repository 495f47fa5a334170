/*
 * Shows the age-picking screen, finds its SelectKidsAgeView and passes that view's age and back
 * clicks to subjects supplied by the host. Each age choice is also logged as an onboarding event.
 * onAttach runs before onViewCreated, so the host's subjects and logger are in place before any
 * click can be forwarded.
 */
package com.belvavik.android.user

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.belvavik.android.R
import com.belvavik.android.common.EventLogProvider

import io.reactivex.subjects.PublishSubject

import java.util.HashMap

class SelectKidsAgeFragent : Fragment() {
    private var kidsAgeView: SelectKidsAgeView? = null
    private var updateChildProfilePublishSubject: PublishSubject<String> = PublishSubject.create()
    private var eventLogger: EventLogProvider? = null
    private var navigateToPreviousFragmentPublishSubject: PublishSubject<Unit> = PublishSubject.create()

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // If the host does not implement ChildProfileNavigationProvider, the fragment keeps its
        // own subjects, which no other code holds, so the clicks reach no listener.
        if (context is ChildProfileNavigationProvider) {
            updateChildProfilePublishSubject = context.updateChildProfileProvider()
            navigateToPreviousFragmentPublishSubject = context.navigateToPreviousFragmentProvider()
        }
        // Without an EventLogProvider host the logger stays null, and age picks are forwarded but
        // not logged.
        if (context is EventLogProvider) {
            eventLogger = context
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_kids_age_fragent, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the layout has no kids_age_view, this is null and the safe calls below skip all click
        // wiring.
        kidsAgeView = view?.findViewById(R.id.kids_age_view)

        kidsAgeView?.getSelectAgeClickObservable()?.subscribe { age ->
            updateChildProfilePublishSubject.onNext(age)
            // The event map has a single "age" entry set to the tapped label's text, the same
            // string sent to the profile subject.
            val hashMap = HashMap<String, Any>()
            hashMap["age"] = age
            eventLogger?.logEvents("Onboarding_age", hashMap)
        }

        kidsAgeView?.getBackButtonClickObservable()?.subscribe {
            navigateToPreviousFragmentPublishSubject.onNext(it)
        }

    }

}
