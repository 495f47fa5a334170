/*
 * Carries a token string together with a list of ChildModel profiles.
 */
package com.belvavik.android.common

import com.belvavik.android.user.ChildModel

data class AuthResponse(val token: String, val childProfiles: List<ChildModel>)
