/*
 * Plays one episode as an HLS stream through ExoPlayer and overlays timed interaction views on it.
 * onCreate reads the episode and flags from the arguments, onAttach takes publishers and an event
 * logger from the host, and onResume builds a new player and, five seconds later, schedules
 * interactions as player messages at stored positions. Seek, pause, state and release callbacks
 * update shared counters (seconds in playStartTime, playEndTime and effectivePlayTime;
 * milliseconds in previousPause and totalPlayTime) that feed the analytics maps. A shown
 * interaction owns a 45-second window held in currentActivity, currentStartTime and
 * currentEndTime, and is closed when a state change finds the position outside it or its timer
 * runs out.
 */
package com.belvavik.android.media

import android.animation.LayoutTransition
import android.app.Fragment
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson
import com.belvavik.android.R
import com.belvavik.android.common.ActivityStatus
import com.belvavik.android.common.Episode
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.common.FinalActivities
import com.belvavik.android.common.VerizonData
import com.belvavik.android.config.App
import com.belvavik.android.course.english.InVideoActivityParent
import com.belvavik.android.utils.setUpUXCam
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import kotterknife.bindView
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class VideoPlayerFragment : Fragment(), Player.EventListener, BandwidthMeter.EventListener {
    /**
     * Interaction now on screen. With currentStartTime and currentEndTime (player positions in ms)
     * it defines its display window; both times are 0 when nothing is shown, and every close check
     * needs both to be positive.
     */
    private var currentActivity: InVideoActivityParent? = null
    private var currentEndTime: Long = 0
    private lateinit var currentEpisode: Episode
    /**
     * True once the open play segment has been closed by a seek start, the end of the stream or
     * onStop, so the next STATE_READY starts a new segment and STATE_ENDED does not count the same
     * segment twice.
     */
    private var currentPlayingEnded: Boolean = false
    private var currentStartTime: Long = 0
    /**
     * Whole seconds of counted playback, built from segment lengths; logged and reset to 0 in
     * onStop.
     */
    private var effectivePlayTime: Int = 0
    private var eventLogger: EventLogProvider? = null
    private lateinit var listener: EndInteractionEventListener
    /**
     * Segment bounds in whole seconds of content position; effectivePlayTime grows by playEndTime
     * - playStartTime when a segment closes.
     */
    private var playEndTime = 0
    private var playStartTime = 0
    /**
     * Content position in ms, sampled at the start of every state change.
     */
    private var playTime: Long = 0

    /**
     * Formatted position saved when a seek starts, so the seek_start_time field can be filled once
     * the seek has finished.
     */
    var seekStartedTime: String = ""

    var player: SimpleExoPlayer? = null
    private var videoPlayerView: PlayerView? = null

    private var showName: String? = ""
    private var episodeName: String? = ""
    private var episodeId: Int? = 0
    private var courseId: Int? = 0
    /**
     * Initial playWhenReady value, taken from the arguments.
     */
    private var isPlayerPlaying: Boolean = true

    /**
     * Fresh local subjects by default; onAttach replaces all four with the host's subjects only
     * when the context implements VideoNavigateProvider.
     */
    private var navigateToQuestionPublisher: PublishSubject<Unit> = PublishSubject.create()
    private var updatePendingActivitiesPublisher: PublishSubject<ActivityStatus> = PublishSubject.create()

    private var speakSentencePublisher: PublishSubject<String> = PublishSubject.create()
    private var speakUrlRecordingPublisher: PublishSubject<String> = PublishSubject.create()


    private val progressBar: LottieAnimationView by bindView(R.id.progressBar)
    private val ib_exoClose: ImageButton by bindView(R.id.exo_close)
    private val exo_play: ImageButton by bindView(R.id.exo_play)
    private val exo_pause: ImageButton by bindView(R.id.exo_pause)
    private val rl_parent: RelativeLayout by bindView(R.id.rl_parent)
    private val interactionClose: ImageView by bindView(R.id.interation_close)

    /**
     * Last window index seen by onPositionDiscontinuity.
     */
    var lastWindowIndex = 0

    /**
     * Starts as a default instance and is replaced in onCreate by the application's copy when that
     * is non-null; supplies the HTTP timeouts, buffer durations and URL query values.
     */
    var verizonData:VerizonData = VerizonData()
    /**
     * Position in ms from which calculatePlayTime measures the next interval; set on pause and
     * when a seek finishes.
     */
    var previousPause: Long = 0
    /**
     * Milliseconds added up by calculatePlayTime.
     */
    var totalPlayTime: Long = 0
    var TAG: String = "PlaybackStatistics"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity.setUpUXCam()
        // The episode argument is required: a missing value makes this cast throw.
        currentEpisode = arguments.getSerializable("com.belvavik.android_selected_episode") as Episode
        showName = arguments.getString("com.belvavik.android_show_name")
        episodeName = arguments.getString("com.belvavik.android_episode_name")
        courseId = arguments.getInt("com.belvavik.android_course_id")
        isPlayerPlaying = arguments.getBoolean("is_player_playing")
        episodeId = currentEpisode.id
        verizonData =  (activity.application as App).verizonData ?: verizonData
        // The host activity must implement EndInteractionEventListener, or this cast throws.
        listener = activity as EndInteractionEventListener

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_video_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addClickListener()
        // On first creation the player is built later, in onResume, so start_time reads 00:00
        // here.
        eventLogger?.logEvents("Video_Content_Screen", getVideoNameMap())
        // The close button only acts while an interaction window is set.
        interactionClose.setOnClickListener {
            if (currentActivity != null && currentStartTime > 0 && currentEndTime > 0) {
                currentActivity!!.closeVideoInteraction()
            }
        }
    }

    private fun initVideoPlayer() {

        // The HTTP data source reports its transfers to this meter; the final true lets redirects
        // cross between HTTP and HTTPS.
        val bandwidthMeter = DefaultBandwidthMeter()
        // Produces hls media source with parameters
        val dataSourceFactory : DataSource.Factory = DefaultHttpDataSourceFactory(
                Util.getUserAgent(
                        activity,
                        "User Agent"
                ),
                bandwidthMeter,
                verizonData.connectionTimeout,
                verizonData.readTimeOut,
                true)
        val manifestDataSourceFactory: HlsDataSourceFactory = DefaultHlsDataSourceFactory(dataSourceFactory)
        val mediaSourceFactory: HlsMediaSource.Factory = HlsMediaSource.Factory(manifestDataSourceFactory)
        // The episode URL gets rays and rates query parameters taken from the playback settings.
        val videoSource : MediaSource = mediaSourceFactory.createMediaSource(Uri.parse("${currentEpisode.videoUrl}?rays=${verizonData.varizonRays}&rates=${verizonData.verizonRatesRange}"))
        videoPlayerView = view?.findViewById(R.id.video_player_view)

        // Animates layout changes inside the player view over 1000 ms, for example when
        // minimizeVideoScreen swaps its layout params.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            videoPlayerView?.layoutTransition!!.apply {
                setDuration(1000)
                enableTransitionType(LayoutTransition.CHANGING)
            }
        }
        // Stays visible until onPlayerStateChanged reports idle, ready or ended.
        progressBar.visibility = View.VISIBLE
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector: TrackSelector = DefaultTrackSelector(trackSelectionFactory)
        val loadControl: LoadControl = loadControl()
        val simpleExoPlayer = SimpleExoPlayer.Builder(activity, DefaultRenderersFactory(activity)).setTrackSelector(trackSelector).setLoadControl(loadControl).build()
        if (simpleExoPlayer != null) {
            videoPlayerView?.player = simpleExoPlayer
            // prepare starts loading; playback begins on its own only if the argument asked for
            // it.
            simpleExoPlayer.playWhenReady = isPlayerPlaying
            simpleExoPlayer.prepare(videoSource)
            // Routes state changes to onPlayerStateChanged and onPositionDiscontinuity of this
            // fragment.
            simpleExoPlayer.addListener(this)
            simpleExoPlayer.addAnalyticsListener(object : AnalyticsListener {

                // Closes the current segment at the seek origin. Calling calculatePlayTime inside
                // the log argument is what adds ms since previousPause to totalPlayTime, so
                // removing the log also drops that update. Example: playStartTime 30 and a seek
                // from 95 s add 65 to effectivePlayTime.
                override fun onSeekStarted(eventTime: AnalyticsListener.EventTime) {

                    Log.e(TAG, "calculatePlayTime " + convertMilliToSecondsString(calculatePlayTime(eventTime?.currentPlaybackPositionMs!!)))
                    seekStartedTime = convertMilliToSecondsString(eventTime?.currentPlaybackPositionMs!!)

                    playEndTime = ((eventTime?.currentPlaybackPositionMs?:0) / 1000).toInt()
                    effectivePlayTime += (playEndTime - playStartTime)
                    currentPlayingEnded = true

                }

                // Both counters restart at the landing position before the seek is logged with its
                // start and stop times.
                override fun onSeekProcessed(eventTime: AnalyticsListener.EventTime) {
                    previousPause = eventTime?.currentPlaybackPositionMs!!
                    playStartTime = (previousPause / 1000).toInt()

                    var map = LinkedHashMap<String, Any>()

                    map.put("episode_name", episodeName ?: "")
                    map.put("show_name", showName ?: "")
                    map.put("content_duration", convertMilliToSecondsString(player?.duration ?: 0))
                    map.put("seek_start_time", seekStartedTime)
                    map.put("seek_stop_time", convertMilliToSecondsString(eventTime?.currentPlaybackPositionMs ?: 0))
                    eventLogger?.logEvents("Content_seeking", map)

                }
                // Adds the last interval since previousPause to totalPlayTime before building the
                // playing-time map.
                override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) {
                    Log.e(TAG, "calculatePlayTime " + convertMilliToSecondsString(calculatePlayTime(player?.contentPosition?:0)))
                    getPlayingTimeMap()

                }
            })

            this.player = simpleExoPlayer
        } else {
            player = null
        }
        // Fill mode crops to cover the view; minimizeVideoScreen switches to fit and back.
        videoPlayerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
    }

    /**
     * Does nothing when the activity is missing or destroyed; otherwise the remote config flag
     * chooses between the host's end-interaction screen and finishing the activity.
     */
    private fun addClickListener() {
        ib_exoClose.setOnClickListener({
            if (activity != null) {
                if (!activity.isDestroyed) {
                    if (App.remoteConfig.backButtonFlag) {
                        listener.renderEndInteractionFragment()
                    } else {
                        activity.finish()
                    }
                }
            }
        })
        // Logs the position before resuming, so played_time is where playback restarts.
        exo_play.setOnClickListener({
            var map = getContentTimeMap()
            eventLogger?.logEvents("Content_play", map)
            player?.playWhenReady = true
        })
        exo_pause.setOnClickListener({
            var map = getContentTimeMap()
            eventLogger?.logEvents("Content_playing_paused", map)
            // Adds the interval since the last pause or seek to totalPlayTime, then moves
            // previousPause here. Example: previousPause 10000 and a pause at 25000 add 15000 ms.
            Log.e(TAG, "calculatePlayTime " + convertMilliToSecondsString(calculatePlayTime(player?.contentPosition?:0)))
            previousPause = player?.contentPosition?:0
            player?.playWhenReady = false
        })
    }

    /**
     * Buffer durations in ms from the settings, in order: minimum, maximum, needed to start
     * playback and needed after a rebuffer. The allocator's true argument trims its memory on
     * reset.
     */
    private fun loadControl(): LoadControl {
        return DefaultLoadControl.Builder()
                .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(
                    verizonData.minBuffer,
                        verizonData.maxBuffer,
                        verizonData.playbackBuffer,
                        verizonData.rebuffer)
                .createDefaultLoadControl()
    }

    /**
     * Falls back to the name "Video" when the episode has none.
     */
    private fun getVideoNameMap(): HashMap<String, Any> {
        var map = HashMap<String, Any>()
        map.put("video_name", currentEpisode.name ?: "Video")
        map.put("start_time", convertMilliToSecondsString(player?.contentPosition ?: 0))
        return map
    }

    override fun onSeekProcessed() {
        val positionMs = if (player != null) player?.contentPosition!! else 0L

        var diff = (positionMs - playTime).compareTo(10000)
    }

    /**
     * Keeps lastWindowIndex equal to the player's current window.
     */
    override fun onPositionDiscontinuity(reason: Int) {
        val newWindowIndex = if (player != null) player?.currentWindowIndex else null
        if (newWindowIndex != lastWindowIndex) {
            lastWindowIndex = newWindowIndex!!
        }
    }

    /**
     * The two interface checks are independent, so a host can supply the publishers, the logger,
     * both or neither.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is VideoNavigateProvider) {
            navigateToQuestionPublisher = context.videoEndedPublisher
            updatePendingActivitiesPublisher = context.updatePendingActivitiesPublisher()
            speakSentencePublisher = context.speakSentencePublisher()
            speakUrlRecordingPublisher = context.speakUrlRecordingPublisher()
        }
        if (context is EventLogProvider) {
            eventLogger = context
        }
    }

    /**
     * Drives the spinner, the segment counters and the end-of-video signal from the playback
     * state.
     */
    override fun onPlayerStateChanged(p0: Boolean, playbackState: Int) {
        playTime = player?.contentPosition?:0

        when (playbackState) {
            Player.STATE_IDLE -> {
                progressBar.visibility = View.GONE
            }
            Player.STATE_BUFFERING -> {
                progressBar.visibility = View.VISIBLE
            }
            Player.STATE_READY -> {
                progressBar.visibility = View.GONE
                // Opens a new segment only after one was closed, so repeated READY states do not
                // move the start.
                if (currentPlayingEnded) {
                    playStartTime = (playTime / 1000).toInt()
                    currentPlayingEnded = false
                }
            }
            Player.STATE_ENDED -> {
                // Tells the host subscriber the video is over, then closes any open segment.
                // Example: playStartTime 40 and an end at 300 s add 260, and onStop then adds 0
                // because playStartTime equals the end.
                navigateToQuestionPublisher.onNext(Unit)
                eventLogger?.logEvents("Content_playing_ended", getContentTimeMap())
                progressBar.visibility = View.GONE
                playEndTime = (playTime / 1000).toInt()
                if (!currentPlayingEnded) {
                    effectivePlayTime += playEndTime - playStartTime
                    playStartTime = playEndTime
                    currentPlayingEnded = true
                }
            }
        }
        // Every state change also checks that any shown interaction is still within its window.
        closeCurrentActivityIfTimeOutOfRange(player?.currentPosition!!)
    }

    override fun onLoadingChanged(p0: Boolean) {
    }


    override fun onPlaybackParametersChanged(p0: PlaybackParameters) {
    }

    override fun onRepeatModeChanged(p0: Int) {
    }

    override fun onShuffleModeEnabledChanged(p0: Boolean) {
    }

    override fun onTracksChanged(p0: TrackGroupArray, p1: TrackSelectionArray) {
    }

    override fun onPlayerError(p0: ExoPlaybackException) {
    }

    /**
     * The window is inclusive: with start 60000 and end 105000, position 110000 or 59000 closes
     * the interaction and 105000 keeps it.
     */
    private fun closeCurrentActivityIfTimeOutOfRange(currentPosition: Long) {
        //Close activity on Time expiry
        if (currentActivity != null && currentStartTime > 0 && currentEndTime > 0) {
            if (currentPosition < currentStartTime || currentPosition > currentEndTime) {
                currentActivity!!.closeVideoInteraction()
            }
        }
    }

    /**
     * playing_time is the formatted totalPlayTime; playing_time_in_seconds uses integer division,
     * so 59999 ms gives 59.
     */
    private fun getPlayingTimeMap(): LinkedHashMap<String, Any> {
        var map = LinkedHashMap<String, Any>()

        map.put("episode_name", episodeName ?: "")
        map.put("show_name", showName ?: "")
        map.put("content_duration", convertMilliToSecondsString(player?.duration ?: 0))
        map.put("playing_time", convertMilliToSecondsString(totalPlayTime))
        map.put("playing_time_in_seconds", totalPlayTime/1000)
        return map
    }

    /**
     * played_time is the current position, not the accumulated play time.
     */
    private fun getContentTimeMap(): LinkedHashMap<String, Any> {
        var map = LinkedHashMap<String, Any>()

        map.put("episode_name", episodeName ?: "")
        map.put("show_name", showName ?: "")
        map.put("content_duration", convertMilliToSecondsString(player?.duration ?: 0))
        map.put("played_time", convertMilliToSecondsString(player?.contentPosition ?: 0))
        return map
    }

    /**
     * effectivePlayTime is in seconds and is scaled to ms for formatting: 125 becomes "02:05".
     */
    private fun getEffectiveTimeMap(): HashMap<String, Any> {

        var map = LinkedHashMap<String, Any>()
        map.put("episode_name", episodeName ?: "")
        map.put("user_id", App.lattuPreferenceManager.currentChildId)
        map.put("effective_play_time", convertMilliToSecondsString((effectivePlayTime * 1000).toLong()))
        return map
    }

    /**
     * Only releases the player; the field keeps the same object until initVideoPlayer assigns a
     * new one.
     */
    private fun releasePlayer() {
        player?.release()
    }


    /**
     * Closes the final segment at the stop position. Example: playStartTime 20 and a position of
     * 80 s add 60, logged as "01:00". The counters and the flag are then reset so the next resume
     * starts fresh.
     */
    override fun onStop() {
        super.onStop()
        val positionMs = player?.contentPosition?:0L

        effectivePlayTime += (positionMs / 1000).toInt() - playStartTime
        if (effectivePlayTime > 0) {
            eventLogger?.logEvents("Effective_Play_Time", getEffectiveTimeMap())
        }
        currentPlayingEnded = true
        effectivePlayTime = 0
        playStartTime = 0
        // A stop after the end is skipped here because Content_playing_ended was already logged.
        if (player?.playbackState != Player.STATE_ENDED) {
            eventLogger?.logEvents("Content_playing_stopped", getContentTimeMap())
        }
        releasePlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onResume() {
        super.onResume()
        // Hides the bars before the new player is built.
        hideSystemUi()
        // A new player is created on every resume, so position and listeners do not carry over
        // from the previous instance; that one is released first, as a pause without a stop
        // leaves it running.
        releasePlayer()
        initVideoPlayer()
        // The interactions need the new player, because they are scheduled as messages on it.
        setUpAllInteraction()
    }

    /**
     * Runs once, 5 s after resume, on the main thread. The stored activity JSON "{}" means no
     * interactions; any RuntimeException stops the scheduling and is dropped.
     */
    private fun setUpAllInteraction() {
        Observable.timer(5000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _ ->
                    try {
                        val pref = (activity as VideoActivity).lattuPreferenceManager
                        if (pref.activitiesList != "{}") {

                            val midActivities: List<String> = Gson().fromJson(pref.activitiesList, FinalActivities::class.java).midActivities

                            if (midActivities.isNotEmpty()) {
                                val timerList = LongArray(midActivities.size)
                                val booleanList = BooleanArray(midActivities.size)
                                // Each slot takes the stored counter (0 if reading it throws) and
                                // picks entry count % size, so the choice rotates across resumes.
                                // Example: size 3 and a stored count of 4 pick entries 1, 2 and 0.
                                for (i in 0 until midActivities.size) {
                                    // Each interaction takes the next stored counter value
                                    val count = try {
                                        pref.midVideoCount
                                    } catch (e: RuntimeException) {
                                        0
                                    }
                                    pref.midVideoCount = count + 1

                                    val startTime: Long
                                    val midActivityJson = JSONObject(midActivities[count % midActivities.size])

                                    val factory = MidVideoActivityFactory()
                                    val interactionView = factory.getActivity(midActivityJson, activity)
                                    try {
                                        // displayTime is in seconds. Without it, the start is 10
                                        // or 11 s chosen at random plus i minutes: slot 2 gives
                                        // 130000 or 131000 ms.
                                        startTime = if (midActivityJson.has("displayTime")) {
                                            if (!midActivityJson.isNull("displayTime")) {
                                                midActivityJson.getLong("displayTime") * 1000
                                            } else {
                                                ((10..11).shuffled().last() * 1000).toLong() + i * 1000 * 60
                                            }
                                        } else {
                                            ((10..11).shuffled().last() * 1000).toLong() + i * 1000 * 60
                                        }

                                        // Any interaction on screen is closed before each slot is
                                        // scheduled.
                                        if (currentActivity != null) {
                                            currentActivity!!.closeVideoInteraction()
                                        }
                                        // false marks the slot as not yet played. A slot whose
                                        // displayTime fails to parse keeps 0 and false.
                                        timerList[i] = startTime
                                        booleanList[i] = false
                                        if (interactionView != null) {
                                            postMessageOnPlayer(interactionView, startTime)
                                        }
                                    } catch (ex: JSONException) {
                                    }
                                }
                                // Draws each start time as a marker on the player's timeline.
                                videoPlayerView!!.setExtraAdGroupMarkers(timerList, booleanList)

                            }
                        }
                    } catch (e: RuntimeException) {
                    }

                }
    }

    /**
     * Builds a new interaction from the old one's response through a Gson to JSONObject round trip
     * and schedules it 1 ms before the old position, so seeking back before that point shows it
     * again.
     */
    private fun resetActivity(interactionActivity: InVideoActivityParent?, startTime: Long) {
        if (activity != null) {
            if (!activity.isDestroyed) {
                val gson = Gson()
                val activityData = gson.toJson(interactionActivity!!.setPlayerData!!.activityReponse)
                val mainObject = JSONObject(activityData)
                val factory = MidVideoActivityFactory()
                val interactionView = factory.getActivity(mainObject, activity)

                postMessageOnPlayer(interactionView, startTime)
            }
        }
    }


    /**
     * The message fires when playback reaches startTime. Handler() binds to the calling thread's
     * looper, so the handler runs on the main thread here. Example: startTime 60000 gives a window
     * up to 105000. Nothing is scheduled when the player is null, and RuntimeExceptions are
     * dropped.
     */
    private fun postMessageOnPlayer(interactionActivity: InVideoActivityParent?, startTime: Long) {

        try {
            if (player != null) {
                player!!.createMessage { _, _ ->
                    if (activity != null) {
                        if (!activity.isDestroyed) {
                            if (interactionActivity != null) {

                                currentActivity = interactionActivity
                                currentStartTime = startTime
                                currentEndTime = (startTime) + 45000L

                                setUpActivity(interactionActivity)
                            }
                        }
                    }
                    // Re-arms a copy whenever the message fires, even if the interaction was not
                    // shown.
                    resetActivity(interactionActivity, startTime - 1)
                }.setPosition(startTime).setHandler(Handler()).send()
            }
        } catch (ex: RuntimeException) {
        }

    }

    /**
     * Connects the interaction's publishers to the fragment, attaches it to rl_parent, and then
     * calls setPlayer on it.
     */
    private fun setUpActivity(interactionActivity: InVideoActivityParent) {
        interactionActivity.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        interactionActivity.getminimizeVideoscreenPublisher()
                .subscribe { isTrue ->
                    minimizeVideoScreen(isTrue)
                }
        interactionActivity.getspeakSentencePublisher()
                .subscribe { s ->
                    speakSentencePublisher.onNext(s)
                }

        interactionActivity.getDecreaseExoplayervolume()
                .subscribe { isTrue ->
                    decreaseExoplayerVolume(isTrue)
                }

        interactionActivity.getspeakUrlRecordingPublisher()
                .subscribe { s ->
                    speakUrlRecordingPublisher.onNext(s)
                }
        interactionActivity.getrestartActivityPublisher()
                .subscribe { activityResponse ->
                    if (activity != null) {
                        if (!activity.isDestroyed) {
                            val gson = Gson()
                            val copy = gson.toJson(activityResponse!!)
                            val json = JSONObject(copy)
                            val factory = MidVideoActivityFactory()
                            val interactionActivityCopy = factory.getActivity(json, activity)
                            // A restart clones the response and shows it one second past the
                            // current position.
                            postMessageOnPlayer(interactionActivityCopy, player?.currentPosition!!+1000)
                        }
                    }

                }
        // Clears the window only if the finished interaction is the current one, then detaches it.
        interactionActivity.getactivityCompletePublisher()
                .subscribe { completedActivity ->
                    if (interactionActivity.parent == rl_parent && rl_parent != null) {
                        if (completedActivity == currentActivity) {
                            currentActivity = null
                            currentStartTime = 0
                            currentEndTime = 0
                        }
                        rl_parent.removeView(completedActivity)
                    }
                }

        interactionActivity.getshowCloseButtonPublisher()
                .subscribe { isTrue -> if (isTrue) {
                    interactionClose.visibility = View.VISIBLE
                } else {
                    interactionClose.visibility = View.GONE
                } }


        interactionActivity.getplayExoPlayerPublisher()
                .subscribe { it ->
                    if (activity != null) {
                        if (!activity.isDestroyed) {
                            if (it) {
                                player!!.playWhenReady = true
                                videoPlayerView!!.showController()
                            } else {
                                player!!.playWhenReady = false
                                videoPlayerView!!.hideController()
                            }

                        }
                    }
                }
        interactionActivity.getupdatePendingActionsPublisher()
                .subscribe { status ->
                    updatePendingActivitiesPublisher.onNext(status)
                }
        // Adds the show and episode names to each analytics event; both names and eventLogger must
        // be non-null here.
        interactionActivity.getAnalyticsEventPublisher()
                .subscribe ({ pair ->
                    val map: HashMap<String, Any> = pair.second
                    map.apply {
                        put("show", showName!!)
                        put("episode", episodeName!!)
                    }
                    eventLogger!!.logEvents(pair.first, map)
                }, {
                    //empty
                })
        rl_parent.addView(interactionActivity)
        interactionActivity.setPlayer()
        // Matches the 45000 ms window set in postMessageOnPlayer: the interaction is closed if it
        // is still attached when the timer fires.
        Observable.timer(45000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (interactionActivity.parent == rl_parent && rl_parent != null) {
                        interactionActivity.closeVideoInteraction()
                    }
                }

    }

    /**
     * true applies the volume level from remote config; false restores full volume, 1f.
     */
    fun decreaseExoplayerVolume(isTrue: Boolean) {
            if(isTrue) {
                player!!.volume = App.remoteConfig.exoplayerVolumeLevel.toFloat()
            } else {
                player!!.volume = 1f
            }
    }

    /**
     * Uses HH:MM:SS at one hour or more, otherwise MM:SS, with minutes taken within the hour and
     * seconds within the minute. Example: 3725000 gives "01:02:05" and 65000 gives "01:05".
     */
    private fun convertMilliToSecondsString(millis: Long): String {
        return if (TimeUnit.MILLISECONDS.toHours(millis) > 0) {
            String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))
        } else {
            String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))
        }
    }


    private fun hideSystemUi() {
        // Sticky immersive mode keeps both bars hidden, and a swipe only shows them for a short
        // time; the layout flags let content draw under them.
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN or      // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
    }

    /**
     * All margins and padding come from the screen height. Example: 1080 px gives left and top 10,
     * bottom 280 and padding 10, in fit mode. false restores zero margins, no padding and fill
     * mode.
     */
    fun minimizeVideoScreen(isTrue:Boolean) {
        if (isTrue) {
            val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            )
            val top = (getScreenHeight() * 0.01).toInt() ;
            val left = (getScreenHeight() * 0.01).toInt() ;
            val bottom = (getScreenHeight() * 0.26).toInt() ;
            params.setMargins(left, top, 0, bottom); // left, top, right, bottom
            videoPlayerView?.layoutParams = params
            videoPlayerView?.setPadding(left, left, left, left)
            videoPlayerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        } else if (!isTrue) {
            val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(0, 0, 0, 0); // left, top, right, bottom
            videoPlayerView?.layoutParams = params
            videoPlayerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            videoPlayerView?.setPadding(0,0,0,0)
        }
    }

    /**
     * Does not move previousPause; callers do that. Example: previousPause 30000 and time 45000
     * add 15000.
     */
    fun calculatePlayTime(time: Long): Long {
        totalPlayTime += time - previousPause
        return totalPlayTime
    }


    /**
     * Height in pixels of the default display, as reported by the window manager.
     */
    fun getScreenHeight(): Int {
        var displayMetrics = DisplayMetrics()
        var windowManager = activity.windowManager
        windowManager.defaultDisplay?.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    override fun onBandwidthSample(elapsedMs: Int, bytes: Long, bitrate: Long) {

    }

}
