package com.belvavik.android.media

/**
 * The add/delete child screen of the sidebar lists the children (name, avatar, age) with the same
 * rows and tap action as the profile chooser's list.
 */
typealias DeleteAvatarRecyclerViewAdapter = AvatarNameRecyclerViewAdapter
