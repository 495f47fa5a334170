/*
 * Gives callers one object for reaching every remote endpoint through the injected LattuService.
 * Each method passes its arguments unchanged to one service method and returns the Retrofit Call
 * without running it. The class keeps no state besides the service, so the caller decides when to
 * execute or enqueue each Call and on which thread.
 */
package com.belvavik.android.common

import com.belvavik.android.user.ChildModel
import retrofit2.Call

/**
 * Every method goes through lattuService, so replacing it, for example with a fake in tests,
 * changes every request made here.
 */
class ApiRepository(val lattuService: LattuService) {
    /**
     * The Call is typed as a plain String rather than a model, so turning the body into objects is
     * left to the caller. fetchLearnByPracticeActivity, fetchQuiz and getMathChapterQuestions work
     * the same way.
     */
    fun fetchActivity(childId: String, episodeId: Int, showId: Int): Call<String> =
        lattuService.getActivities(childId, episodeId, showId)

    fun getTopics(childId: String, categoryId: String): Call<TopicResponse> =
        lattuService.getTopics(childId, categoryId)

    /**
     * This differs from getTopics by taking an age group instead of a child id.
     */
    fun getNewTopics(ageGroup: String, categoryId: String): Call<TopicResponse> =
        lattuService.getNewTopics(ageGroup, categoryId)

    fun fetchLearnByPracticeActivity(childId: String, topicId: String): Call<String> =
        lattuService.getLearnByPracticeActivities(childId, topicId)

    fun addUpdateChildProfile(childModel: ChildModel): Call<AddUpdateChildProfileResponse> =
        lattuService.addUpdate(childModel)

    fun fetchPromoPackages(promoCode: String): Call<ApplyPromoResponse> =
        lattuService.getPromoPackages(promoCode)

    fun signIn(model: SignInModel): Call<AuthResponse> =
        lattuService.signIn(model)

    fun fetchEpisodeForTitleId(titleId: Int, lang: String): Call<EpisodeData> =
        lattuService.fetchEpisodeByTitleId(titleId, lang)

    fun getSubscription(): Call<SubscriptionResponse> =
        lattuService.getSubscription()

    fun postPaymentStatus(model: PaymentStatusRequest): Call<PaymentUpdateResponse> =
        lattuService.postPaymentStatus(model)

    /**
     * This forwards to getTransactionId, so search by that service name when tracing the endpoint.
     */
    fun generateTransactionId(transationInfo: TransactionInfo): Call<TransactionIdResponse> =
        lattuService.getTransactionId(transationInfo)

    fun generateNewHash(hashInfo: HashInfo): Call<HashNewResponse> =
        lattuService.generateNewHash(hashInfo)

    fun fetchPackages(packageBody: String): Call<PackageResponse> =
        lattuService.getPackages(packageBody)

    fun requestOtp(signUpMobile: MobileRegistrationModel): Call<VerifyMobileResponse> =
        lattuService.requestOtp(signUpMobile)

    fun getChildReportNew(childId: String): Call<ChildReportResponse> =
        lattuService.getChildReportNew(childId)

    /**
     * Here childId is an Int, while most methods in this class take it as a String, so a caller
     * holding a String id must convert it first.
     */
    fun fetchTitles(lang: String, childId: Int, categoryId: Int): Call<TitleResponse> =
        lattuService.getTitles(lang, childId, categoryId)

    /**
     * This reports the PendingActivities for childId and answers with an UpdateStatus. Like every
     * Retrofit Call, it can be executed only once, so a retry needs clone().
     */
    fun updateActivity(
        childId: String,
        pendingActivities: PendingActivities,
    ): Call<UpdateStatus> =
        lattuService.updateActivities(childId, pendingActivities)

    fun updateLearnByPracticeActivity(
        childId: String,
        pendingActivities: PendingLearnbyPracticeActivities,
    ): Call<UpdateStatus> =
        lattuService.updateLearnByPracticeActivity(childId, pendingActivities)

    fun validateReferralCode(referralCode: String): Call<ValidateReferalResponse> =
        lattuService.validateReferralCode(referralCode)

    fun applyReferralCode(applyReferralCode: ApplyReferalCode): Call<ApplyReferalData> =
        lattuService.applyReferralCode(applyReferralCode)

    fun updateCashVoucher(cashCode: CashVoucherInfo): Call<UpdateCashVoucherResponse> =
        lattuService.updateCashVoucher(cashCode)

    fun fetchVerizonData(): Call<VerizonData> =
        lattuService.getVerizonData()

    /**
     * Despite its name, this calls getChildReport rather than getChildReportNew, and it yields
     * ChildReportData instead of ChildReportResponse.
     */
    fun fetchWordsLearnt(childId: String): Call<ChildReportData> =
        lattuService.getChildReport(childId)

    fun fetchWordWillLearn(): Call<WordListData> =
        lattuService.fetchWordList()

    fun fetchCategories(childId: Int): Call<CategoriesResponse> =
        lattuService.getCategories(childId)

    fun fetchQuiz(childId: Int): Call<String> =
        lattuService.getQuiz(childId)

    fun fetchUserSubscriptions(): Call<SubscriptionsListResponse> =
        lattuService.fetchUserSubscriptions()

    fun fetchReferralCode(): Call<ApplyReferalResponse> =
        lattuService.fetchReferralCode()

    fun getMathCourse(child_id: String): Call<MathCourseResponse> =
        lattuService.getMathCourse(child_id)

    fun getCourseChapters(course_id: String): Call<ChapterResponse> =
        lattuService.getCourseChapters(course_id)

    /**
     * The course and chapter ids are Strings while childId is an Int, and all three pass through
     * in this order.
     */
    fun getMathChapterQuestions(
        courseId: String,
        chapterId: String,
        childId: Int,
    ): Call<String> = lattuService.getMathChapterQuestions(courseId, chapterId, childId)

    fun addChildCourse(childId: String): Call<UpdateStatus> =
        lattuService.addChildCourse(childId)
}
