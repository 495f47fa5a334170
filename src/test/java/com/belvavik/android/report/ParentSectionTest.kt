/*
 * Drives the parent section screens (child report, learning curriculum, help, word reports) end to
 * end under Robolectric, against a local API server that is started before each test and stopped
 * after it. The top-level helpers are also used by ReviewPromptTest in this package.
 * signInWithReview seeds the sign-in and the review record, openParentSection launches
 * ParentSectionActivity with a fragment_type extra, waitFor lets the app run until a condition
 * holds, and firstView searches the view tree. Each test signs in first and may post practice
 * answers through the app's own client. It then opens a screen, waits for the asynchronous replies
 * to fill its lists, and asserts on the visible texts and the intents that were started.
 */
package com.belvavik.android.report

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.appevent.RemoteConfig
import com.belvavik.android.common.LearnbyPracticeActivitiesNew
import com.belvavik.android.common.LearnbyPracticeActivityStatus
import com.belvavik.android.common.PendingLearnbyPracticeActivities
import com.belvavik.android.config.App
import com.belvavik.android.course.english.EnglishPracticeActivity
import com.belvavik.android.media.ParentSectionActivity
import com.belvavik.android.user.ChildModel
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.host.AppRunner
import stubs.host.StartWalk
import stubs.server.ApiServer

/**
 * Mobile number of the seed account these tests sign in with. ReviewPromptTest reads the review
 * record stored under this number, so the value written by signInWithReview and the value read
 * back must use the same constant.
 */
const val MOBILE = 9000000001L

/**
 * Signs in child 1 "Asha" and sets her parent's review record (playstoreReview/<mobile>) in the
 * database stand-in; RemoteConfig is built again, as on an app start with this stored sign-in,
 * so its review listener follows the signed-in number.
 */
fun signInWithReview(visits: Long = 0, reviewDone: Boolean = false) {
    StartWalk.signIn(MOBILE)
    FirebaseDatabase.getInstance().getReference("playstoreReview/$MOBILE")
        .setValue(mapOf("learningCurriculumCount" to visits, "isReviewDone" to reviewDone))
    App.remoteConfig = RemoteConfig(FirebaseRemoteConfig.getInstance())
    // Lets queued work run, such as the first delivery of the record written above, before the
    // caller opens a screen that depends on it.
    AppRunner.settle(100)
}

/** Starts ParentSectionActivity as the sidebar's rows do. */
fun openParentSection(type: String, extra: Intent.() -> Unit = {}): ParentSectionActivity =
    AppRunner.launch(ParentSectionActivity::class.java, Intent().putExtra("fragment_type", type).apply(extra))

/**
 * Checks done before each 100 ms settle step and stops once it returns true or once millis of
 * wall-clock time have passed, so a condition that is already true costs no settling. It does not
 * fail on a timeout: the caller's next assertion reports the failure. SubscriptionTest has a
 * private variant that asserts instead.
 */
fun waitFor(millis: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) AppRunner.settle(100)
}

/**
 * Depth-first search in pre-order, starting from root (by default the window's decor view).
 * Children are visited in index order, so the first match in that order wins, and null is returned
 * when nothing matches. The cast to T is unchecked, so a wrong T shows up as a ClassCastException
 * where the caller uses the result.
 */
fun <T : View> Activity.firstView(root: View = window.decorView, match: (View) -> Boolean): T? {
    @Suppress("UNCHECKED_CAST")
    if (match(root)) return root as T
    if (root is ViewGroup) for (i in 0 until root.childCount) firstView<T>(root.getChildAt(i), match)?.let { return it }
    return null
}

@RunWith(RobolectricTestRunner::class)
class ParentSectionTest {
    /**
     * A server runs for each test on port 8089, which is where the app's API client sends the
     * requests these tests make.
     */
    @Before
    fun startServer() = ApiServer.start(8089)

    @After
    fun stopServer() = ApiServer.stop()

    /** Posts practice answers for topic 20 (category Animals) through the app's own API client. */
    private fun practise(vararg answers: Pair<Int, String>) {
        // Builds one status for each pair, made of the activity id, a second id of 1000 plus the
        // activity id, the current time and the result string; for example, 201 to "CORRECT"
        // becomes (201, 1201, now, "CORRECT"). The request runs synchronously through execute()
        // and must succeed, so any report fetched afterwards already includes these answers.
        val childId = App.lattuPreferenceManager.currentChildId
        val list = answers.map { LearnbyPracticeActivityStatus(it.first, 1000 + it.first, System.currentTimeMillis(), it.second) }
        val reply = App.lattuApiRepository.updateLearnByPracticeActivity(childId.toString(),
            PendingLearnbyPracticeActivities(LearnbyPracticeActivitiesNew(childId, list))).execute()
        assertTrue(reply.isSuccessful)
    }

    @Test
    fun childReportShowsRecordedResultsAndHelpStartsPractice() {
        signInWithReview()
        practise(201 to "CORRECT", 202 to "INCORRECT")
        val activity = openParentSection("child_report")
        // The report list fills asynchronously, so the texts are read only after its RecyclerView
        // has at least one row.
        waitFor { activity.findViewById<RecyclerView>(R.id.recyclerView).childCount > 0 }
        val texts = AppRunner.visibleTexts(activity)
        assertTrue(texts.toString(), texts.contains("Asha's report"))
        // Animals: 2 of its exercises tried, 1 right: score 50%, help needed 50%, 2/N attempted
        assertTrue(texts.toString(), texts.contains("Animals") && texts.contains("50.0%"))
        assertTrue(texts.toString(), texts.any { it.startsWith("2/") })
        // Clicking cardView3 is expected to start EnglishPracticeActivity in help mode. The
        // interaction data is a JSON list whose single entry is activity 202, the one answered
        // INCORRECT above. Gson parses untyped numbers as Double, which is why the expected value
        // is 202.0.
        activity.findViewById<View>(R.id.cardView3).performClick()
        val help = AppRunner.nextStartedActivity(2000)!!
        assertEquals(EnglishPracticeActivity::class.java.name, help.component?.className)
        assertEquals("help", help.getStringExtra("learn_by_practice_type"))
        val activities = Gson().fromJson(help.getStringExtra("com.belvavik.android_interaction_data"), List::class.java)
        assertEquals(202.0, (activities.single() as Map<*, *>)["activityId"])
    }

    @Test
    fun learningCurriculumShowsTopicsOfEachCategory() {
        signInWithReview()
        val activity = openParentSection("learning_curriculum")
        // each category's topics come in their own reply, in either order: wait for both
        val expected = listOf("Animals", "Animal Names", "On the Farm", "Food")
        waitFor { AppRunner.visibleTexts(activity).containsAll(expected) }
        val texts = AppRunner.visibleTexts(activity)
        // first category expanded with its age-3/4 topics, the next collapsed until tapped
        assertTrue(texts.toString(), texts.containsAll(expected))
        // Finds the outerLayout whose parent holds a categoryName of "Food". Clicking it expands
        // that category, which should make its topic "Fruits" visible after a short settle. The
        // cast of it.parent assumes the outerLayout has a parent view.
        val food = activity.firstView<View> { it.id == R.id.outerLayout && (it.parent as View).let { p -> p.findViewById<android.widget.TextView>(R.id.categoryName).text == "Food" } }!!
        food.performClick()
        AppRunner.settle(200)
        assertTrue(AppRunner.visibleTexts(activity).contains("Fruits"))
    }

    @Test
    fun helpOpensLinksAndChatAndBackFinishes() {
        signInWithReview()
        val activity = openParentSection("about_us")
        // The application's shadow records the activities started through it, and
        // nextStartedActivity takes them off in order, so each assertion below reads the intent
        // produced by the click just before it.
        val app = org.robolectric.Shadows.shadowOf(activity.application)
        activity.findViewById<View>(R.id.faq).performClick()
        assertEquals("https://learnplay.example/faq/", app.nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.privacy_policy).performClick()
        assertEquals("https://learnplay.example/privacypolicy/", app.nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.parental_guide).performClick()
        assertEquals("https://learnplay.example/parental-guide/", app.nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.whatsAppChat).performClick()
        val chat = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        // The phone number in the chat link comes from remote config, so the expected prefix is
        // built from App.remoteConfig.whatsappNo rather than from a fixed value.
        assertTrue(chat.dataString, chat.dataString!!.startsWith("https://api.whatsapp.com/send?phone=" + App.remoteConfig.whatsappNo))
        activity.findViewById<View>(R.id.backButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wordReportsShowLearntWordsAndWordsToLearn() {
        signInWithReview()
        practise(201 to "CORRECT")
        // The stored current profile is parsed from JSON and passed as a Parceler-wrapped extra
        // under the selected_profile key, which is the form the reports screen is opened with
        // here.
        val child = Gson().fromJson(App.lattuPreferenceManager.currentChildProfile, ChildModel::class.java)
        val extras: Intent.() -> Unit = { putExtra("com.belvavik.android_selected_profile", Parcels.wrap(child)) }
        var activity = openParentSection("reports", extras)
        activity.findViewById<View>(R.id.kidHasLearnt).performClick()
        waitFor { activity.findViewById<RecyclerView?>(R.id.recycler_view)?.childCount ?: 0 > 0 }
        var texts = AppRunner.visibleTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Words Asha has learnt", "cat", "dog", "Learning")))

        // A fresh activity is launched for the second list instead of navigating back, so both
        // checks start from the same opening screen.
        activity = openParentSection("reports", extras)
        activity.findViewById<View>(R.id.kidWillLearn).performClick()
        waitFor { activity.findViewById<RecyclerView?>(R.id.recycler_view)?.childCount ?: 0 > 0 }
        texts = AppRunner.visibleTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Words Asha will learn", "Animals")))
        // Tapping the Animals word type is expected to expand that type and show its words.
        activity.firstView<View> { it.id == R.id.wordType && (it as android.widget.TextView).text == "Animals" }!!.performClick()
        AppRunner.settle(300)
        texts = AppRunner.visibleTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("cat", "dog", "cow")))
    }

    @Test
    fun wordsToLearnSurviveRotationAndAnErrorAfterLeaving() {
        signInWithReview()
        val child = Gson().fromJson(App.lattuPreferenceManager.currentChildProfile, ChildModel::class.java)
        // Builds the activity through an ActivityController with setup(), so the test keeps the
        // controller and can later recreate the activity or drive its teardown step by step.
        fun reports(c: ChildModel) = Robolectric.buildActivity(ParentSectionActivity::class.java, Intent()
            .putExtra("fragment_type", "reports").putExtra("com.belvavik.android_selected_profile", Parcels.wrap(c))).setup()
        val rotated = reports(child)
        rotated.get().findViewById<View>(R.id.kidWillLearn).performClick()
        waitFor { rotated.get().firstView<View> { it.id == R.id.wordType } != null }
        rotated.get().firstView<View> { it.id == R.id.wordType && (it as android.widget.TextView).text == "Animals" }!!.performClick()
        AppRunner.settle(300)
        // recreate() runs a configuration-change cycle, and rotated.get() then returns the new
        // instance, whose title must still show the words-to-learn list.
        rotated.recreate()
        AppRunner.settle(300)
        assertTrue(AppRunner.visibleTexts(rotated.get()).contains("Words Asha will learn"))

        // a profile removed on another phone: its words answer 404 after the user has left
        val left = reports(child.copy(id = 2))
        left.get().findViewById<View>(R.id.kidHasLearnt).performClick()
        // The screen is torn down before the reply can arrive, and the settle that follows lets
        // the late 404 reach the destroyed screen. There is no assertion after it, so the test
        // passes as long as nothing throws.
        left.pause().stop().destroy()
        AppRunner.settle(1000)
    }

    @Test
    fun childReportShowsZeroForACategoryWithoutActivities() {
        signInWithReview()
        val activity = openParentSection("child_report")
        waitFor { activity.findViewById<RecyclerView>(R.id.recyclerView).childCount > 0 }
        // Fetches the same report directly and feeds a copy with zero activities and zero attempts
        // in every category to reportFetched, which checks how the fragment renders a count of 0
        // out of 0.
        val report = App.lattuApiRepository.getChildReportNew(App.lattuPreferenceManager.currentChildId.toString()).execute().body()!!.data!!
        (activity.fragment as ChildReportFragment).reportFetched(report.copy(categoriesReport =
            report.categoriesReport.mapValues { it.value.copy(activtiesCount = 0, attemptedActivitiesCount = 0) }))
        AppRunner.settle(300)
        assertTrue(AppRunner.visibleTexts(activity).contains("0/0"))
    }
}
