/*
 * Implementers expose their clicks as an RxJava Observable of ClickObserverData.
 */
package com.belvavik.android.common

import io.reactivex.Observable

interface ObservableView<View> {
    val clickListenerObservable: Observable<ClickObserverData>


}
