/*
 * Holds the app's shared compile-time constants in a companion object, so they are read as
 * Constants.NAME without an instance. The values fall into a few kinds: string keys (many carrying
 * the "com.belvavik.android_" prefix), uppercase interaction type and status codes, Int timings,
 * Float text sizes and Double screen fractions for the interaction layouts, and subscription SKU
 * and label strings. Several values are built from others, so changing a base value also moves
 * every constant derived from it.
 */
package com.belvavik.android.utils

class Constants {

    companion object {

        /**
         * The embedded \n breaks put each numbered option on its own line of the prefilled text.
         */
        const val WHATSAPP_DEFAUL_MESSAGE = "Hi, I’m a Brightowl app user and want to enquire about choose \n1) Syllabus \n2) Subscription\n3) Technical issues I’m facing\n4) My child progress"

        const val LEARNING = "Learning"

        const val REVIEW_LOOP_COUNT_FOR_VIDEOS = 10

        /**
         * Like the other delays here, read as milliseconds; AUTO_CLOSURE_DELAY's own note treats 9
         * × 5000 as 45 s.
         */
        const val INTERACTION_CLOSURE_DELAY_AFTER_COMPLETION = 3000

        /**
         * Prefixed keys and short keys such as IS_REVIEW_DONE are unrelated strings, so a reader
         * must use exactly the constant the writer used.
         */
        const val SUBSCRIPTION_MODEL = "com.belvavik.android_subscription_model"

        const val REVIEW_LOOP_COUNT_FOR_CHILD_REPORT = 8

        const val NOT_ATTEMPTED = "Not Attempted"

        const val LEARNT = "Learnt"

        const val PRACTICE = "practice"

        const val SELECTED_CHILD_PROFILE = "com.belvavik.android_selected_profile"

        const val IS_REVIEW_DONE = "isReviewDone"

        /**
         * Plan values are lowercase, so an exact string comparison against "Monthly" would not
         * match.
         */
        const val QUARTERLY_PLAN = "quarterly"
        const val MONTHLY_PLAN = "monthly"
        const val YEAR_PLAN = "yearly"

        const val SELECTED_EPISODE = "com.belvavik.android_selected_episode"

        const val IS_PLAYER_PLAYING = "is_player_playing"

        /**
         * Type codes are uppercase with underscores and must match character for character
         * wherever they are compared.
         */
        const val INTERACTION_TYPE_MAKE_SENTENCE = "MAKE_SENTENCE"
        const val INTERACTION_TYPE_DRAG_IMAGE = "DRAG_IMAGE"
        const val INTERACTION_TYPE_MAKE_WORD = "MAKE_WORD"

        const val INTERACTION_TYPE_WORD_SELECT = "WORD_SELECT"

        /**
         * LANGUAGE_EN and LANG_EN hold the same value, as do the two Hindi pairs, so either
         * constant compares equal.
         */
        const val LANGUAGE_EN = "en"
        const val LANGUAGE_HI = "hi"

        const val INTERACTION_STATUS_CORRECT = "CORRECT"
        const val INTERACTION_STATUS_INCORRECT = "INCORRECT"
        const val INTERACTION_STATUS_SKIPPED = "SKIPPED"

        /**
         * Keys for one interaction result entry; the boolean value under is_correct can use the
         * true/false constants below.
         */
        const val INTERACTION_STATUS_KEY_IS_CORRECT = "is_correct"
        const val INTERACTION_STATUS_KEY_TYPE = "type"
        const val INTERACTION_STATUS_KEY_SELECTED_WORD = "selected_word"
        const val INTERACTION_STATUS_KEY_RIGHT_WORD = "right_word"

        /**
         * These equal the Kotlin literals true and false.
         */
        const val INTERACTION_STATUS_TRUE = true
        const val INTERACTION_STATUS_FALSE = false

        const val IS_WHATSAPP_OPT_IN = "is_whatsapp_opt_in"

        const val LANG_HI = "hi"
        const val LANG_EN = "en"

        const val CUSTOMIZING_FRAGMENT_DELAY =  1000

        const val EMAIL = "com.belvavik.android_email"
        const val NAME = "com.belvavik.android_name"

        /**
         * FRAGMENT_HELP's value is "about_us", a different string from HELP ("help") further down.
         */
        const val FRAGMENT_LEARNING_CURRICULUM = "learning_curriculum"
        const val FRAGMENT_REPORT = "reports"
        const val FRAGMENT_HELP = "about_us"
        const val FRAGMENT_CHILD_REPORT = "child_report"

        const val WIGGLE_DELAY = 5000

        /**
         * Integer division truncates: 45000 / 1000 gives 45, and 1999 / 1000 gives 1.
         */
        const val MILLIS_TO_SECONDS_DIVISIBILITY_CONSTANT = 1000

        const val SHOW_ID = "com.belvavik.android_show_id"
        const val SHOW_NAME = "com.belvavik.android_show_name"
        const val COURSE_ID = "com.belvavik.android_course_id"
        const val TOPIC_ID = "com.belvavik.android_topic_id"
        const val TOPIC_NAME = "com.belvavik.android_topic_name"
        const val CHAPTER_ID = "com.belvavik.android_chapter_id"
        const val CHAPTER_NAME = "com.belvavik.android_chapter_name"
        const val EPISODE_ID = "com.belvavik.android_episode_id"
        const val EPISODE_NAME = "com.belvavik.android_episode_name"

        const val CHAPTER_DATA = "com.belvavik.android_chapter_data"
        const val INTERACTION_DATA = "com.belvavik.android_interaction_data"
        const val WORDS_LEARNT_DATA = "com.belvavik.android_words_learnt"

        // Subscription Meta Data
        const val TRIAL_EXPIRED_PROMPT_COUNT = "trialExpiredPromptCount"


        const val PARENT_ZONE = "com.belvavik.android_parent_zone"
        const val SIDE_FRAGMENT_TYPE = "fragment_type"

        /**
         * Paired counts: for example, 7 correct out of 10 total gives a ratio of 0.7.
         */
        const val CORRECT_QUIZ_ANSWERS = "correct_quiz_answers_count"
        const val TOTAL_QUIZ_QUESTIONS = "total_quiz_count"


        // Profile constants
        const val PROFILE_PIC_PREFIX = "avatar_"
        /**
         * Resolves at compile time to "avatar_1", so changing the prefix also changes the default.
         */
        const val DEFAULT_AVATAR = "${PROFILE_PIC_PREFIX}1"
        const val NO_OF_PROFILE_PIC_IMAGES = 3
        const val VIDEO_COUNT = "videoCount"
        const val INTERACTION1_START_TIME = 10
        const val LEARNING_CURRICULUM_COUNT = "learningCurriculumCount"
        const val DELAY_BEFORE_CLOSING_THE_IMAGE_DRAG_AFTER_CORRECT_ANSWER = 2000

        // Make word

        const val MAKE_SENTENCE_TEXT_WIDTH_PERCENT = 20.0 / 100
        const val MAKE_SENTENCE_TEXT_SIZE = 24f
        const val MAKE_WORD_TEXTVIEW_TEXT_SIZE = 24f
        const val MAKE_WORD_TEXTVIEW_TEXT_SIZE_LARGE = 28f
        /**
         * 0.14 of the measured height.
         */
        const val MAKE_WORD_DRAG_TEXT_HEIGHT_PERCENT = 14.0 / 100

        // Word Select
        const val WORD_SELECT_FINGER_HEIGHT_PERCENT = 15.0 / 100

        // Drag image
        const val DRAG_IMAGE_CAIRCLE_CARD_ELEVATION = 2f
        /**
         * 0.22; the 0.11f radius beside it is exactly half of this value.
         */
        const val IMAGE_DRAG_CIRCLE_HEIGHT_PERCENT = 22.0/100
        const val IMAGE_DRAG_CIRCLE_RADIUS = 0.11f

        // Dimens
        const val DIMEN_FIFTY = 50
        const val DIMEN_TWENTY = 20
        const val DIMEN_ZERO = 0
        const val DIMEN_TEN = 10
        const val DIMEN_FIVE = 5

        // Wiggle time
        const val FINGER_FIRST_VISIBILTY_TIME = 1000
        const val CROSS_HOME_FADE_TIME = 500

        //Polly time
        const val POLLY_VO_DELAY = 2000
        const val POLLY_WRONG__VO_DELAY = 1000
        /**
         * An alias of POLLY_VO_DELAY, so both stay 2000 and change together.
         */
        const val FINGER_MOVEMENT_AFTER_VO_DELAY = POLLY_VO_DELAY

        // Drag image finger
        const val FINGER_DRAG_MOVEMENT_DURATION = 1000 * 1

        const val SHAKE_DURATION = 200

        // Remote config fetching interval
        const val REMOTE_CONFIG_FETCH_INTERVAL = 4 * 60 * 60

        // auto closure of interaction if no answer is given
        const val AUTO_CLOSURE_DELAY = WIGGLE_DELAY * 9 // 45s

        // Subscription
        const val ONE_MONTH_SUB_SKU_ID = "one_month_sub"
        const val THREE_MONTH_SUB_SKU_ID = "three_month_sub"
        const val YEAR_SUB_SKU_ID = "yearly_sub"

        const val MOBILE_NUMBER = "com.belvavik.android_mobile_number"

        const val COUPON_CODE = "com.belvavik.android_subscription_coupon_code"
        const val REFERRAL_APPLIED = "com.belvavik.android_referral_applied"
        const val PAYMENT_RETRY = "com.belvavik.android_payment_retry"
        const val VALID_UPTO = "com.belvavik.android_valid_upto"
        const val PLAN_NAME = "com.belvavik.android_subscription_plan"
        const val SUBSCRIPTION_PACKAGE_ID = "com.belvavik.android_subscription_package_id"
        const val SUBSCRIBE_AMOUNT = "com.belvavik.android_subscription_amount"
        const val PERCENT_OFF = "com.belvavik.android_percent_off"
        const val CURRENT_CHILD_NAME = "com.belvavik.android_current_child_name"
        const val CURRENT_CHILD_AVATAR = "com.belvavik.android_current_child_avatar"

        // Payment request parameter
        const val SUBSCRIPTIONS_LIST = "com.belvavik.android_subscriptions_list"
        const val DISCOUNT = "com.belvavik.android_subscription_discount"
        const val HOME = "com.belvavik.android_payment_Home"


        // Payment labels

        const val ONE_MONTH_PAYMENT_LABEL = "one_months_subscription"
        const val THREE_MONTH_PAYMENT_LABEL = "three_months_subscription"
        const val TWELVE_MONTH_PAYMENT_LABEL = "year_subscription"

        const val MAP_KEY_SHOW_EPISODES = "episodes"

        const val MAP_KEY_SHOW_NAME = "show_name"
        const val MAP_KEY_CAMPAIGN = "CAMPAIGN"

        /**
         * Earning type codes are uppercase strings.
         */
        const val EARNING_TYPE_CASHBBACK = "CASHBACK"
        const val EARNING_TYPE_SUBSCRIPTION = "SUBSCRIPTION"

        const val HELP = "help"


        // Learn By Practice
        const val LEARN_BY_PRACTICE_TYPE = "learn_by_practice_type"
    }

}
