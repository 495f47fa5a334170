package com.belvavik.android.media

import com.belvavik.android.common.HomeData

//show item model which contains thumbnail image, title and the source home data
data class ShowModel(val image:String? = "",val title: String?="", val homeData: HomeData)
