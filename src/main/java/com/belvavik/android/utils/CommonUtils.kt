/*
 * Static audio helpers built on two MediaPlayer slots kept in a companion object. The first slot
 * plays a resource quietly and can be started, paused and stopped. The second slot plays a
 * resource louder or, through playSound, a path or URL. A play call reuses an existing player, so
 * a different sound id is ignored until the matching stop releases the slot.
 */
package com.belvavik.android.utils

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import java.io.IOException

class CommonUtils {
    companion object {
        var mediaPlayer: MediaPlayer? = null
        var mediaPlayer2: MediaPlayer? = null

        /**
         *
         * 播放音效
         */
        fun playMusic(context: Context, sound: Int, loop: Boolean) {
            // The player is created only once. Later calls with another sound or loop flag just
            // restart this player. A volume of 0.05 on setVolume's 0-to-1 scale keeps it quiet.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(context, sound)
                mediaPlayer!!.setVolume(0.05f, 0.05f)
                mediaPlayer?.isLooping = loop
            }

            mediaPlayer?.start()
        }

        /**
         * 停止音效
         *
         */
        fun stopMusic() {
            // Releasing and nulling lets the next playMusic create a fresh player. After
            // pauseMusic, playMusic resumes the same player instead.
            if (mediaPlayer != null) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = null
            }
        }

        /**
         * 暂停播放
         */
        fun pauseMusic() {
            if (mediaPlayer != null) {
                mediaPlayer?.pause()
            }
        }

        fun playMusic2(context: Context, sound: Int, loop: Boolean) {
            if (mediaPlayer2 == null) {
                mediaPlayer2 = MediaPlayer.create(context, sound)
                mediaPlayer2!!.setVolume(0.6f, 0.6f)
                mediaPlayer2?.isLooping = loop
            }

            mediaPlayer2?.start()
        }

        /**
         * 停止音效
         */
        fun stopMusic2() {
            if (mediaPlayer2 != null) {
                mediaPlayer2?.stop()
                mediaPlayer2?.release()
                mediaPlayer2 = null
            }
        }

        fun playSound(context: Context, voiceurl:String?){
            // If the second slot is occupied, for example by playMusic2, the call does nothing.
            if (mediaPlayer2 != null) {
            } else {
                mediaPlayer2 = MediaPlayer()
                mediaPlayer2!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
                try {
                    //记载一个音乐文件
                    mediaPlayer2!!.setDataSource(voiceurl)
                    //准备音乐
                    mediaPlayer2!!.prepare()
                    // The player releases itself once the sound has played.
                    mediaPlayer2!!.setOnCompletionListener { it.release() }
                    mediaPlayer2!!.start()
                    // Clearing the slot right after start leaves the playing instance held only by
                    // its completion listener. As a result, stopMusic2 cannot reach it, and the
                    // finally block finds null and releases nothing.
                    mediaPlayer2 = null
                } catch (e: IOException) {
                    // On failure the broken player is released and cleared below, so the next
                    // playSound call builds a new one.
                    e.printStackTrace()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: SecurityException) {
                    e.printStackTrace()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                } finally {
                    mediaPlayer2?.release()
                    mediaPlayer2 = null
                }
            }
        }
    }
}
