/*
 * Walks the subscription flow against the local server. open signs in and launches
 * SubscriptionActivity. The tests expect it to show the current plan for a running trial and the
 * plan list for an expired one. From the list the flow goes to the user-info form and then to a
 * failed or successful payment screen, and it also covers promo codes and cash vouchers. The
 * payment outcome is set through CustomBrowser.setTestResult, which is reset after each test. The
 * fragment helpers poll until the wanted platform fragment holds R.id.frame.
 */
package com.belvavik.android.subscription

import android.app.Fragment
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.CashVoucherInfo
import com.belvavik.android.config.App
import com.belvavik.android.media.HomeNewActivity
import com.belvavik.android.media.ParentSectionActivity
import com.belvavik.android.utils.Constants
import com.payu.custombrowser.CustomBrowser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.host.AppRunner
import stubs.host.StartWalk
import stubs.server.ApiServer

/** Seed accounts: 9000000001 has a running trial and no referrer; 9000000002's trial has expired and it was referred. */
private const val ACTIVE = 9000000001L
private const val EXPIRED = 9000000002L

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    @Before
    fun startServer() = ApiServer.start(8089)

    @After
    fun stopServer() {
        // Resets the payment result to false after each test, so a success set in one test does
        // not carry into the next one, where the first payment is expected to fail.
        CustomBrowser.setTestResult(false)
        ApiServer.stop()
    }

    /** Signs in and opens the subscription screen as the sidebar's "my subscription" row does. */
    private fun open(mobile: Long, expire: Boolean = false): SubscriptionActivity {
        StartWalk.signIn(mobile)
        // Moves the account's creation time back 30 days, that is 30 × 86,400,000 = 2,592,000,000
        // ms. This would overflow an Int, hence the 30L. The call must come after signIn because
        // the account is looked up by the auth token that signIn stores.
        if (expire) ApiServer.setAccountCreatedAt(App.lattuPreferenceManager.authToken, System.currentTimeMillis() - 30L * 86_400_000)
        return AppRunner.launch(SubscriptionActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity::class.java))
    }

    private fun SubscriptionActivity.screen(): Fragment? = fragmentManager.findFragmentById(R.id.frame)

    /**
     * Works like the referral test's await, but it goes through the asserting waitFor, so a screen
     * that never appears fails with "condition not reached" instead of a cast error.
     */
    private inline fun <reified T : Fragment> SubscriptionActivity.await(): T {
        waitFor { screen() is T }
        AppRunner.settle(100)
        return screen() as T
    }

    private fun waitFor(millis: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) AppRunner.settle(100)
        assertTrue("condition not reached", done())
    }

    /**
     * performClick returns true only when a click listener handled the click, so this also fails
     * if the view has no handler.
     */
    private fun Fragment.click(id: Int) = assertTrue(view.findViewById<View>(id).performClick())
    private fun Fragment.text(id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The plan rows' prices (discountedPrice view) in list order. */
    private fun SubscriptionFragment.prices(): List<String> {
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 3000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.discountedPrice).text.toString() }
    }

    /**
     * Calls prices() only for its layout side effect, so the row at position is attached before it
     * is clicked.
     */
    private fun SubscriptionFragment.selectRow(position: Int) {
        prices()
        view.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(position).findViewById<View>(R.id.parent_layout).performClick()
    }

    /**
     * Fetches the account's current plan from the server synchronously; the tests check its HTTP
     * code and body.
     */
    private fun serverPlan() = App.lattuApiRepository.getSubscription().execute()

    @Test
    fun activeTrialShowsCurrentPlanWithUpgradeCurriculumAndBack() {
        val activity = open(ACTIVE)
        val premium = activity.await<PremiumSubscriptionFragment>()
        assertEquals("Plan: Free Trial", premium.text(R.id.subscription_plan))
        // Only the format is checked (two digits, two digits, four digits), because the date
        // depends on when the trial started.
        assertTrue(premium.text(R.id.valid_up_to_date).matches(Regex("Valid up to \\d\\d/\\d\\d/\\d{4}")))

        premium.click(R.id.learning_curriculum)
        val curriculum = shadowOf(activity).nextStartedActivity
        assertEquals(ParentSectionActivity::class.java.name, curriculum.component?.className)
        assertEquals("learning_curriculum", curriculum.getStringExtra("fragment_type"))

        premium.click(R.id.upgrade_now)
        activity.await<SubscriptionFragment>()
        // Upgrading pushes the plan list with one back-stack entry, and popping that entry should
        // bring back the current-plan screen.
        assertEquals(1, activity.fragmentManager.backStackEntryCount)
        // Back pops the plan list on a device; Robolectric's onBackPressed only finishes
        // (robolectric#3256), so the pop is done here.
        activity.fragmentManager.popBackStackImmediate()
        activity.await<PremiumSubscriptionFragment>().click(R.id.backButton)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun expiredTrialListsPlansAndProceedsWithTheSelectedOne() {
        val activity = open(EXPIRED)
        val plans = activity.await<SubscriptionFragment>()
        // The referred account gets its 10% referral discount on every plan.
        assertEquals(listOf("₹180", "₹450", "₹1350"), plans.prices())
        assertEquals("Congratulations! Referral code applied", plans.text(R.id.error_message_text_view))

        // Proceeding with no row selected shows an alert and leaves the plan list in place.
        plans.click(R.id.proceedButton)
        assertEquals("Please select a package", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(activity.screen() is SubscriptionFragment)

        plans.selectRow(2)
        plans.click(R.id.proceedButton)
        val form = activity.await<SubscriptionUserInfoFragment>()
        val args = form.arguments
        assertEquals("9000000002", args.getString(Constants.MOBILE_NUMBER))
        assertEquals("1350", args.getString(Constants.SUBSCRIBE_AMOUNT))
        assertEquals("Yearly", args.getString(Constants.PLAN_NAME))
        // 149 is the list price of 1499 minus the referred price of 1350 shown above.
        assertEquals(149, args.getInt(Constants.DISCOUNT))
        assertEquals(58, args.getInt(Constants.PERCENT_OFF))
        // The coupon code is empty because no promo was applied; the referral discount is carried
        // separately in REFERRAL_APPLIED.
        assertEquals("", args.getString(Constants.COUPON_CODE))
        assertEquals(3, args.getInt(Constants.SUBSCRIPTION_PACKAGE_ID))
        assertTrue(args.getBoolean(Constants.REFERRAL_APPLIED))
        assertEquals("Yearly plan for ₹1350", form.text(R.id.plan_name))
    }

    // The promo entry is offered only without a referral discount, so these use the unreferred
    // account with its trial run out.
    @Test
    fun validPromoChangesTheMatchingPricesAndRemoveRestoresThem() {
        val plans = open(ACTIVE, expire = true).await<SubscriptionFragment>()
        assertEquals(listOf("₹199", "₹499", "₹1499"), plans.prices())
        plans.click(R.id.doYouHavePromo)
        plans.view.findViewById<EditText>(R.id.promoCodeText).setText("FLAT100")
        plans.click(R.id.promoCodeButton)
        // The promo code is checked asynchronously, so the test waits for the success message
        // before reading the prices.
        waitFor { plans.text(R.id.error_message_text_view).startsWith("Congratulations") }
        // Of the base prices 199, 499 and 1499, the last two drop by 100 to 399 and 1399.
        assertEquals("Congratulations! FLAT100: Rs 100 off", plans.text(R.id.error_message_text_view))
        // FLAT100 needs at least Rs 400, so the monthly plan keeps its price.
        assertEquals(listOf("₹199", "₹399", "₹1399"), plans.prices())

        // Removing the promo restores the base prices and clears the entry field.
        plans.click(R.id.removePromo)
        assertEquals(listOf("₹199", "₹499", "₹1499"), plans.prices())
        assertEquals("", plans.text(R.id.promoCodeText))
    }

    @Test
    fun emptyUnknownAndInactivePromoCodesAreRefused() {
        val plans = open(ACTIVE, expire = true).await<SubscriptionFragment>()
        plans.click(R.id.doYouHavePromo)
        plans.click(R.id.promoCodeButton)
        // The empty code is refused without any waiting, so this message is set while the click is
        // handled.
        assertEquals("Enter a promo code", plans.text(R.id.error_message_text_view))
        for (code in listOf("NOPE", "OLD10")) {
            plans.view.findViewById<EditText>(R.id.promoCodeText).setText(code)
            plans.click(R.id.promoCodeButton)
            // The entry field is disabled while a check is running and enabled again when the
            // reply arrives. Waiting for it to be enabled therefore marks the end of each request,
            // and both the unknown code and the inactive code should give the same message.
            assertFalse(plans.view.findViewById<View>(R.id.promoCodeText).isEnabled)
            waitFor { plans.view.findViewById<View>(R.id.promoCodeText).isEnabled }
            assertEquals("This promo code is not valid", plans.text(R.id.error_message_text_view))
        }
        assertEquals(listOf("₹199", "₹499", "₹1499"), plans.prices())
    }

    @Test
    fun payEndsOnFailureWithTheDefaultAnswerAndOnSuccessOnlyWhenPaid() {
        val activity = open(EXPIRED)
        val plans = activity.await<SubscriptionFragment>()
        // Row 0 is the monthly plan at the referred price of ₹180.
        plans.selectRow(0)
        plans.click(R.id.proceedButton)
        val form = activity.await<SubscriptionUserInfoFragment>()
        // An empty form is refused, and then an email without a domain is refused, each with its
        // own toast, before any payment starts.
        form.click(R.id.pay)
        assertEquals("Please enter your name and email", ShadowToast.getTextOfLatestToast())
        form.view.findViewById<EditText>(R.id.user_name).setText("Ravi Kumar")
        form.view.findViewById<EditText>(R.id.user_email).setText("ravi@")
        form.click(R.id.pay)
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast())
        form.view.findViewById<EditText>(R.id.user_email).setText("ravi@example.com")
        form.click(R.id.pay)

        // With the default test result of false, the payment fails, and the server still answers
        // 402 for the account's plan.
        val failed = activity.await<SubscriptionFailedFragment>()
        assertEquals("Payment of ₹180 failed", failed.text(R.id.transaction_status))
        assertEquals(402, serverPlan().code())
        failed.click(R.id.whatsapp_us)
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://api.whatsapp.com/send"))

        // Setting the result to true before retrying makes the payment succeed, after which the
        // server reports the Monthly plan.
        CustomBrowser.setTestResult(true)
        failed.click(R.id.retry_button)
        val success = activity.await<SubscriptionSuccessFragment>()
        assertTrue(success.text(R.id.payment_status).startsWith("Payment of ₹180 received on"))
        assertTrue(success.text(R.id.validUpto).startsWith("Your Monthly plan is valid up to"))
        val plan = serverPlan()
        assertEquals(200, plan.code())
        assertEquals("Monthly", plan.body()!!.data.subscriptionPackage)

        // After three seconds the success screen gives way to the new current plan.
        waitFor(6000) { activity.screen() is PremiumSubscriptionFragment }
        AppRunner.settle(100)
        assertEquals("Plan: Monthly", activity.screen()!!.text(R.id.subscription_plan))
    }

    @Test
    fun cashVoucherExtendsThePlanAndGoesHome() {
        val activity = open(EXPIRED)
        activity.await<SubscriptionFragment>().click(R.id.apply_cash_voucher_constraint_layout)
        val voucher = activity.await<ApplyCashVoucherFragment>()
        voucher.click(R.id.promoCodeButton)
        assertEquals("Please enter the cash voucher code", voucher.text(R.id.messageTextView))

        voucher.view.findViewById<EditText>(R.id.promoCodeText).setText("CASH1001")
        voucher.click(R.id.promoCodeButton)
        // The congratulation dialog lives in the support fragment manager and is found by tag,
        // while the plan screens are platform fragments in R.id.frame.
        waitFor { activity.supportFragmentManager.findFragmentByTag("apply_cash_voucher_congratulation") != null }
        AppRunner.settle(100)
        val dialog = activity.supportFragmentManager.findFragmentByTag("apply_cash_voucher_congratulation") as ApplyCashVoucherCongratulationScreen
        assertEquals("Voucher applied: Monthly plan", dialog.requireView().findViewById<TextView>(R.id.messageTextView).text.toString())
        assertEquals(200, serverPlan().code())

        // Going home starts HomeNewActivity and finishes the subscription screen.
        dialog.requireView().findViewById<View>(R.id.goToHome).performClick()
        assertEquals(HomeNewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownAndUsedVouchersShowTheServerMessage() {
        val activity = open(EXPIRED)
        val plans = activity.await<SubscriptionFragment>()
        // CASH1002 was redeemed before (on another visit).
        assertTrue(App.lattuApiRepository.updateCashVoucher(CashVoucherInfo("CASH1002")).execute().isSuccessful)
        plans.click(R.id.apply_cash_voucher_constraint_layout)
        val voucher = activity.await<ApplyCashVoucherFragment>()
        for ((code, message) in listOf("NOPE" to "This voucher code is not valid", "CASH1002" to "This voucher has already been used")) {
            voucher.view.findViewById<EditText>(R.id.promoCodeText).setText(code)
            voucher.click(R.id.promoCodeButton)
            // The asserting waitFor fails the test if a code's message is not shown within 5
            // seconds.
            waitFor { voucher.text(R.id.messageTextView) == message }
        }
        // Neither refusal opens the congratulation dialog.
        assertNull(activity.supportFragmentManager.findFragmentByTag("apply_cash_voucher_congratulation"))
    }
}
