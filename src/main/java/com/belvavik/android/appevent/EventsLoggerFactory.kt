package com.belvavik.android.appevent

import com.belvavik.android.config.App

/**
 * Hands out the one event logger of the process, made on first use with the application context.
 */
object EventsLoggerFactory {
    private var logger: EventLogger? = null

    fun getLogger(): EventLogger {
        // Needs App.onCreate to have set the instance first. Every call after the first returns
        // the same logger.
        return logger ?: EventLogger(App.getAppContext()).also { logger = it }
    }
}
