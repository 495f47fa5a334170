/*
 * Retrofit GET whose whole relative path comes from the caller; encoded = true inserts it
 * unescaped, so slashes and query text stay as given.
 */
package com.belvavik.android.common

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface DownloadService {
    @GET("{url}")
    fun downloadFileWithFixedUrl(@Path(value = "url", encoded = true) mp3_url:String): Call<ResponseBody>
}
