/*
 * Declares the RxJava PublishSubject channels an implementer exposes, some as properties and some
 * as functions; callers subscribe to them or emit through them, and late subscribers miss earlier
 * events.
 */
package com.belvavik.android.media

import com.belvavik.android.common.ActivityStatus
import io.reactivex.subjects.PublishSubject

interface VideoNavigateProvider {

    fun updatePendingActivitiesPublisher(): PublishSubject<ActivityStatus>
    val endInteractionCompletePublisher: PublishSubject<ActivityStatus>
    val wrongAttemptPublishSubject: PublishSubject<Unit>
    fun speakSentencePublisher(): PublishSubject<String>
    val videoEndedPublisher: PublishSubject<Unit>
    fun speakUrlRecordingPublisher(): PublishSubject<String>
    val questionAnswerPublisher: PublishSubject<Map<Int, Int>>
}
