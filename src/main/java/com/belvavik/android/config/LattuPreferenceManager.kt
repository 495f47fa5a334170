/*
 * Keeps this app's persisted settings in one private SharedPreferences file and gives the rest of
 * the code typed properties and setter methods instead of raw keys. Each getter reads one key with
 * a fixed default. Each setter opens an editor, writes one value and calls apply, which updates
 * the in-memory map at once and writes to disk in the background, so a read right after a write
 * already sees the new value. Most keys are constants in the companion object. The MP3 path
 * methods and removeKeyValuePair instead take keys from the caller, and getAllsharedPreference
 * hands back every stored entry.
 */
package com.belvavik.android.config

import android.content.Context
import android.content.SharedPreferences


/**
 * Every instance opens the same file by name, so two instances built from different Context
 * objects read and write the same stored values.
 */
class LattuPreferenceManager constructor(context: Context) {

    /**
     * MODE_PRIVATE limits the file to this application, and the Context is used only here to
     * locate it.
     */
    private val sharedPreference: SharedPreferences =
        context.getSharedPreferences("com.belvavik.android", Context.MODE_PRIVATE)

    /**
     * The activities list is stored as one string, and when nothing has been saved the getter
     * returns the text {} instead of null.
     */
    val activitiesList: String?
        get() {
            return sharedPreference.getString(ACTIVITIES_LIST, "{}")
        }

    fun setActivitiesList(activitiesList: String) {
        sharedPreference.edit().putString(ACTIVITIES_LIST, activitiesList).apply()
    }

    val learnByPracticeActivitiesList: String?
        get() {
            return sharedPreference.getString(LEARN_BY_PRACTICE_ACTIVITIES_LIST, "{}")
        }

    fun setLearnByPracticeActivitiesList(activitiesList: String) {
        sharedPreference.edit().putString(LEARN_BY_PRACTICE_ACTIVITIES_LIST, activitiesList).apply()
    }

    /**
     * The end-video count is stored as a String with default "0", while midVideoCount below is an
     * Int. Callers must convert this value themselves, and a key must always be written with one
     * type, because reading a value stored as a String with getInt throws ClassCastException.
     */
    val endVideoCount: String?
        get() {
            return sharedPreference.getString(END_VIDEO_COUNT, "0")
        }

    fun setEndVideoCount(endVideoCount: String) {
        sharedPreference.edit().putString(END_VIDEO_COUNT, endVideoCount).apply()
    }

    /**
     * An Int counter that reads 0 until first written.
     */
    var midVideoCount: Int
        get() {
            return sharedPreference.getInt(MID_VIDEO_COUNT, 0)
        }
        set(status) {
            sharedPreference.edit().putInt(MID_VIDEO_COUNT, status).apply()
        }

    /**
     * The token is read back exactly as stored and falls back to the given default when
     * storeAuthToken has never run.
     */
    val authToken: String?
        get() {
            return sharedPreference.getString(AUTH_TOKEN, "")
        }

    fun storeAuthToken(token: String) {
        sharedPreference.edit().putString(AUTH_TOKEN, token).apply()
    }

    /**
     * Stored as a Long because a ten-digit number such as 9876543210 exceeds Int.MAX_VALUE
     * (2147483647). Reads 0 until setMobileNumber is called.
     */
    val registeredMobileNumber: Long
        get() {
            return sharedPreference.getLong(MOBILE_NUMBER, 0)
        }

    fun setMobileNumber(number: Long) {
        sharedPreference.edit().putLong(MOBILE_NUMBER, number).apply()
    }

    /**
     * Holds all profiles as one string, separate from the current profile below; nothing in this
     * class keeps the two in step.
     */
    val childProfiles: String?
        get() {
            return sharedPreference.getString(CHILD_PROFILES, "")
        }

    fun setChildProfiles(childes: String) {
        sharedPreference.edit().putString(CHILD_PROFILES, childes).apply()
    }

    val currentChildProfile: String?
        get() {
            return sharedPreference.getString(CHILD_CURRENT_PROFILES, "")
        }

    fun setCurrentChildProfile(profile: String) {
        sharedPreference.edit().putString(CHILD_CURRENT_PROFILES, profile).apply()
    }
    /**
     * Like the other interaction flags in this class, this one reads false until a caller stores
     * true.
     */
    var inVideoWordSelectInteractionNugge: Boolean
        get() {
            return sharedPreference.getBoolean(IN_VIDEO_WORD_SELECT_INTERACTION_NUGGE, false)
        }
        set(status) {
            sharedPreference.edit().putBoolean(IN_VIDEO_WORD_SELECT_INTERACTION_NUGGE, status).apply()
        }

    var inVideoImageDragInteractionNugge: Boolean
        get() {
            return sharedPreference.getBoolean(IN_VIDEO_IMAGE_DRAG_INTERACTION_NUGGE, false)
        }
        set(status) {
            sharedPreference.edit()
                .putBoolean(IN_VIDEO_IMAGE_DRAG_INTERACTION_NUGGE, status).apply()
        }
    /**
     * Reads the same key that setActiveAccount writes, so the two form a round trip. It returns
     * false until setActiveAccount has run.
     */
    val isAccountActive: Boolean
        get() {
            return sharedPreference.getBoolean(IS_TRIAL_PERIOD_EXPIRED, false)
        }

    fun setActiveAccount(value: Boolean) {
        sharedPreference.edit().putBoolean(IS_TRIAL_PERIOD_EXPIRED, value)
            .apply()
    }

    val trialText: String?
        get() {
            return sharedPreference.getString(TRIAL_TEXT, "")
        }

    fun setTrialText(trialText: String) {
        sharedPreference.edit().putString(TRIAL_TEXT, trialText).apply()
    }
    /**
     * This class has no setter for this key, so the getter yields 1 unless the file already holds
     * an Int under that key.
     */
    val courseId: Int
        get() {
            return sharedPreference.getInt(SELECTED_COURSE_ID, 1)
        }

    /**
     * Reads 0 until a child id is set, and the id is stored as an Int, unlike the profile strings
     * above.
     */
    var currentChildId: Int
        get() {
            return sharedPreference.getInt(SELECTED_CHILD_ID, 0)
        }
        set(id) {
            sharedPreference.edit().putInt(SELECTED_CHILD_ID, id).apply()
        }
    var inVideoMakeSentenceInteractionNugge: Boolean
        get() {
            return sharedPreference.getBoolean(IN_VIDEO_IMAGE_MAKE_SENTENCE_NUGGE, false)
        }
        set(status) {
            sharedPreference.edit()
                .putBoolean(IN_VIDEO_IMAGE_MAKE_SENTENCE_NUGGE, status).apply()
        }
    var inVideoMakeWordInteractionNugge: Boolean
        get() {
            return sharedPreference.getBoolean(IN_VIDEO_IMAGE_MAKE_WORD_NUGGE, false)
        }
        set(status) {
            sharedPreference.edit().putBoolean(IN_VIDEO_IMAGE_MAKE_WORD_NUGGE, status).apply()
        }
    /**
     * Falls back to "en" when no language has been saved.
     */
    val selectedLanguage: String?
        get() {
            return sharedPreference.getString(SELECTED_LANGUAGE, "en")
        }

    fun setSelectedLanguage(language: String) {
        sharedPreference.edit().putString(SELECTED_LANGUAGE, language).apply()
    }
    val packageResponse: String?
        get() {
            return sharedPreference.getString(PACKAGE_RESPONSE, "")
        }

    fun setPackageResponse(packageResponse: String) {
        sharedPreference.edit().putString(PACKAGE_RESPONSE, packageResponse).apply()
    }

    // The remote URL itself is used as the key for its local file path
    fun setMp3Path(remote_url: String, local_url: String) {
        // Because the key is the URL itself, these entries share the file with the named settings
        // and appear in getAllsharedPreference next to them.
        sharedPreference.edit().putString(remote_url, local_url).apply()
    }

    /**
     * Any URL that was never stored, or has been removed, returns the default passed to getString.
     */
    fun getMp3Path(remote_url: String): String {
        return sharedPreference.getString(remote_url, "")
    }

    val appInstanceId: String?
        get() {
            return sharedPreference.getString(APP_INSTANCE_ID, "")
        }

    fun setAppInstanceId(appInstanceId: String) {
        sharedPreference.edit().putString(APP_INSTANCE_ID, appInstanceId).apply()
    }
    /**
     * Defaults to true, so a fresh install reads true until a caller stores false;
     * navBarShowCaseStatus below works the same way under its own key.
     */
    var showCaseStatus: Boolean
        get() {
            return sharedPreference.getBoolean(ON_FIRST_TIME_LOAD_SHOWCASE, true)
        }
        set(status) {
            sharedPreference.edit().putBoolean(ON_FIRST_TIME_LOAD_SHOWCASE, status).apply()
        }
    var navBarShowCaseStatus: Boolean
        get() {
            return sharedPreference.getBoolean(ON_NAV_BAR_FIRST_TIME_LOAD_SHOWCASE, true)
        }
        set(status) {
            sharedPreference.edit().putBoolean(ON_NAV_BAR_FIRST_TIME_LOAD_SHOWCASE, status)
                .apply()
        }

    /**
     * Music reads as on (true) until it is turned off.
     */
    var musicStatus: Boolean
        get() {
            return sharedPreference.getBoolean(PLAY_MUSIC_STATUS, true)
        }
        set(status) {
            sharedPreference.edit().putBoolean(PLAY_MUSIC_STATUS, status).apply()
        }

    /**
     * Returns every stored entry, including the URL-keyed MP3 paths, with values of mixed types,
     * so callers must check each value's type before casting it.
     */
    fun getAllsharedPreference(): Map<String, *> {
        return sharedPreference.all
    }

    /**
     * Removes any key, whether a named setting or an MP3 URL; after removal the matching getter
     * returns its default again.
     */
    fun removeKeyValuePair(key: String) {
        sharedPreference.edit().remove(key).apply()
    }

    /**
     * A Long version value that reads 0 until written.
     */
    var deleteAssetVersionCode: Long
        get() {
            return sharedPreference.getLong(DELETE_ASSET_VERSION_CODE, 0)
        }
        set(status) {
            sharedPreference.edit().putLong(DELETE_ASSET_VERSION_CODE, status).apply()
        }

    /**
     * Each end-video flag from here on defaults to false and is stored under its own END_VIDEO_*
     * key.
     */
    var endVideoSpeakImageInteractionNugge: Boolean
        get() {
            return sharedPreference.getBoolean(END_VIDEO_SPEAK_IMAGE, false)
        }
        set(status) {
            sharedPreference.edit().putBoolean(END_VIDEO_SPEAK_IMAGE, status).apply()
        }
    var endVideoWordSelectInteractionNugge: Boolean
        get() {
            return sharedPreference.getBoolean(END_VIDEO_WORD_SELECT, false)
        }
        set(status) {
            sharedPreference.edit().putBoolean(END_VIDEO_WORD_SELECT, status).apply()
        }
    var endVideoMakeSentenceInteractionNugge: Boolean
        get() {
            return sharedPreference.getBoolean(END_VIDEO_MAKE_SENTENCE, false)
        }
        set(status) {
            sharedPreference.edit().putBoolean(END_VIDEO_MAKE_SENTENCE, status).apply()
        }
    var endVideoMakeWordInteractionNugge: Boolean
        get() {
            return sharedPreference.getBoolean(END_VIDEO_MAKE_WORD, false)
        }
        set(status) {
            sharedPreference.edit().putBoolean(END_VIDEO_MAKE_WORD, status).apply()
        }
    var endVideoImageSelectInteractionNugge: Boolean
        get() {
            return sharedPreference.getBoolean(END_VIDEO_IMAGE_SELECT_NUGGE, false)
        }
        set(status) {
            sharedPreference.edit().putBoolean(END_VIDEO_IMAGE_SELECT_NUGGE, status).apply()
        }
    var endVideoDragImageInteractionNugge: Boolean
        get() {
            return sharedPreference.getBoolean(END_VIDEO_DRAG_IMAGE, false)
        }
        set(status) {
            sharedPreference.edit().putBoolean(END_VIDEO_DRAG_IMAGE, status).apply()
        }
    /**
     * The quiz questions are stored as one string and read back unchanged.
     */
    val quizQuestions: String?
        get() {
            return sharedPreference.getString(QUIZ_QUESTIONS, "")
        }

    fun setQuizQuestions(value: String) {
        sharedPreference.edit().putString(QUIZ_QUESTIONS, value).apply()
    }

    val referralCode: String?
        get() {
            return sharedPreference.getString(REFERRAL_CODE, "")
        }

    fun setReferralCode(value: String) {
        sharedPreference.edit().putString(REFERRAL_CODE, value).apply()
    }
    /**
     * Stored as a String under its own key, separate from the Int courseId above.
     */
    val mathCourseId: String?
        get() {
            return sharedPreference.getString(MATH_COURSE_ID, "")
        }

    fun setMathCourseId(value: String) {
        sharedPreference.edit().putString(MATH_COURSE_ID, value).apply()
    }
    /**
     * Like activitiesList, this returns the text {} when nothing has been saved.
     */
    val mathQuestionPracticeList: String?
        get() {
            return sharedPreference.getString(MATH_QUESTION_PRACTICE_LIST, "{}")
        }

    fun setMathQuestionPracticeList(activitiesList: String) {
        sharedPreference.edit().putString(MATH_QUESTION_PRACTICE_LIST, activitiesList).apply()
    }
    /**
     * Stored as a String with default "0", as endVideoCount is, so callers convert it to a number
     * themselves.
     */
    val mathQuestionCount: String?
        get() {
            return sharedPreference.getString(MATH_QUESTION_COUNT, "0")
        }

    fun setMathQuestionCount(count: String) {
        sharedPreference.edit().putString(MATH_QUESTION_COUNT, count).apply()
    }

    /**
     * Every key is prefixed with the package name. Changing any key string leaves data already
     * saved under the old key unreachable, and the getters then return their defaults. Some keys
     * are const val and some plain val; both are private and behave the same for lookups.
     */
    companion object {
        private const val PAYMENT_SUBSCRIPTION_STATUS = "com.belvavik.android_payment_subscription_status"

        private const val IMAGE_INTERACTION_NUGGE = "com.belvavik.android_image_interaction_nugge"
        private const val WORD_INTERACTION_NUGGE = "com.belvavik.android_word_interaction_nugge"
        private const val SENTENCE_INTERACTION_NUGGE = "com.belvavik.android_sentence_interaction_nugge"

        private const val IS_FIRST_TIME_LOGIN = "com.belvavik.android_is_first_time_login"
        private const val END_VIDEO_SPEAK_WORD = "com.belvavik.android_end_video_speak_word"
        private const val PREVIOUS_LANGUAGE = "com.belvavik.android_is_language_changed"

        private val AUTH_TOKEN = "com.belvavik.android_auth_token"
        private val MOBILE_NUMBER = "com.belvavik.android_mobile_number"
        private val CHILD_PROFILES = "com.belvavik.android_child_profiles"
        private val CHILD_CURRENT_PROFILES = "com.belvavik.android_child_current_profiles"

        private val IN_VIDEO_WORD_SELECT_INTERACTION_NUGGE =
            "com.belvavik.android_in_video_word_select_nugge"
        private val IN_VIDEO_IMAGE_DRAG_INTERACTION_NUGGE =
            "com.belvavik.android_in_video_image_drag_nugge"
        private val IN_VIDEO_IMAGE_MAKE_SENTENCE_NUGGE =
            "com.belvavik.android_in_video_make_sentence_nugge"
        private val IN_VIDEO_IMAGE_MAKE_WORD_NUGGE =
            "com.belvavik.android_in_video_make_word_nugge"
        private val END_VIDEO_IMAGE_SELECT_NUGGE =
            "com.belvavik.android_end_video_image_select_nugge"
        private val MATH_COURSE_ID = "com.belvavik.android_math_course_id"
        private val IS_TRIAL_PERIOD_EXPIRED = "com.belvavik.android_is_trial_period_expired"
        private val TRIAL_TEXT = "com.belvavik.android_trial_text"
        private val ACTIVITIES_LIST = "com.belvavik.android_actvities_list"
        private val LEARN_BY_PRACTICE_ACTIVITIES_LIST =
            "com.belvavik.android_learn_by_practice_actvities_list"
        private val MID_VIDEO_COUNT = "com.belvavik.android_mid_video_acount"
        private val END_VIDEO_COUNT = "com.belvavik.android_end_video_acount"
        private val END_VIDEO_SPEAK_IMAGE = "com.belvavik.android_end_video_speak_image"

        private val END_VIDEO_MAKE_SENTENCE = "com.belvavik.android_end_video_make_sentence"
        private val END_VIDEO_WORD_SELECT = "com.belvavik.android_end_video_word_select"
        private val END_VIDEO_MAKE_WORD = "com.belvavik.android_end_video_make_word"
        private val END_VIDEO_DRAG_IMAGE = "com.belvavik.android_end_video_drag_image"
        private val SELECTED_COURSE_ID = "com.belvavik.android_course_id"
        private val DELETE_ASSET_VERSION_CODE = "com.belvavik.android_delete_asset_version_code"

        private val MATH_QUESTION_PRACTICE_LIST =
            "com.belvavik.android_math_question_practice_list"
        private val MATH_QUESTION_COUNT = "com.belvavik.android_math_question_count"

        private val SELECTED_CHILD_ID = "com.belvavik.android_selected_child_id"
        private val SELECTED_LANGUAGE = "com.belvavik.android_selected_language"
        private val PACKAGE_RESPONSE = "com.belvavik.android_package_response"
        private val APP_INSTANCE_ID = "com.belvavik.android_app_instance_id"
        private val ON_FIRST_TIME_LOAD_SHOWCASE =
            "com.belvavik.android_on_first_time_load_showcase"
        private val ON_NAV_BAR_FIRST_TIME_LOAD_SHOWCASE =
            "com.belvavik.android_on_nav_bar_first_time_load_showcase"
        private val PLAY_MUSIC_STATUS = "com.belvavik.android_play_music_status"
        private val QUIZ_QUESTIONS = "com.belvavik.android_quiz_questions"
        private val REFERRAL_CODE = "com.belvavik.android_referral_code"
    }
}
