/*
 * Holds app settings, voice-over audio URLs and per-user review counters in static fields that are
 * filled from two sources. The constructor first reads three flags once from Firebase Remote
 * Config, then attaches four Realtime Database listeners to nodes held on App, and those listeners
 * fill in the rest. Each listener copies a child into its field only when that child is present.
 * So a field keeps its initializer default until the first snapshot, and keeps its last value if
 * the key later disappears. The getters are instance methods over the shared static fields, so
 * every instance sees the same values. Each new instance re-reads the three flags and attaches
 * four more listeners.
 */
package com.belvavik.android.appevent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.belvavik.android.config.App;

public class RemoteConfig {
    /**
     * These strings are child keys looked up in the database nodes. A rename must match the key
     * actually stored there, because a mismatched key reads as absent and the default silently
     * stays. The six public ones (these five and IS_LOCAL_CACHE_ENABLED) are visible outside the
     * class.
     */
    public static final String DELETE_ASSET_VERSION_CODE = "deleteAssetVersionCode";
    public static final String AUTO_PLAY_START = "auto_play_start";
    public static final String AUTO_PLAY_START_TIME = "auto_play_start_time";
    /**
     * The constant name says START_DURATION, but the key text it carries is auto_play_duration.
     */
    public static final String AUTO_PLAY_START_DURATION = "auto_play_duration";
    public static final String UNLOCK_VIDEO_COUNT_IN_TRIAL = "unlockVideoCountInTrial";


    private static final String MAX_ASSET_FOLDER_SIZE = "maxAssetFolderSize";
    private static final String MAX_PERCENT_TOTAL_MEMORY = "maxPercentTotalMemory";
    public static final String IS_LOCAL_CACHE_ENABLED = "isLocalCacheEnabled";
    private static final String LEARNING_CURRICULUM_REVIEW_LOOP_COUNT = "learningCurriculumReviewLoopCount";
    private static final String VIDEO_REVIEW_LOOP_COUNT = "videoReviewLoopCount";

    private static final String WHATSAPP_NO = "whatsappNo";

    /**
     * RC_SHOW_ACTIVITY_ON_BACK_BUTTON, RC_SHOW_IN_APP_TUTORIAL and AUTO_OTP_READ_FLAG are Remote
     * Config parameter names passed to getBoolean, not database keys.
     */
    private static final String RC_SHOW_ACTIVITY_ON_BACK_BUTTON = "showActivityOnBackButton";
    private static final String RC_SHOW_IN_APP_TUTORIAL = "showInAppTutorial";
    private static final String RC_PAUSE_VIDEO = "pauseVideo";
    private static final String AUTO_OTP_READ_FLAG = "autoOTPRead";
    /**
     * The three event-log keys are read by the config-node listener and default to enabled until a
     * snapshot holds them.
     */
    private static final String IS_FACEBOOK_EVENT_LOG_ENABLED = "isFacebookEventEnabled";
    private static final String IS_FIREBASE_EVENT_LOG_ENABLED = "isFirebaseEventEnabled";
    private static final String IS_CLEVERTAP_EVENT_LOG_ENABLED = "isClevertapEventEnabled";
    private static final String EXOPLAYER_VOLUME_LEVEL = "exoPlayerVolumeLevel";
    private static final String TRIAL_EXPIRED_VOICE_OVER = "trialExpiredVoiceOver";

    /**
     * The four practice-sound keys are read from the voice-over node, not the config node.
     */
    private static final String LEARN_BY_PRACTICE_SOUND1 = "learnByPracticeSound1";
    private static final String LEARN_BY_PRACTICE_SOUND2 = "learnByPracticeSound2";
    private static final String LEARN_BY_PRACTICE_SOUND3 = "learnByPracticeSound3";
    private static final String LEARN_BY_PRACTICE_SOUND4 = "learnByPracticeSound4";

    /**
     * The fields are boxed, but nothing in this class ever stores null in them. getBoolean results
     * are autoboxed, and every listener assignment follows a non-null check, so getters return
     * these defaults or real values, never null.
     */
    private static Boolean backShowActivityOnButtonFlag = true;
    private static Boolean inAppTutorialFlag = true;
    private static Boolean isFacebookEventEnabled = true;
    private static Boolean isClevertapEventEnabled = true;
    private static Boolean isFirebaseEventEnabled = true;
    /**
     * This field has two writers: the constructor sets it from Remote Config, and the config-node
     * listener may later overwrite it.
     */
    private static Boolean isAutoOTPReadEnabled = true;
    private static Boolean isLocalCacheEnabled = true;
    private static Long unlockVideoCountInTrial = 0L;


    /**
     * Both limits are whole numbers replaced by the config node when present: 50 and 5 until then.
     */
    private static Long maxAssetFolderSize = 50L;
    private static Long maxPercentTotalMemory = 5L;
    private static Long deleteAssetVersionCode = 0L;
    /**
     * The trial-expired URL is replaced by the config node, while the four practice sounds below
     * are replaced by the voice-over node; all four sounds start with the same default.
     */
    private static String trialExpiredVoiceOverUrl = "https://assets.example/assets/audio/android/speech_trial_expired_popup.mp3";
    private static String learnByPracticeSound1 = "https://assets.example/assets/audio/activity/type/Play_Learn_Gratification/Children+Yay!+++Sound+Effect.mp3";
    private static String learnByPracticeSound2 = "https://assets.example/assets/audio/activity/type/Play_Learn_Gratification/Children+Yay!+++Sound+Effect.mp3";
    private static String learnByPracticeSound3 = "https://assets.example/assets/audio/activity/type/Play_Learn_Gratification/Children+Yay!+++Sound+Effect.mp3";
    private static String learnByPracticeSound4 = "https://assets.example/assets/audio/activity/type/Play_Learn_Gratification/Children+Yay!+++Sound+Effect.mp3";

    /**
     * The volume stays 1.0 until the config node supplies a number; a stored 1 or 0.5 becomes 1.0
     * or 0.5.
     */
    private static Double exoplayerVolumeLevel = 1.0;

    private static Boolean autoPlayStart = true;
    private static Long autoPlayStartTime = 3000L;
    /**
     * 30 * 1000L evaluates to 30000. The long literal makes the product a long, which boxes into
     * the Long field.
     */
    private static Long autoPlayDuration = 30 * 1000L;

    /**
     * The voice-over URLs start as empty strings rather than null, so callers get an empty string
     * until the voice-over node supplies each key.
     */
    private static String selectLanguageVoiceOverUrl = "";
    private static String hindiLanguageSelectedVoiceOverUrl = "";
    private static String englishLanguageSelectedVoiceOverUrl = "";
    private static String enterPhoneNumberHinVoiceOverUrl = "";
    private static String enterPhoneNumberEngVoiceOverUrl = "";
    private static String enterOtpHinVoiceOverUrl = "";
    private static String enterOtpEngVoiceOverUrl = "";
    private static String whatsappReportHinVoiceOverUrl = "";
    private static String whatsappReportEngVoiceOverUrl = "";
    private static String enterKidsNameHinVoiceOverUrl = "";
    private static String enterKidsNameEngVoiceOverUrl = "";
    private static String enterKidsAgeHinVoiceOverUrl = "";
    private static String enterKidsAgeEngVoiceOverUrl = "";
    private static String startQuizEngVoiceOverUrl = "";
    private static String startQuizHinVoiceOverUrl = "";
    private static String postQuizEngVoiceOverUrl = "";
    private static String postQuizHinVoiceOverUrl = "";

    /**
     * The first three keys belong to the api node and the next four to the per-user review node;
     * the rest are voice-over node keys.
     */
    private static final String CASHBACK_FREE = "cashbackFree";
    private static final String YOUR_DAYS_FREE = "yourDaysFree";
    private static final String FRIENDS_DAYS_FREE = "friendsDaysFree";
    private static final String LEARNING_CURRICULUM_COUNT = "learningCurriculumCount";
    private static final String VIDEO_COUNT = "videoCount";
    private static final String IS_REVIEW_DONE = "isReviewDone";
    private static final String TRIAL_EXPIRED_PROMPT_COUNT = "trialExpiredPromptCount";
    private static final String SELECT_LANGUAGE = "selectLanguage";
    private static final String HINDI_LANGUAGE_SELECTED = "hindiLangugeSelected";
    private static final String ENGLISH_LANGUAGE_SELECTED = "englishLanguageSelected";
    private static final String ENTER_PHONE_NUMBER_HIN = "enterPhoneNumberHin";
    private static final String ENTER_PHONE_NUMBER_ENG = "enterPhoneNumberEng";
    private static final String ENTER_OTP_HIN = "enterOtpHin";
    private static final String ENTER_OTP_ENG = "enterOtpEng";
    private static final String GET_WHATSAPP_HIN = "getWhatsappReportHin";
    private static final String GET_WHATSAPP_ENG = "getWhatsappReportEng";
    private static final String ENTER_KIDS_NAME_HIN = "enterKidsNameHin";
    private static final String ENTER_KIDS_NAME_ENG = "enterKidsNameEng";
    private static final String ENTER_KIDS_AGE_HIN = "enterKidsAgeHin";
    private static final String ENTER_KIDS_AGE_ENG = "enterKidsAgeEng";
    private static final String START_QUIZ_ENG = "startQuizEng";
    private static final String START_QUIZ_HIN = "startQuizHin";
    private static final String POST_QUIZ_ENG = "postQuizEng";
    private static final String POST_QUIZ_HIN = "postQuizHin";

    /**
     * Each counter reads 0 or false until its node delivers a value.
     */
    private static Long cashBackFree = 0L;
    private static Long friendsDaysFree = 0L;
    private static Long yourDaysFree = 0L;
    private static Long learningCurriculumCount = 0L;
    private static Long videoCount = 0L;
    private static Long trialExpiredPromptCount = 0L;
    private static Boolean isReviewDone = false;
    /**
     * The review loop counts come from the config node: 8 and 10 until then.
     */
    private static Long learningCurriculumReviewLoopCount = 8L;
    private static Long videoReviewLoopCount = 10L;

    private static String whatsappNo = "+91 0000000000";

    /**
     * Listener callbacks are delivered asynchronously after the listeners are attached. Right
     * after construction, the database-backed fields therefore still hold defaults or values from
     * earlier snapshots.
     */
    public RemoteConfig(FirebaseRemoteConfig config) {
        // getBoolean returns whatever value is activated at this moment, so values fetched and
        // activated after construction are not seen. These three flags are assigned only here.
        backShowActivityOnButtonFlag = config.getBoolean(RC_SHOW_ACTIVITY_ON_BACK_BUTTON);
        inAppTutorialFlag = config.getBoolean(RC_SHOW_IN_APP_TUTORIAL);
        isAutoOTPReadEnabled = config.getBoolean(AUTO_OTP_READ_FLAG);

        // The config-node listener fires with the whole node on attach and again on every change.
        // Every key in it is optional.
        App.configNode.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // This reads the literal key auto_otp_read, not the Remote Config name held in
                // AUTO_OTP_READ_FLAG. When present, it overrides the value read from Remote Config
                // above.
                if (snapshot.child("auto_otp_read").getValue() != null) {
                    isAutoOTPReadEnabled = (Boolean) snapshot.child("auto_otp_read").getValue();
                }

                // The Boolean cast needs a real JSON boolean. A stored string such as "true" comes
                // back as a String and the cast throws ClassCastException inside the callback.
                if (snapshot.child(IS_FACEBOOK_EVENT_LOG_ENABLED).getValue() != null) {
                    isFacebookEventEnabled = (Boolean) snapshot.child(IS_FACEBOOK_EVENT_LOG_ENABLED).getValue();
                }
                if (snapshot.child(IS_CLEVERTAP_EVENT_LOG_ENABLED).getValue() != null) {
                    isClevertapEventEnabled = (Boolean) snapshot.child(IS_CLEVERTAP_EVENT_LOG_ENABLED).getValue();
                }
                if (snapshot.child(IS_FIREBASE_EVENT_LOG_ENABLED).getValue() != null) {
                    isFirebaseEventEnabled = (Boolean) snapshot.child(IS_FIREBASE_EVENT_LOG_ENABLED).getValue();
                }
                // A whole number comes back as a Long, a fraction as a Double; both are read as a
                // Double.
                if (snapshot.child(EXOPLAYER_VOLUME_LEVEL).getValue() != null) {
                    exoplayerVolumeLevel = ((Number) snapshot.child(EXOPLAYER_VOLUME_LEVEL).getValue()).doubleValue();
                }
                if (snapshot.child(TRIAL_EXPIRED_VOICE_OVER).getValue() != null) {
                    trialExpiredVoiceOverUrl = (String) snapshot.child(TRIAL_EXPIRED_VOICE_OVER).getValue();
                }

                // The Long casts need whole numbers. A stored 50 arrives as Long and is kept,
                // while 50.5 arrives as Double and the cast throws.
                if (snapshot.child(MAX_ASSET_FOLDER_SIZE).getValue() != null) {
                    maxAssetFolderSize = (Long) snapshot.child(MAX_ASSET_FOLDER_SIZE).getValue();
                }
                if (snapshot.child(MAX_PERCENT_TOTAL_MEMORY).getValue() != null) {
                    maxPercentTotalMemory = (Long) snapshot.child(MAX_PERCENT_TOTAL_MEMORY).getValue();
                }
                if (snapshot.child(DELETE_ASSET_VERSION_CODE).getValue() != null) {
                    deleteAssetVersionCode = (Long) snapshot.child(DELETE_ASSET_VERSION_CODE).getValue();
                }
                // Qualifying the constant with the class name refers to the same key as the bare
                // IS_LOCAL_CACHE_ENABLED.
                if (snapshot.child(RemoteConfig.IS_LOCAL_CACHE_ENABLED).getValue() != null) {
                    isLocalCacheEnabled = (Boolean) snapshot.child(RemoteConfig.IS_LOCAL_CACHE_ENABLED).getValue();
                }
                if (snapshot.child(UNLOCK_VIDEO_COUNT_IN_TRIAL).getValue() != null) {
                    unlockVideoCountInTrial = (Long) snapshot.child(UNLOCK_VIDEO_COUNT_IN_TRIAL).getValue();
                }
                if (snapshot.child(LEARNING_CURRICULUM_REVIEW_LOOP_COUNT).getValue() != null) {
                    learningCurriculumReviewLoopCount = (Long) snapshot.child(LEARNING_CURRICULUM_REVIEW_LOOP_COUNT).getValue();
                }
                if (snapshot.child(VIDEO_REVIEW_LOOP_COUNT).getValue() != null) {
                    videoReviewLoopCount = (Long) snapshot.child(VIDEO_REVIEW_LOOP_COUNT).getValue();
                }
                // The value must be stored as text. A number typed without quotes arrives as Long
                // and the String cast throws.
                if (snapshot.child(WHATSAPP_NO).getValue() != null) {
                    whatsappNo = (String) snapshot.child(WHATSAPP_NO).getValue();
                }
            }

            // Because this method is empty, a cancelled or denied read leaves every config field
            // at its default or last received value.
            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        // The voice-over listener fills the voice-over URLs and the four practice sounds, each
        // only when its key is present.
        App.voiceOverNode.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (snapshot.child(SELECT_LANGUAGE).getValue() != null) {
                    selectLanguageVoiceOverUrl = (String) snapshot.child(SELECT_LANGUAGE).getValue();
                }
                if (snapshot.child(HINDI_LANGUAGE_SELECTED).getValue() != null) {
                    hindiLanguageSelectedVoiceOverUrl = (String) snapshot.child(HINDI_LANGUAGE_SELECTED).getValue();
                }
                if (snapshot.child(ENGLISH_LANGUAGE_SELECTED).getValue() != null) {
                    englishLanguageSelectedVoiceOverUrl = (String) snapshot.child(ENGLISH_LANGUAGE_SELECTED).getValue();
                }
                if (snapshot.child(ENTER_PHONE_NUMBER_HIN).getValue() != null) {
                    enterPhoneNumberHinVoiceOverUrl = (String) snapshot.child(ENTER_PHONE_NUMBER_HIN).getValue();
                }
                if (snapshot.child(ENTER_PHONE_NUMBER_ENG).getValue() != null) {
                    enterPhoneNumberEngVoiceOverUrl = (String) snapshot.child(ENTER_PHONE_NUMBER_ENG).getValue();
                }
                if (snapshot.child(ENTER_OTP_HIN).getValue() != null) {
                    enterOtpHinVoiceOverUrl = (String) snapshot.child(ENTER_OTP_HIN).getValue();
                }
                if (snapshot.child(ENTER_OTP_ENG).getValue() != null) {
                    enterOtpEngVoiceOverUrl = (String) snapshot.child(ENTER_OTP_ENG).getValue();
                }
                if (snapshot.child(ENTER_KIDS_NAME_HIN).getValue() != null) {
                    enterKidsNameHinVoiceOverUrl = (String) snapshot.child(ENTER_KIDS_NAME_HIN).getValue();
                }
                if (snapshot.child(ENTER_KIDS_NAME_ENG).getValue() != null) {
                    enterKidsNameEngVoiceOverUrl = (String) snapshot.child(ENTER_KIDS_NAME_ENG).getValue();
                }
                if (snapshot.child(ENTER_KIDS_AGE_HIN).getValue() != null) {
                    enterKidsAgeHinVoiceOverUrl = (String) snapshot.child(ENTER_KIDS_AGE_HIN).getValue();
                }
                if (snapshot.child(ENTER_KIDS_AGE_ENG).getValue() != null) {
                    enterKidsAgeEngVoiceOverUrl = (String) snapshot.child(ENTER_KIDS_AGE_ENG).getValue();
                }
                if (snapshot.child(GET_WHATSAPP_HIN).getValue() != null) {
                    whatsappReportHinVoiceOverUrl = (String) snapshot.child(GET_WHATSAPP_HIN).getValue();
                }
                if (snapshot.child(GET_WHATSAPP_ENG).getValue() != null) {
                    whatsappReportEngVoiceOverUrl = (String) snapshot.child(GET_WHATSAPP_ENG).getValue();
                }
                if (snapshot.child(START_QUIZ_ENG).getValue() != null) {
                    startQuizEngVoiceOverUrl = (String) snapshot.child(START_QUIZ_ENG).getValue();
                }
                if (snapshot.child(START_QUIZ_HIN).getValue() != null) {
                    startQuizHinVoiceOverUrl = (String) snapshot.child(START_QUIZ_HIN).getValue();
                }
                if (snapshot.child(POST_QUIZ_ENG).getValue() != null) {
                    postQuizEngVoiceOverUrl = (String) snapshot.child(POST_QUIZ_ENG).getValue();
                }
                if (snapshot.child(POST_QUIZ_HIN).getValue() != null) {
                    postQuizHinVoiceOverUrl = (String) snapshot.child(POST_QUIZ_HIN).getValue();
                }
                // The practice sounds come from this node, unlike trialExpiredVoiceOverUrl, which
                // the config-node listener supplies.
                if (snapshot.child(LEARN_BY_PRACTICE_SOUND1).getValue() != null) {
                    learnByPracticeSound1 = (String) snapshot.child(LEARN_BY_PRACTICE_SOUND1).getValue();
                }
                if (snapshot.child(LEARN_BY_PRACTICE_SOUND2).getValue() != null) {
                    learnByPracticeSound2 = (String) snapshot.child(LEARN_BY_PRACTICE_SOUND2).getValue();
                }
                if (snapshot.child(LEARN_BY_PRACTICE_SOUND3).getValue() != null) {
                    learnByPracticeSound3 = (String) snapshot.child(LEARN_BY_PRACTICE_SOUND3).getValue();
                }
                if (snapshot.child(LEARN_BY_PRACTICE_SOUND4).getValue() != null) {
                    learnByPracticeSound4 = (String) snapshot.child(LEARN_BY_PRACTICE_SOUND4).getValue();
                }
            }

            // A failed read here leaves the empty-string defaults or the last received URLs in
            // place.
            @Override
            public void onCancelled(DatabaseError error) {

            }


        });
        // The api-node listener fills only the three free-credit counts.
        App.apiNode.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Long casts again require whole numbers stored in the node.
                if (snapshot.child(CASHBACK_FREE).getValue() != null) {
                    cashBackFree = (Long) snapshot.child(CASHBACK_FREE).getValue();
                }

                if (snapshot.child(YOUR_DAYS_FREE).getValue() != null) {
                    yourDaysFree = (Long) snapshot.child(YOUR_DAYS_FREE).getValue();
                }
                if (snapshot.child(FRIENDS_DAYS_FREE).getValue() != null) {
                    friendsDaysFree = (Long) snapshot.child(FRIENDS_DAYS_FREE).getValue();
                }
            }

            // A failed read keeps the free-credit counts at 0 or their last values.
            @Override
            public void onCancelled(DatabaseError error) {

            }


        });
        // This per-user listener's child path is the registered mobile number converted to a
        // string when the constructor runs. A number registered later is not followed until a new
        // instance is created.
        App.playstoreReviewNode.child(String.valueOf(App.lattuPreferenceManager.getRegisteredMobileNumber())).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A user with no node yet keeps 0 counts and isReviewDone false, which looks the
                // same as a user with nothing counted.
                if (snapshot.child(VIDEO_COUNT).getValue() != null) {
                    videoCount = (Long) snapshot.child(VIDEO_COUNT).getValue();
                }
                if (snapshot.child(LEARNING_CURRICULUM_COUNT).getValue() != null) {
                    learningCurriculumCount = (Long) snapshot.child(LEARNING_CURRICULUM_COUNT).getValue();
                }
                // isReviewDone must be stored as a JSON boolean for this cast to succeed.
                if (snapshot.child(IS_REVIEW_DONE).getValue() != null) {
                    isReviewDone = (Boolean) snapshot.child(IS_REVIEW_DONE).getValue();
                }
                if (snapshot.child(TRIAL_EXPIRED_PROMPT_COUNT).getValue() != null) {
                    trialExpiredPromptCount = (Long) snapshot.child(TRIAL_EXPIRED_PROMPT_COUNT).getValue();
                }
            }

            // A failed read keeps the per-user counters at their defaults or last values.
            @Override
            public void onCancelled(DatabaseError error) {

            }

        });
    }

    /**
     * This is set only from Remote Config in the constructor, so it changes only when a new
     * instance is constructed.
     */
    public Boolean getBackButtonFlag() {
        return backShowActivityOnButtonFlag;
    }

    public Boolean getInAppTutorialFlag() {
        return inAppTutorialFlag;
    }

    /**
     * This stays true unless the config node supplies false.
     */
    public Boolean getFacebookEventFlag() {
        return isFacebookEventEnabled;
    }

    public Boolean getClevertapEventFlag() {
        return isClevertapEventEnabled;
    }

    public Boolean getFirebaseEventFlag() {
        return isFirebaseEventEnabled;
    }

    /**
     * The result is always a Double, even when the node stores a whole number.
     */
    public Double getExoplayerVolumeLevel() {
        return exoplayerVolumeLevel;
    }

    /**
     * This returns the config node's URL once one has arrived, otherwise the initializer's
     * default.
     */
    public String getTrialExpiredVoiceOver() {
        return trialExpiredVoiceOverUrl;
    }

    /**
     * The result reflects Remote Config at construction unless the config node's auto_otp_read has
     * arrived since, in which case that value wins.
     */
    public Boolean getAutoOtpReadFlag() {
        return isAutoOTPReadEnabled;
    }

    /**
     * This is the whole-number value from the config node, or 50 before one arrives.
     */
    public Long getMaxAssetFolderSize() {
        return maxAssetFolderSize;
    }

    public Long getMaxPercentTotalMemory() {
        return maxPercentTotalMemory;
    }

    /**
     * This stays true until the config node supplies the isLocalCacheEnabled key.
     */
    public Boolean getIsLocalCacheEnabled() {
        return isLocalCacheEnabled;
    }

    /**
     * This is 0 until the config node supplies the deleteAssetVersionCode key.
     */
    public Long getDeleteAssetVersionCode() {
        return deleteAssetVersionCode;
    }

    /**
     * The result is an empty string, not null, until the voice-over node supplies the
     * selectLanguage key.
     */
    public String getSelectLanguageVoiceOverUrl() {
        return selectLanguageVoiceOverUrl;
    }

    public String getHindiLanguageSelectedVoiceOverUrl() {
        return hindiLanguageSelectedVoiceOverUrl;
    }

    public String getEnglishLanguageSelectedVoiceOverUrl() {
        return englishLanguageSelectedVoiceOverUrl;
    }

    public String getEnterPhoneNumberHinVoiceOverUrl() {
        return enterPhoneNumberHinVoiceOverUrl;
    }

    public String getEnterPhoneNumberEngVoiceOverUrl() {
        return enterPhoneNumberEngVoiceOverUrl;
    }

    public String getEnterOtpHinVoiceOverUrl() {
        return enterOtpHinVoiceOverUrl;
    }

    public String getEnterOtpEngVoiceOverUrl() {
        return enterOtpEngVoiceOverUrl;
    }

    /**
     * This returns the URL stored under the key held in GET_WHATSAPP_HIN, or an empty string
     * before it arrives.
     */
    public String getGetWhatsappReportHinVoiceOverUrl() {
        return whatsappReportHinVoiceOverUrl;
    }

    public String getGetWhatsappReportEngVoiceOverUrl() {
        return whatsappReportEngVoiceOverUrl;
    }

    public String getEnterKidsNameHinVoiceOverUrl() {
        return enterKidsNameHinVoiceOverUrl;
    }

    public String getEnterKidsNameEngVoiceOverUrl() {
        return enterKidsNameEngVoiceOverUrl;
    }

    public String getEnterKidsAgeHinVoiceOverUrl() {
        return enterKidsAgeHinVoiceOverUrl;
    }

    public String getEnterKidsAgeEngVoiceOverUrl() {
        return enterKidsAgeEngVoiceOverUrl;
    }

    public String getStartQuizEngVoiceOverUrl() {
        return startQuizEngVoiceOverUrl;
    }

    public String getStartQuizHinVoiceOverUrl() {
        return startQuizHinVoiceOverUrl;
    }

    public String getPostQuizEngVoiceOverUrl() {
        return postQuizEngVoiceOverUrl;
    }

    public String getPostQuizHinVoiceOverUrl() {
        return postQuizHinVoiceOverUrl;
    }

    /**
     * This returns the voice-over node's value once present, otherwise the shared default sound
     * URL.
     */
    public String getLearnByPracticeSound1() {
        return learnByPracticeSound1;
    }

    public String getLearnByPracticeSound2() {
        return learnByPracticeSound2;
    }

    public String getLearnByPracticeSound3() {
        return learnByPracticeSound3;
    }

    public String getLearnByPracticeSound4() {
        return learnByPracticeSound4;
    }

    /**
     * The getter name differs from the field: this returns cashBackFree, read from the
     * cashbackFree key of the api node.
     */
    public Long getFreeCashBack() {
        return cashBackFree;
    }

    public Long getYourDaysFree() {
        return yourDaysFree;
    }

    public Boolean getAutoPlayStart() {
        return autoPlayStart;
    }

    public Long getAutoPlayStartTime() {
        return autoPlayStartTime;
    }

    public Long getAutoPlayDuration() {
        return autoPlayDuration;
    }

    /**
     * This is 0 until the config node supplies the unlockVideoCountInTrial key.
     */
    public Long getUnlockVideoCountInTrial() {
        return unlockVideoCountInTrial;
    }

    /**
     * This comes from the api node's friendsDaysFree key, and is 0 before a snapshot.
     */
    public Long getFriendsDaysFree() {
        return friendsDaysFree;
    }

    /**
     * This is read from the per-user review node keyed by the registered mobile number.
     */
    public Long getVideoCount() {
        return videoCount;
    }

    /**
     * This also comes from the per-user node; it is 0 until that node holds
     * trialExpiredPromptCount.
     */
    public Long getTrialExpiredPromptCount() {
        return trialExpiredPromptCount;
    }

    /**
     * This is false until the per-user node stores isReviewDone.
     */
    public Boolean getIsReviewDone() {
        return isReviewDone;
    }

    /**
     * This comes from the per-user node's learningCurriculumCount key, not from the config node.
     */
    public Long getLearningCurriculumCount() {
        return learningCurriculumCount;
    }

    /**
     * This is 10 until the config node sends videoReviewLoopCount.
     */
    public Long getVideoReviewLoopCount() {
        return videoReviewLoopCount;
    }

    public Long getLearningCurriculumReviewLoopCount() {
        return learningCurriculumReviewLoopCount;
    }

    /**
     * This starts with the initializer's number and is replaced by the config node's string
     * whenever that key is present.
     */
    public String getWhatsappNo() {
        return whatsappNo;
    }
}
