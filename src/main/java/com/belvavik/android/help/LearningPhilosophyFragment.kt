package com.belvavik.android.help

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.media.ParentSectionActivity
import com.belvavik.android.media.TopicDataFactory
import com.belvavik.android.user.ParentZoneMenuProvider
import io.reactivex.subjects.PublishSubject

/**
 * Learning curriculum: asks the host for the topics of an age group and shows them grouped by
 * category, each category expandable.
 */
class LearningPhilosophyFragment : Fragment() {
    /**
     * Start as private subjects and are replaced in onAttach when the host is a
     * ParentZoneMenuProvider.
     */
    private var navPubSub: PublishSubject<Unit> = PublishSubject.create()
    private var topicListPublishSubject: PublishSubject<String> = PublishSubject.create()
    private var eventLogger: EventLogProvider? = null
    private var recyclerView: RecyclerView? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ParentZoneMenuProvider) {
            // Back presses and topic requests go to the host only when it provides these subjects.
            // Otherwise they reach only the private ones.
            navPubSub = context.getBackNavigationPublishSubject()
            topicListPublishSubject = context.getNewTopicList()
        }
        if (context is EventLogProvider) {
            // Stays null when the host does not log events. The adapter then gets null.
            eventLogger = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_learning_philosophy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stays null until the view exists, so initTopicRecycler called earlier does nothing.
        recyclerView = view.findViewById(R.id.rv_parent)
        view.findViewById<ImageView>(R.id.backButton).setOnClickListener {
            navPubSub.onNext(Unit)
        }
        // Asks the host for the curriculum of the age group (the same one it uses for the child
        // report); it fetches the categories and their topics and calls initTopicRecycler.
        topicListPublishSubject.onNext(AGE_GROUP)
    }

    /**
     * Shows the categories now held by TopicDataFactory; called by the host each time a category's
     * topics arrive.
     */
    fun initTopicRecycler() {
        val activity = activity
        // The host can call after this fragment is detached or before its view is made. Both
        // return without change.
        if (activity == null || activity.isDestroyed || recyclerView == null) {
            return
        }
        recyclerView!!.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // A new adapter with the full current list is built on every call. The host activity must
        // be a ParentSectionActivity, or the cast throws ClassCastException.
        recyclerView!!.adapter = LearningPhilosophyCategoryTopicAdapter(
            eventLogger,
            TopicDataFactory.parents,
            activity as ParentSectionActivity
        )
    }

    companion object {
        /**
         * Sent as-is to the host as the age group key.
         */
        private const val AGE_GROUP = "3-4"
    }
}
