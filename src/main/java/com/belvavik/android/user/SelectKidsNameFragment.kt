/*
 * Hosts the kid-name onboarding step. It inflates a layout holding a SelectKidsNameView and turns
 * that view's next and back clicks into an analytics event and navigation signals. Those signals
 * go into subjects supplied by the host. onAttach runs before onViewCreated, so the host's
 * subjects and logger are in place before the click handlers are wired.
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
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import java.util.HashMap
import kotlin.Unit

class SelectKidsNameFragment: Fragment() {
    private var selectKidsNameView: SelectKidsNameView? = null
    private var eventLogger: EventLogProvider? = null

    /**
     * This is replaced in onAttach by the host's subject. If the host does not implement
     * ChildProfileNavigationProvider, the locally created subject is kept, and no other object
     * holds it.
     */
    private var navigateToKidsAgePublishSubject: PublishSubject<String> = PublishSubject.create()
    private var navigateToPreviousFragmentPublishSubject: PublishSubject<Unit> = PublishSubject.create()

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        if(context is ChildProfileNavigationProvider) {
            navigateToKidsAgePublishSubject = context.navigateToKidsAgeViewProvider()
            navigateToPreviousFragmentPublishSubject = context.navigateToPreviousFragmentProvider()
        }
        // Without an EventLogProvider host, eventLogger stays null. A next click then skips
        // logging but still forwards the name.
        if(context is EventLogProvider) {
            eventLogger = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(R.layout.fragment_select_kids_name, container,  false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the layout lacks this id, the view is null and neither click is wired.
        selectKidsNameView = view?.findViewById(R.id.select_kids_name_view)

        selectKidsNameView?.nextButtonClickObservable?.subscribe(object: Consumer<String> {
            override fun accept(name: String) {
                eventLogger?.logEvents("Onboarding_name", HashMap<String, Any>().apply {
                    put("name", name)
                })
                navigateToKidsAgePublishSubject.onNext(name)
            }
        })

        selectKidsNameView?.backButtonClickObservable?.subscribe(object: Consumer<Unit> {
            override fun accept(unit: Unit) {
                navigateToPreviousFragmentPublishSubject.onNext(unit)
            }
        })
    }
}
