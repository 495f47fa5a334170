package com.belvavik.android.media

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.belvavik.android.common.Episode
import com.belvavik.android.common.ResourceData

/**
 * A list of episodes that can play a preview of one of them inside that row's mediaContainer.
 * Rows are PlayerViewHolders, found through the item view's tag. Only one preview plays at a
 * time; releasePlayer() stops it and brings back the row's cover.
 */
class ExoPlayerRecyclerView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : RecyclerView(context, attributeSet) {

    private var mediaObjects: ArrayList<ResourceData<Episode>> = ArrayList()
    private var videoPlayer: SimpleExoPlayer? = null
    private var videoSurfaceView: PlayerView? = null
    private var playingHolder: PlayerViewHolder? = null
    /**
     * NO_POSITION while nothing plays; otherwise the row that is playing, so asking for the same
     * row again does nothing.
     */
    private var playPosition = NO_POSITION

    fun setMediaObjects(mediaObjects: ArrayList<ResourceData<Episode>>) {
        this.mediaObjects = mediaObjects
    }

    /**
     * Plays the preview of the row that shows most of itself, or of the last row when
     * isEndOfList is true. Nothing happens when that row already plays or is not laid out.
     */
    fun playVideo(isEndOfList: Boolean) {
        val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return
        // With an empty list, size - 1 is -1, which equals NO_POSITION, so nothing plays.
        val targetPosition = if (isEndOfList) mediaObjects.size - 1 else mostVisiblePosition(linearLayoutManager)
        if (targetPosition == NO_POSITION || targetPosition >= mediaObjects.size || targetPosition == playPosition) return
        // The row is found through its view's tag; a row that is not laid out, or whose tag is not
        // a PlayerViewHolder, is skipped.
        val holder = linearLayoutManager.findViewByPosition(targetPosition)?.tag as? PlayerViewHolder ?: return

        // The old preview is freed and its row gets its cover back before the new player is built,
        // so two previews never play at once.
        releasePlayer()
        val player = SimpleExoPlayer.Builder(context).build()
        val playerView = PlayerView(context)
        playerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        playerView.useController = false
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        playerView.player = player
        // Below the cover, which is hidden once the first frames are ready.
        holder.mediaContainer.addView(playerView, 0)
        player.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> holder.progressBar.visibility = View.VISIBLE
                    Player.STATE_READY -> {
                        holder.progressBar.visibility = View.GONE
                        holder.mediaCoverImage.visibility = View.GONE
                        holder.playButtonImageView.visibility = View.GONE
                    }
                    // A preview plays once; at its end the row goes back to its cover and play
                    // button.
                    Player.STATE_ENDED -> releasePlayer()
                }
            }
        })

        val episode = mediaObjects[targetPosition].get()
        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "User Agent"))
        // videoUrl is read as an HLS stream.
        val mediaSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(episode.videoUrl)))
        player.setMediaSource(mediaSource)
        player.prepare()
        player.playWhenReady = true

        videoPlayer = player
        videoSurfaceView = playerView
        playingHolder = holder
        playPosition = targetPosition
    }

    private fun mostVisiblePosition(linearLayoutManager: LinearLayoutManager): Int {
        val first = linearLayoutManager.findFirstVisibleItemPosition()
        val last = linearLayoutManager.findLastVisibleItemPosition()
        if (first == NO_POSITION) return NO_POSITION
        // If no visible child view is found, the first visible position is still returned.
        var bestPosition = first
        var bestVisible = 0
        // Only the part inside the list counts: with height 1000, a row from -300 to 400 shows 400
        // and the next, from 400 to 1000, shows 600 and wins. On a tie the earlier row stays,
        // because the test is strict.
        for (position in first..last) {
            val child = linearLayoutManager.findViewByPosition(position) ?: continue
            val visible = if (linearLayoutManager.orientation == LinearLayoutManager.HORIZONTAL) {
                minOf(child.right, width) - maxOf(child.left, 0)
            } else {
                minOf(child.bottom, height) - maxOf(child.top, 0)
            }
            if (visible > bestVisible) {
                bestVisible = visible
                bestPosition = position
            }
        }
        return bestPosition
    }

    /**
     * Frees the player and puts the row that was playing back to its cover and play button.
     */
    fun releasePlayer() {
        // Released before its view is taken out, so no frame is rendered into a detached surface.
        videoPlayer?.release()
        videoPlayer = null
        videoSurfaceView?.let { playerView ->
            (playerView.parent as? ViewGroup)?.removeView(playerView)
        }
        videoSurfaceView = null
        playingHolder?.let { holder ->
            holder.progressBar.visibility = View.GONE
            holder.mediaCoverImage.visibility = View.VISIBLE
            holder.playButtonImageView.visibility = View.VISIBLE
        }
        playingHolder = null
        playPosition = NO_POSITION
    }
}
