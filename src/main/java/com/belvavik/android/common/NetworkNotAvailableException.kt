package com.belvavik.android.common

import java.io.IOException

/**
 * Exception that is thrown when no internet connection is available
 *
 * @param msg Message reported as the localized message
 */
class NetworkNotAvailableException(val msg: String) : IOException() {
    /**
     * Returns msg because the IOException superclass is built with no message.
     */
    override fun getLocalizedMessage(): String
        = msg
}
