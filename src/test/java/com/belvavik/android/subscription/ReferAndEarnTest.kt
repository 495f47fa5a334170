/*
 * Drives the refer-and-earn screen. open signs in a seed account and launches
 * ReferAndEarnActivity, and await polls until a platform fragment of the wanted type fills
 * R.id.frame. One test checks the referral code, copying it, sharing it, the offer details and the
 * earnings grid. The other test checks that an account without a code is given one and that the
 * server keeps it as the account's own.
 */
package com.belvavik.android.subscription

import android.app.Fragment
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.config.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.host.AppRunner
import stubs.host.StartWalk
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class ReferAndEarnTest {

    @Before
    fun startServer() = ApiServer.start(8089)

    @After
    fun stopServer() = ApiServer.stop()

    /** Signs in and opens refer-and-earn as the sidebar's row does. */
    private fun open(mobile: Long): ReferAndEarnActivity {
        StartWalk.signIn(mobile)
        return AppRunner.launch(ReferAndEarnActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ReferAndEarnActivity::class.java))
    }

    /**
     * Uses the platform fragmentManager rather than a support one, and returns whichever fragment
     * currently holds R.id.frame.
     */
    private fun ReferAndEarnActivity.screen(): Fragment? = fragmentManager.findFragmentById(R.id.frame)

    /**
     * Polls for up to 5 seconds of wall-clock time until R.id.frame holds a T, then settles once
     * more so the fragment can finish drawing. If a T never appears, the final cast throws.
     */
    private inline fun <reified T : Fragment> ReferAndEarnActivity.await(): T {
        val end = System.currentTimeMillis() + 5000
        while (screen() !is T && System.currentTimeMillis() < end) AppRunner.settle(100)
        AppRunner.settle(100)
        return screen() as T
    }

    /**
     * Requires the fragment's view to have been created; otherwise the lookup fails.
     */
    private fun Fragment.text(id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun showsCodeToCopyAndShareAndTheEarningsGrid() {
        val activity = open(9000000001L)
        val refer = activity.await<ReferAndEarnFragment>()
        assertEquals("ASHA01", refer.text(R.id.myReferralCode))

        // Clicking the code is expected to copy it to the clipboard and show a confirmation toast.
        refer.view.findViewById<View>(R.id.myReferralCode).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("ASHA01", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())

        // Sharing wraps an ACTION_SEND intent in a chooser, so the text to check is inside the
        // chooser's EXTRA_INTENT.
        refer.view.findViewById<View>(R.id.shareWithOtherApp).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("with my code ASHA01"))

        refer.view.findViewById<View>(R.id.seeOfferDetails).performClick()
        assertEquals(View.VISIBLE, refer.view.findViewById<View>(R.id.offersLayout).visibility)

        // Seed account 9000000002 signed up with ASHA01 and has not paid: 7 days, no cashback.
        refer.view.findViewById<View>(R.id.myEarnings).performClick()
        val earnings = activity.await<EarningsFragment>()
        assertEquals("7", earnings.text(R.id.daysEarned))
        assertEquals("0", earnings.text(R.id.amountEarned))
        val grid = earnings.view.findViewById<RecyclerView>(R.id.recyclerView)
        // The grid is measured and laid out at a fixed 1080 by 3000 px so that it attaches row
        // views. Without this, getChildAt would return null for rows that were never laid out.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 3000)
        // The grid has six rows. The first row shows the reward message with its closed overlay
        // gone, and the second row still has its overlay visible.
        assertEquals(6, grid.adapter!!.itemCount)
        val first = grid.getChildAt(0)
        assertEquals("You won 7 days of free subscription!", first.findViewById<TextView>(R.id.rewardMessage).text.toString())
        assertEquals(View.GONE, first.findViewById<View>(R.id.refer_and_earn_closed).visibility)
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById<View>(R.id.refer_and_earn_closed).visibility)

        // Back returns to the referral screen (Robolectric's onBackPressed only finishes, robolectric#3256).
        assertEquals(1, activity.fragmentManager.backStackEntryCount)
    }

    @Test
    fun accountWithoutCodeGetsOneMade() {
        // This account has no code in the seed data, so the code shown has to be created when the
        // screen opens.
        val activity = open(9000000077L)
        val code = activity.await<ReferAndEarnFragment>().text(R.id.myReferralCode)
        assertTrue(code.isNotEmpty())
        // The server now holds this code as the account's own.
        assertEquals(code, App.lattuApiRepository.fetchReferralCode().execute().body()!!.data.code)
    }
}
