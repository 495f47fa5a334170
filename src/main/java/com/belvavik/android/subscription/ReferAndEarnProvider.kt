/*
 * Lets fragments obtain the host's two navigation subjects through this interface alone.
 */
package com.belvavik.android.subscription

import io.reactivex.subjects.PublishSubject

interface ReferAndEarnProvider {
    fun navToEarningFragment(): PublishSubject<Unit>
    fun backButtonPublisher(): PublishSubject<Unit>

}
