/*
 * Declares the backend endpoints as a Retrofit interface; Retrofit generates the implementation,
 * and each returned Call sends nothing until execute or enqueue runs. Brace placeholders are
 * filled from @Path arguments, @Query arguments become query-string pairs, and @Body objects are
 * serialized by the configured converter. Methods typed Call<String> hand back the raw body and
 * leave parsing to the caller.
 */
package com.belvavik.android.common

import com.belvavik.android.user.ChildModel

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface LattuService {
  /**
   * Without a leading slash this path resolves relative to the base URL's own path, while paths
   * starting with / begin at the host root; with a base path of /v1/, this gives
   * /v1/api/titles/category/ but getCategories gives /api/category.
   */
  @GET("api/titles/category/")
  fun getTitles(
      @Query("lang") lang: String,
      @Query("child_id") childId: Int,
      @Query("categoryId") categoryId: Int
  ): Call<TitleResponse>

  @GET("/api/category") fun getCategories(@Query("child_id") childId: Int): Call<CategoriesResponse>

  /**
   * titleId fills the path and lang is appended as a query, e.g. titleId 12 and lang "en" request
   * /api/v2/titles/12/episodes/?lang=en.
   */
  @GET("/api/v2/titles/{titleId}/episodes/")
  fun fetchEpisodeByTitleId(
      @Path("titleId") titleId: Int,
      @Query("lang") lang: String
  ): Call<EpisodeData>

  @GET("/api/user/subscriptions/active") fun getSubscription(): Call<SubscriptionResponse>

  @POST("/api/v2/authenticate") fun signIn(@Body signInModel: SignInModel): Call<AuthResponse>

  /**
   * The deprecation marker makes every call site raise a compiler warning.
   */
  @Deprecated("old api not used anymore")
  @GET("api/subscription/status/get")
  fun getSubscriptionStatus(): Call<SubscriptionStatus>

  @GET("api/verizon_params/") fun getVerizonData(): Call<VerizonData>

  @GET("/api/coupon/promo/verify")
  fun getPromoPackages(@Query("couponCode") couponCode: String): Call<ApplyPromoResponse>

  /**
   * Only the HashInfo fields are serialized into the body; its Parcelable methods play no part in
   * this request.
   */
  @POST("/api/payment/payu/") fun generateNewHash(@Body hashInfor: HashInfo): Call<HashNewResponse>

  @POST("/api/payment/cash-voucher")
  fun updateCashVoucher(@Body cashVoucherInf: CashVoucherInfo): Call<UpdateCashVoucherResponse>

  /**
   * Shares its path with generateNewHash; the two requests differ only by HTTP method.
   */
  @PUT("/api/payment/payu/")
  fun postPaymentStatus(@Body model: PaymentStatusRequest): Call<PaymentUpdateResponse>

  @POST("/api/payment/initiate-payment")
  fun getTransactionId(@Body transactionInfo: TransactionInfo): Call<TransactionIdResponse>

  @POST("/api/v2/sendotp")
  fun requestOtp(@Body model: MobileRegistrationModel): Call<VerifyMobileResponse>

  /**
   * The query key is referralRewardApplied though the argument is named packageBody; the string
   * goes out unchanged, e.g. "true" yields ?referralRewardApplied=true.
   */
  @GET("/api/subscriptions/packages")
  fun getPackages(@Query("referralRewardApplied") packageBody: String): Call<PackageResponse>

  @GET("/api/maths/{course_id}/chapters")
  fun getCourseChapters(@Path("course_id") courseId: String): Call<ChapterResponse>

  @POST("/api/maths/{courseId}/chapters/{chapterId}/questions/")
  fun getMathChapterQuestions(
      @Path("courseId") courseId: String,
      @Path("chapterId") chapterId: String,
      @Query("childId") childId: Int
  ): Call<String>

  /**
   * The code is URL-encoded by default before it fills the path, so a slash or space is escaped
   * instead of forming new segments.
   */
  @GET("api/referral/{referral_code}/")
  fun validateReferralCode(@Path("referral_code") referralCode: String): Call<ValidateReferalResponse>

  @GET("/api/child/{child_id}/courses")
  fun getMathCourse(@Path("child_id") childId: String): Call<MathCourseResponse>

  @GET("/api/user/referral/") fun fetchReferralCode(): Call<ApplyReferalResponse>

  @GET("/api/user/referral/rewards/")
  fun fetchUserSubscriptions(): Call<SubscriptionsListResponse>

  @POST("api/english/activity/child/{child_id}/action/")
  fun updateActivities(
      @Path("child_id") childId: String,
      @Body pendingActivities: PendingActivities
  ): Call<UpdateStatus>

  @POST("/api/child/add")
  fun addUpdate(@Body childModel: ChildModel): Call<AddUpdateChildProfileResponse>

  @GET("api/english/topics/child/{child_id}")
  fun getTopics(@Path("child_id") id: String, @Query("categoryId") categoryId: String): Call<TopicResponse>

  @GET("api/english/topics/")
  fun getNewTopics(@Query("ageGroup") ageGroup: String, @Query("categoryId") categoryId: String): Call<TopicResponse>


  /**
   * Both Int queries are written in decimal, e.g. episodeId 5 and showId 9 append
   * ?episodeId=5&showId=9.
   */
  @GET("api/english/activity/child/{child_id}/")
  fun getActivities(@Path("child_id") id: String, @Query("episodeId") episodeId: Int, @Query("showId") showId: Int): Call<String>

  @POST("api/english/activity/child/{child_id}/practice/")
  fun getLearnByPracticeActivities(@Path("child_id") id: String, @Query("topicId") topicId: String): Call<String>

  @POST("/api/child/{child_id}/course/add/")
  fun addChildCourse(@Path("child_id") id: String): Call<UpdateStatus>

  @POST("api/english/activity/child/{child_id}/practice/update/")
  fun updateLearnByPracticeActivity(
      @Path("child_id") id: String,
      @Body updatePracticeActivities: PendingLearnbyPracticeActivities
  ): Call<UpdateStatus>

  /**
   * Unlike the other child endpoints this takes child_id as an Int, which Retrofit turns into text
   * for the path.
   */
  @GET("api/english/quiz/child/{child_id}/")
  fun getQuiz(@Path("child_id") id: Int): Call<String>

  @GET("api/report/v2/child/{child_id}/learning-report")
  fun getChildReport(@Path("child_id") id: String): Call<ChildReportData>
  @GET("api/report/child/{child_id}/")
  fun getChildReportNew(@Path("child_id") id: String): Call<ChildReportResponse>

  @GET("api/english/words/list")
  fun fetchWordList(): Call<WordListData>

  @POST("/api/user/referral/")
  fun applyReferralCode(@Body applyReferralCode: ApplyReferalCode): Call<ApplyReferalData>

  // -----------update subscription ------------------------ ++++++++++++++++++++++++++++
  @Deprecated("old api not used anymore")
  @POST("api/subscription/subscribe")
  fun updateSubscription(): Call<SubscriptionStatus>
}
