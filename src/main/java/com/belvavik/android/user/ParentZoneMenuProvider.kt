/*
 * Lets an implementing host share four PublishSubjects for word-status navigation, child reports,
 * topic lists and back navigation.
 */
package com.belvavik.android.user

import android.os.Parcelable
import io.reactivex.subjects.PublishSubject

interface ParentZoneMenuProvider {

    fun navigateToWordsWillLearnStatusFragment(): PublishSubject<Parcelable>

    fun getChildReport(): PublishSubject<String>

    fun getNewTopicList(): PublishSubject<String>

    fun getBackNavigationPublishSubject(): PublishSubject<Unit>
}
