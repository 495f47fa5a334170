/*
 * An ImageView that reports its clicks as a shared Rx stream of ClickObserverData, so observers
 * subscribe to the stream instead of setting click listeners themselves.
 */
package com.belvavik.android.media

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import com.belvavik.android.common.ClickObserverData
import com.belvavik.android.common.ObservableView

import io.reactivex.Observable

class ImageViewItem : ImageView, ObservableView<ImageViewItem> {
    /**
     * The click listener is installed when the first subscriber arrives, and share() lets all
     * current subscribers use that one listener; the stream never completes on its own.
     */
    override val clickListenerObservable : Observable<ClickObserverData> = Observable.create<ClickObserverData> { emitter ->
        this@ImageViewItem.setOnClickListener { view -> emitter.onNext(ClickObserverData(view)) }
    }.share()

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)
}
