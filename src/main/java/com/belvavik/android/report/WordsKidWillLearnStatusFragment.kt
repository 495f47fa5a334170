/*
 * Lists Words items taken from the fragment arguments, one word per row, through
 * WordsWillLearnStatusAdapter. If the host implements ParentZoneMenuProvider, onAttach adopts its
 * back-navigation subject before the view is built. Pressing back only emits on that subject; this
 * fragment itself never touches the back stack.
 */
package com.belvavik.android.report

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.Words
import com.belvavik.android.user.ParentZoneMenuProvider
import io.reactivex.subjects.PublishSubject

class WordsKidWillLearnStatusFragment(activity: FragmentActivity? = null) : Fragment() {

    private var learntData: ArrayList<Words> = arrayListOf()

    private var backButton: ImageView? = null
    private var recyclerView: RecyclerView? = null
    private var backNavigationPublishSubject: PublishSubject<Unit> = PublishSubject.create()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_words_kid_will_learn_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        @Suppress("DEPRECATION")
        learntData = arguments!!.getParcelableArrayList("com.belvavik.android_words_learnt")!!

        backButton = view.findViewById(R.id.backButton)
        backButton?.setOnClickListener {
            // Unlike the sibling screens, there is no pop here, so the fragment stays on screen
            // unless something observing the subject navigates.
            backNavigationPublishSubject.onNext(Unit)
        }

        recyclerView = view.findViewById(R.id.recycler_view)

        val linearLayoutManager = LinearLayoutManager(activity)
        val mAdapter = WordsWillLearnStatusAdapter(activity!!, learntData)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = linearLayoutManager
        recyclerView?.adapter = mAdapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ParentZoneMenuProvider) {
            // Without this host, the subject created at construction stays in place and the click
            // emits to it alone.
            backNavigationPublishSubject = context.getBackNavigationPublishSubject()
        }
    }
}
