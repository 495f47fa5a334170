package com.belvavik.android.media

/**
 * Implemented by the screen that hosts VideoPlayerFragment; asked to replace the player with the
 * episode's end-of-video exercises (or to leave when there are none).
 */
interface EndInteractionEventListener {
    /**
     * In VideoActivity only the first call has an effect; later calls return at once.
     */
    fun renderEndInteractionFragment()
}
