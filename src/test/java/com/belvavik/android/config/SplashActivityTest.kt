/*
 * Robolectric tests of where the splash screen sends the user: language selection on a fresh
 * start, home when a sign-in is stored, and nowhere while a required update is pending. Remote
 * settings are written to the Firebase Realtime Database under appConfig and
 * config/exoPlayerVolumeLevel before launch, and the stub ApiServer runs around each test. When
 * the splash screen must stay, a test asserts that no activity starts within the wait.
 */
package com.belvavik.android.config

import android.content.Intent
import com.belvavik.android.media.HomeNewActivity
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.host.AppRunner
import stubs.host.StartWalk
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun startServer() = ApiServer.start(8089)

    @After
    fun stopServer() = ApiServer.stop()

    @Test
    fun freshStartGoesToLanguageSelection() {
        AppRunner.launch(SplashActivity::class.java, Intent())
        val next = AppRunner.nextStartedActivity(8000)
        assertEquals(SelectLanguageActivity::class.java.name, next?.component?.className)
    }

    @Test
    fun storedSignInGoesHome() {
        StartWalk.signIn(9000000001L)
        AppRunner.launch(SplashActivity::class.java, Intent())
        val next = AppRunner.nextStartedActivity(8000)
        assertEquals(HomeNewActivity::class.java.name, next?.component?.className)
    }

    @Test
    fun storedTokenWithoutCurrentChildIsClearedAndStartsOnboarding() {
        App.lattuPreferenceManager.storeAuthToken("stale")
        // The stored list holds one empty object, so no current child is set; the splash screen
        // then clears the token and starts over.
        App.lattuPreferenceManager.setChildProfiles("[{}]")
        AppRunner.launch(SplashActivity::class.java, Intent())
        val next = AppRunner.nextStartedActivity(8000)
        assertEquals(SelectLanguageActivity::class.java.name, next?.component?.className)
        assertEquals("", App.lattuPreferenceManager.authToken)
    }

    @Test
    fun requiredVersionIsComparedPartByPartAndWholeVolumeLevelIsRead() {
        val app = RuntimeEnvironment.getApplication()
        // The installed version is 1.9 and the required one is 1.10. Compared part by part, 9 <
        // 10, so an update is required, although the plain strings or decimals would put 1.9 above
        // 1.10.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.9"
        FirebaseDatabase.getInstance().getReference("appConfig").setValue(mapOf(
            "force_update_required" to true,
            "force_update_current_version" to "1.10",
            "force_update_store_url" to "market://details?id=com.belvavik.android"))
        // Firebase returns a whole number such as 0 as a Long, not a Double; the assertion checks
        // that it is still read as 0.0.
        FirebaseDatabase.getInstance().getReference("config/exoPlayerVolumeLevel").setValue(0)
        AppRunner.launch(SplashActivity::class.java, Intent())
        assertNull(AppRunner.nextStartedActivity(3000))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(0.0, App.remoteConfig.exoplayerVolumeLevel, 0.0)
    }

    @Test
    fun requiredUpdateShowsDialogAndStays() {
        FirebaseDatabase.getInstance().getReference("appConfig").setValue(mapOf(
            "force_update_required" to true,
            "force_update_current_version" to "99.0",
            "force_update_store_url" to "market://details?id=com.belvavik.android"))
        AppRunner.launch(SplashActivity::class.java, Intent())
        assertNull(AppRunner.nextStartedActivity(4000))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // The dialog's title text is checked through its Robolectric shadow.
        assertEquals("New version available", ShadowAlertDialog.getLatestAlertDialog().let { org.robolectric.Shadows.shadowOf(it).title })
    }
}
