/*
 * Supplies a stream that publishes ChildModel profile changes.
 */
package com.belvavik.android.media

import com.belvavik.android.user.ChildModel

import io.reactivex.subjects.PublishSubject

interface ProfileChangeProvider {
    fun getProfileChangePublishSubject(): PublishSubject<ChildModel>
}
