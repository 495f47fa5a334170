/*
 * Passes a file URL straight to DownloadService and returns the Retrofit call unexecuted, so the
 * caller decides when to run it.
 */
package com.belvavik.android.common

import okhttp3.ResponseBody
import retrofit2.Call

class DownloadRepository(val  downloadService: DownloadService) {
    fun downloadFileWithFixedurl(mp3url:String):Call<ResponseBody>{
        return downloadService.downloadFileWithFixedUrl(mp3url)
    }
}
