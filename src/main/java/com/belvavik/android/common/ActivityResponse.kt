/*
 * Serializable holder for one activity's content, settings and progress, with a nested Answer and
 * SpeechType. Every property is mutable and nullable yet starts with a non-null default, so an
 * unset field reads as 0, false or an empty string.
 */
package com.belvavik.android.common

import java.io.Serializable

/**
 * Open, so subclasses can add fields while staying Serializable.
 */
open class ActivityResponse: Serializable {
    var answer: Answer? = null
    var speech: SpeechType? = null
    var lesson: String?=""
    var position: String? =""
    var credits: Int? = 0
    var englishPracticeActivityId: Int? = 0
    var round: Int? = 0
    var title: String? =""
    var summary: String?=""
    var semanticType: String?=""
    var semanticTypeId: Int? = 0
    var showWordImg: Boolean? = false
    var activityId: Int? = 0
    var groupId: Int? = 0
    var isPublic: Boolean? = false
    var isActive: Boolean? = false
    var IsContextual: Boolean? = false
    var pauseVideo: Boolean? = false
    var questionPrompt: String?= ""
    var lessonId: Int? = 0
    var childEnglishActivityId: Int? = 0
    var status: String?= ""
    var viewCount: Int? = 0
    var attemptCount: Int? = 0
    /**
     * Both timestamps are Long values and default to 0 when never set.
     */
    var lastAttemptedAt: Long? = 0
    var completedAt: Long? = 0
    var childId: Int? = 0
}
