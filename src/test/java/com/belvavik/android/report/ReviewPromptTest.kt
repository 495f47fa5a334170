/*
 * Checks the review prompt that the child report shows, reached the way the app reaches it.
 * signInWithReview seeds the visit count and the done flag, and opening the report then shows the
 * question dialog or does not. Each answer leads to a follow-up dialog and then either a store
 * intent or a chat intent. The review helper reads back from the database what the flow wrote
 * there. These tests use MOBILE, signInWithReview and openParentSection from ParentSectionTest.
 */
package com.belvavik.android.report

import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.belvavik.android.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.AppRunner
import stubs.server.ApiServer

/** The review prompts, reached as the app reaches them: every 8th child report visit (the seed's loop count). */
@RunWith(RobolectricTestRunner::class)
class ReviewPromptTest {
    @Before
    fun startServer() = ApiServer.start(8089)

    @After
    fun stopServer() = ApiServer.stop()

    /**
     * Settles 200 ms so that a dialog shown after the screen opens can attach, then looks it up by
     * tag. The result is null when no dialog with that tag was shown.
     */
    private fun dialog(activity: FragmentActivity, tag: String): DialogFragment? {
        AppRunner.settle(200)
        return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    }

    /**
     * The !! makes a missing dialog fail right here with a NullPointerException, before any view
     * lookup.
     */
    private fun click(dialog: DialogFragment?, id: Int) {
        dialog!!.requireView().findViewById<View>(id).performClick()
    }

    /**
     * A single-value read whose callback sets value. The settle gives the callback time to run, so
     * the result is null when the key is absent or the reply has not arrived yet.
     */
    private fun review(key: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().getReference("playstoreReview/$MOBILE/$key")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.getValue() }
                override fun onCancelled(error: DatabaseError) = Unit
            })
        AppRunner.settle(100)
        return value
    }

    @Test
    fun yesRatesOnPlayStoreAndMarksReviewDone() {
        signInWithReview(visits = 8)
        val activity = openParentSection("child_report")
        // Yes to the question leads to the rating dialog, and Yes there opens the store page and
        // records the review as done.
        click(dialog(activity, "playstore_question_dialog"), R.id.Yes)
        click(dialog(activity, "playstore_rating_dialog"), R.id.Yes)
        val store = AppRunner.nextStartedActivity(1000)!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.belvavik.android", store.dataString)
        assertEquals(true, review("isReviewDone"))
    }

    @Test
    fun noThenYesOpensWhatsAppChat() {
        signInWithReview(visits = 8)
        val activity = openParentSection("child_report")
        // No to the question leads to the feedback dialog instead, and Yes there opens a chat
        // while the done flag stays false.
        click(dialog(activity, "playstore_question_dialog"), R.id.No)
        click(dialog(activity, "playstore_feedback_dialog"), R.id.Yes)
        val chat = AppRunner.nextStartedActivity(1000)!!
        assertTrue(chat.dataString, chat.dataString!!.startsWith("https://api.whatsapp.com/send?phone="))
        assertEquals(false, review("isReviewDone"))
    }

    @Test
    fun reviewNotDoneShowsPromptOnNthVisitAndCountsIt() {
        signInWithReview(visits = 8, reviewDone = false)
        val activity = openParentSection("child_report")
        assertTrue(dialog(activity, "playstore_question_dialog")!!.isVisible)
        // The seeded count of 8 becomes 9, so this visit was counted when the prompt was shown.
        assertEquals(9L, review("learningCurriculumCount"))
    }

    @Test
    fun reviewDoneShowsNoPrompt() {
        signInWithReview(visits = 8, reviewDone = true)
        val activity = openParentSection("child_report")
        assertNull(dialog(activity, "playstore_question_dialog"))
        // With the review already done, the count stays at 8 and no prompt appears, so the visit
        // is not counted.
        assertEquals(8L, review("learningCurriculumCount"))
    }
}
