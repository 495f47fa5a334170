/*
 * Each default method builds a fresh PublishSubject on every call, so callers share one only if an
 * implementer overrides it.
 */
package com.belvavik.android.user

import io.reactivex.subjects.PublishSubject

interface ChildProfileNavigationProvider {
    fun navigateToKidsNameViewProvider() = PublishSubject.create<Int>()
    fun navigateToKidsAgeViewProvider() = PublishSubject.create<String>()
    fun updateChildProfileProvider() = PublishSubject.create<String>()
    fun navigateToPreviousFragmentProvider() = PublishSubject.create<Unit>()
}
