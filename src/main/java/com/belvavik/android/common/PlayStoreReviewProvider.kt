/*
 * A host implements this contract to receive navigation requests from the review dialogs. Each
 * subject emits Unit, and the host decides what each emission does.
 */
package com.belvavik.android.common

import io.reactivex.subjects.PublishSubject

interface PlayStoreReviewProvider {
    val  navigateToReviewQuestion: PublishSubject<Unit>
    val navigateToWhatsappChat   : PublishSubject<Unit>
    val navigateToPlaystore      : PublishSubject<Unit>
    val navigateFeedbackSection  : PublishSubject<Unit>
    val navigateRatingSection    : PublishSubject<Unit>
}
