/*
 * Streams one audio URL with a MediaPlayer inside a started service that nothing binds to. Each
 * start command drops any earlier player and builds a new one. Preparation runs in the background,
 * and the prepared callback starts playback. Completion, a playback error or a failed setup each
 * call stopSelf, so onDestroy is where the player finally gets released.
 */
package com.belvavik.android.media

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.IBinder

/**
 * Plays the one recording named by the "song_link" extra; stopping the service stops and releases
 * it.
 */
class BackgroundMusicService : Service() {
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Returning null means this service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val link = intent?.getStringExtra("song_link")
        // A missing intent, a missing extra or an empty link stops the service without playing;
        // START_NOT_STICKY keeps the system from restarting it with a null intent.
        if (link.isNullOrEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A second start with a new link frees the previous player first, so only one recording
        // plays at a time.
        releasePlayer()
        mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            setOnPreparedListener { it.start() }
            setOnCompletionListener { stopSelf() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener; either way the service stops.
            setOnErrorListener { _, _, _ -> stopSelf(); true }
            try {
                setDataSource(link)
                prepareAsync()
            } catch (e: Exception) {
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun releasePlayer() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
        }
        mediaPlayer = null
    }

    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }
}
