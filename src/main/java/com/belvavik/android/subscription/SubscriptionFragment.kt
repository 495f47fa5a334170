/*
 * Shows a carousel of promo images and a list of subscription packages. The user can pick one
 * package, apply or remove a promo code, or choose a cash voucher. The chosen plan is then pushed
 * out as a PaymentPlan. The host context supplies RxJava subjects in onAttach, and the fragment
 * emits plans, navigation keys, promo codes and voucher requests onto them. The host replies
 * through applyPromoOnPackges, promoFailed and updatePackages. The package list is parsed from a
 * cached JSON string and edited in place by promo handling. A copied snapshot is kept so that
 * prices can be restored. Selection state (mCheckedPosition, amount) is shared with the inner
 * adapter, which is rebuilt on every change.
 */
package com.belvavik.android.subscription

import android.app.Fragment
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.belvavik.android.R
import com.belvavik.android.common.ApplyPromoPackageData
import com.belvavik.android.common.EventLogProvider
import com.belvavik.android.common.PackageModel
import com.belvavik.android.common.PackageResponse
import com.belvavik.android.config.App
import com.belvavik.android.utils.showAlertDialog
import com.synnapps.carouselview.CarouselView

import io.reactivex.subjects.PublishSubject

import java.util.HashMap

class SubscriptionFragment : Fragment() {

    /**
     * These subjects are created locally as defaults. onAttach replaces them with the host's
     * subjects when the context implements PaymentPubSubProvider; otherwise emissions go to
     * subjects that nothing in this class subscribes to.
     */
    private var planPubSub = PublishSubject.create<PaymentPlan>()
    private var navPubSub = PublishSubject.create<String>()
    private var getPromoCodePackges = PublishSubject.create<String>()
    private var fetchPackages = PublishSubject.create<String>()
    private var navToCashVoucherFragmentPubSub = PublishSubject.create<Unit>()


    private var promoCodeText: TextView? = null
    private var eventLogger: EventLogProvider? = null
    private var doYouHavePromo: TextView? = null
    private var applyPromoCodeButton: TextView? = null
    /**
     * The working package list. The adapter, the promo handlers and goToUserInfoScreen all share
     * this one list instance, so edits to its entries show up on the next bind.
     */
    private var packageResponseData: List<PackageModel>? = null
    private var applyPromoConstraintLayout: ConstraintLayout? = null
    private var removePromoImageView: ImageView? = null
    private var promotionalOfferLayout: LinearLayout? = null
    private var proceedButton: Button? = null
    private var scrollView: ScrollView? = null
    private var canApplyReferal = false
    private var isReferralApplied = false
    private var applyCashVoucherRadioButton: ImageView? = null
    private var applyCashVoucherConstraintLayout: ConstraintLayout? = null
    private var errorMessageTextView: TextView? = null
    private var errorMessageConstraintLayout: ConstraintLayout? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Holds copies of the packages as last loaded. removePromo reads prices back from these
     * copies, matched by subscriptionPackageId.
     */
    private var packageResponseDataOriginal: MutableList<PackageModel> = arrayListOf()

    /**
     * onAttach runs before onActivityCreated, so the host's subjects are in place before any click
     * listener can emit.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is PaymentPubSubProvider) {
            planPubSub = context.planPubSub
            navPubSub = context.navigationPubSub
            getPromoCodePackges = context.promoPackgesPubSub
            navToCashVoucherFragmentPubSub = context.navigationCashCodeVoucher
            // Unlike the other subjects, this one is obtained by calling a method on the host
            // rather than reading a property.
            fetchPackages = context.fetchPackages()

        }

        if (context is EventLogProvider) {
            eventLogger = context
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_subscription_layout, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        eventLogger?.logEvent("SubscriptionPlan_Screen")
        // A selected language of "hi" picks the _hi drawable set. Any other value, including an
        // unset one, falls back to the _en set.
        val sampleImages = if (App.lattuPreferenceManager.selectedLanguage.equals("hi")) {
            intArrayOf(R.drawable.ic_subscription_screen_1_hi, R.drawable.ic_subscription_screen_2_hi, R.drawable.ic_subscription_screen_3_hi, R.drawable.ic_subscription_screen_4_hi)
        } else {
            intArrayOf(R.drawable.ic_subscription_screen_1_en, R.drawable.ic_subscription_screen_2_en, R.drawable.ic_subscription_screen_3_en, R.drawable.ic_subscription_screen_4_en)
        }

        val carouselView = view?.findViewById<CarouselView>(R.id.carouselView)
        // The listener indexes sampleImages by page position. pageCount is set to the array size
        // (4), so positions stay within 0..3.
        carouselView!!.setImageListener { position, imageView -> imageView.setImageResource(sampleImages[position]) }
        carouselView.pageCount = sampleImages.size

        // Each lookup is nullable here, but later methods dereference these fields with !!, so the
        // layout must contain every id.
        doYouHavePromo = view?.findViewById<TextView?>(R.id.doYouHavePromo)
        applyPromoCodeButton = view?.findViewById<TextView?>(R.id.promoCodeButton)
        promoCodeText = view?.findViewById<TextView?>(R.id.promoCodeText)
        removePromoImageView = view?.findViewById<ImageView?>(R.id.removePromo)
        applyPromoConstraintLayout = view?.findViewById<ConstraintLayout?>(R.id.apply_promo_contraintlayout)
        promotionalOfferLayout = view?.findViewById<LinearLayout?>(R.id.promotionalOffer)
        proceedButton = view?.findViewById<Button?>(R.id.proceedButton)
        scrollView = view?.findViewById<ScrollView?>(R.id.scrollView)
        applyCashVoucherRadioButton = view?.findViewById<ImageView?>(R.id.apply_cash_voucher_radion_button)
        applyCashVoucherConstraintLayout = view?.findViewById<ConstraintLayout?>(R.id.apply_cash_voucher_constraint_layout)
        errorMessageTextView = view?.findViewById<TextView?>(R.id.error_message_text_view)
        errorMessageConstraintLayout = view?.findViewById<ConstraintLayout?>(R.id.error_message_contraint_layout)

        // The back button emits a fixed navigation key; the host decides what to do with it.
        view?.findViewById<ImageView?>(R.id.backButton)
                ?.setOnClickListener {
                    navPubSub.onNext("com.belvavik.android_parent_zone")
                }

        view?.findViewById<ImageView?>(R.id.backButton)
                ?.setOnClickListener {
                    navPubSub.onNext("com.belvavik.android_parent_zone")
                }
        // This must run after the lookups above, because it dereferences the bound views.
        initialiseViewAndListener()
    }

    private fun initialiseViewAndListener() {
        // If the cached response is an empty string, the list is not built here:
        // packageResponseData and recyclerView stay null, and the proceed button gets no listener.
        if (!((activity as SubscriptionActivity).lattuPreferenceManager.packageResponse.equals(""))) {
            inflateListView()
        }

        applyPromoCodeButton!!.setOnClickListener {
            applyPromoCode()

        }

        // Both the radio image and its surrounding row start the same cash voucher path.
        applyCashVoucherRadioButton!!.setOnClickListener {
            applyCashVoucher()

        }

        applyCashVoucherConstraintLayout!!.setOnClickListener {
            applyCashVoucher()
        }

        removePromoImageView!!.setOnClickListener {
            removePromo()
        }

        // Tapping the prompt swaps it for the promo entry row.
        doYouHavePromo!!.setOnClickListener {
            doYouHavePromo!!.visibility = View.GONE
            applyPromoConstraintLayout!!.visibility = View.VISIBLE

        }
    }

    /**
     * Parses the cached JSON into PackageResponse and builds the list. The first package's
     * referralRewardApplied flag decides the banner for the whole screen, so the list must hold at
     * least one entry. When the flag is set, the offer and promo rows are hidden and a referral
     * message is shown. Because the comparison is `== true`, null counts as not applied.
     */
    private fun inflateListView() {
        val gson = Gson()
        val data = gson.fromJson((activity as SubscriptionActivity).lattuPreferenceManager.packageResponse, PackageResponse::class.java)
        packageResponseData = data.data.toMutableList()
        if (packageResponseData!![0].referralRewardApplied == true) {
            promotionalOfferLayout!!.visibility = View.INVISIBLE
            errorMessageConstraintLayout!!.visibility = View.VISIBLE
            errorMessageTextView!!.setText(resources.getString(R.string.congratulations_referral_applied))
            applyPromoConstraintLayout!!.visibility = View.GONE
            canApplyReferal = true
            isReferralApplied = true
        } else {
            promotionalOfferLayout!!.visibility = View.VISIBLE
            errorMessageConstraintLayout!!.visibility = View.INVISIBLE
        }
        recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        // The snapshot is taken before any promo can change prices, so it holds the prices as
        // received.
        makeOriginalCopy(packageResponseData!!)
        mAdapter = PackageListAdapter(activity, packageResponseData!!)
        recyclerView!!.adapter = mAdapter
        // Proceed gets the same list reference, so it sees any promo prices applied later.
        proceedButton!!.setOnClickListener {
            goToUserInfoScreen(packageResponseData!!)
        }
    }


    // Keeps untouched copies of the packages so removing a promo can restore their prices.
    fun makeOriginalCopy(packageResponseData: List<PackageModel>) {
        // Clearing first means repeated loads replace the snapshot instead of appending
        // duplicates.
        packageResponseDataOriginal.clear()
        for (i in 0 until packageResponseData.size) {
            packageResponseDataOriginal.add(packageResponseData[i].copy())
        }
    }

    private lateinit var mAdapter: PackageListAdapter
    /**
     * Index into packageResponseData of the ticked package, or -1 when none is ticked. The adapter
     * reads it to draw the tick.
     */
    var mCheckedPosition = -1
    /**
     * -1 means nothing is chosen, 0 is set by the cash voucher path, and any other value is the
     * chosen package's discountedPrice.
     */
    var amount: Int = -1
    /**
     * Builds a PaymentPlan from the entry at mCheckedPosition and emits it on planPubSub.
     * finalAmount is passed as a string, and a null coupon code is passed as "". If
     * mCheckedPosition no longer fits the list, for example after updatePackages delivers fewer
     * items, the IndexOutOfBoundsException ends the call without emitting anything.
     */
    private fun goToUserInfoScreen(packageResponse: List<PackageModel>) {
        try {

            // An amount of -1 means nothing is selected. The cash voucher path sets amount to 0
            // with mCheckedPosition at -1, so no package is selected then either.
            if (amount != -1 && mCheckedPosition != -1) {
                // Spaces become underscores for the event name. For example, "Monthly Plan" logs
                // "Payment_Screen_Monthly_Plan".
                var subscriptionPackage = packageResponse[mCheckedPosition].subscriptionPackage!!.replace(" ", "_")
                eventLogger!!.logEvent("Payment_Screen_" + subscriptionPackage)
                var couponCode: String = ""
                if (packageResponse[mCheckedPosition].couponCode != null) {
                    couponCode = packageResponse[mCheckedPosition].couponCode!!
                }
                // subscriptionPackageId and referralRewardApplied are force-unwrapped, so the
                // server data must supply them for the selected package.
                planPubSub?.onNext(PaymentPlan(packageResponse[mCheckedPosition].subscriptionPackage!!,
                        "${packageResponse[mCheckedPosition].finalAmount}",
                        packageResponse[mCheckedPosition].subscriptionPackageId!!,
                        packageResponse[mCheckedPosition].discount,
                        packageResponse[mCheckedPosition].percentageOff,
                        couponCode, packageResponse[mCheckedPosition].referralRewardApplied!!))
            } else {
                // This also covers the cash voucher state, where amount is 0 but mCheckedPosition
                // is -1.
                showAlertDialog(activity as SubscriptionActivity, "Please select a package")
            }
        } catch (e: IndexOutOfBoundsException) {

        }
    }

    /**
     * Holds the last entered promo text. applyPromoOnPackges takes its own couponCode parameter,
     * which shadows this field.
     */
    var couponCode = ""
    private fun applyPromoCode() {

        // Trimming is used only for the emptiness check; the untrimmed text is logged and sent.
        // The field stays disabled until promoFailed or removePromo enables it again, and the host
        // answers through one of those callbacks.
        couponCode = promoCodeText!!.text.toString()
        if (!couponCode.trim().toString().equals("")) {

            val map = HashMap<String, Any>()
            map.put("coupon_code", couponCode)
            eventLogger!!.logEvents("Payment_Screen_applycoupon", map)
            promoCodeText!!.isEnabled = false
            getPromoCodePackges.onNext(couponCode)
        } else {
            promoFailed("Enter a promo code")
        }
    }

    /**
     * Ticks the voucher image and clears any package selection (amount 0, position -1), then asks
     * the host to open the voucher flow. The package adapter is not rebuilt here.
     */
    private fun applyCashVoucher() {
        applyCashVoucherRadioButton!!.setImageDrawable(resources.getDrawable(R.drawable.ic_package_selected_tick))
        amount = 0
        mCheckedPosition = -1
        navToCashVoucherFragmentPubSub.onNext(Unit)
    }

    /**
     * For each snapshot entry, finds the live package with the same id and restores discount,
     * originalPrice, discountedPrice and finalAmount. couponCode is set to "" rather than null.
     * The matching is a nested loop, so the cost is snapshot size times list size.
     */
    private fun removePromo() {
        couponCode = ""
        for (i in 0 until packageResponseDataOriginal.size) {
            for (j in 0 until packageResponseData!!.size) {
                val packgeId = packageResponseData!![j].subscriptionPackageId

                if (packgeId == packageResponseDataOriginal[i].subscriptionPackageId) {
                    packageResponseData!![j].couponCode = ""
                    packageResponseData!![j].discount = packageResponseDataOriginal[i].discount
                    packageResponseData!![j].originalPrice = packageResponseDataOriginal[i].originalPrice
                    packageResponseData!![j].discountedPrice = packageResponseDataOriginal[i].discountedPrice
                    packageResponseData!![j].finalAmount = packageResponseDataOriginal[i].finalAmount
                }
            }
        }
        // Resets the promo row and shows the offer and voucher options again, undoing what
        // applyPromoOnPackges hid.
        promoCodeText!!.text = ""
        promoCodeText!!.isEnabled = true
        removePromoImageView!!.visibility = View.GONE
        applyPromoCodeButton!!.visibility = View.VISIBLE
        promotionalOfferLayout!!.visibility = View.VISIBLE
        errorMessageConstraintLayout!!.visibility = View.GONE
        applyCashVoucherConstraintLayout!!.visibility = View.VISIBLE
        applyCashVoucherRadioButton!!.visibility = View.VISIBLE

        // A fresh adapter forces every row to rebind with the restored prices. mCheckedPosition is
        // kept, so the tick stays where it was.
        mAdapter = PackageListAdapter(activity, packageResponseData!!)
        recyclerView!!.adapter = mAdapter
    }

    override fun onResume() {
        super.onResume()
        // The proceed button is re-enabled every time the fragment resumes.
        proceedButton!!.isEnabled = true
    }

    /**
     * Called by the host when a promo succeeds. It hides the apply button, shows a success
     * message, and hides the offer and voucher rows. Then, for each promo entry, it updates the
     * live package with the same non-null id. For example, amount 499 and discountedPrice 399 make
     * the row show 499 struck through and 399 as the final price. The package's own
     * discountedPrice field, which a tap copies into amount, is left as it was.
     */
    fun applyPromoOnPackges(message: String, promoData: List<ApplyPromoPackageData>, couponCode: String?) {
        applyPromoCodeButton!!.visibility = View.GONE
        removePromoImageView!!.visibility = View.VISIBLE
        errorMessageConstraintLayout!!.visibility = View.VISIBLE
        errorMessageTextView!!.setTextColor(resources.getColor(R.color.cerulean_blue))
        errorMessageTextView!!.setText(String.format(activity!!.getString(R.string.congratulations_promo_applied), message))
        promotionalOfferLayout!!.visibility = View.INVISIBLE
        applyCashVoucherConstraintLayout!!.visibility = View.GONE
        applyCashVoucherRadioButton!!.visibility = View.GONE

        for (i in 0 until promoData.size) {
            for (j in 0 until packageResponseData!!.size) {
                var packgeId = packageResponseData!![j].subscriptionPackageId
                var promopackgeId = promoData[i].subscriptionPackageId
                if (packgeId != null && packgeId == promopackgeId) {
                    packageResponseData!![j].couponCode = couponCode
                    packageResponseData!![j].discount = promoData[i].discount
                    packageResponseData!![j].originalPrice = promoData[i].amount
                    packageResponseData!![j].finalAmount = promoData[i].discountedPrice
                }
            }
        }
        mAdapter = PackageListAdapter(activity, packageResponseData!!)
        recyclerView!!.adapter = mAdapter

    }

    /**
     * Called on an empty code or a host-reported failure. It re-enables the input and shows the
     * message in red.
     */
    fun promoFailed(errorMessage: String) {
        promoCodeText!!.isEnabled = true
        promotionalOfferLayout!!.visibility = View.INVISIBLE
        errorMessageConstraintLayout!!.visibility = View.VISIBLE
        errorMessageTextView!!.setText(errorMessage);
        errorMessageTextView!!.setTextColor(resources.getColor(R.color.red))
        // The scroll is posted so it runs after the newly visible message has been laid out;
        // otherwise the scroll would not reach the message.
        scrollView!!.post(Runnable { scrollView!!.fullScroll(ScrollView.FOCUS_DOWN) })
    }

    /**
     * Replaces the working list and the snapshot with fresh data. It assumes recyclerView was
     * already found by inflateListView. mCheckedPosition and amount are not reset.
     */
    fun updatePackages(packageResponse: PackageResponse) {
        packageResponseData = packageResponse.data.toMutableList()
        makeOriginalCopy(packageResponseData!!)
        mAdapter = PackageListAdapter(activity, packageResponseData!!)
        recyclerView!!.adapter = mAdapter
    }

    /**
     * This is an inner class so that row clicks can read and write the fragment's selection state
     * and swap the fragment's adapter.
     */
    inner class PackageListAdapter(val context: Context,
                                   val items: List<PackageModel>) :
            RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_item_row_subscription, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // The percentage badge is shown only for a non-null, non-zero percentageOff.
            if (items[position].percentageOff != null && items[position].percentageOff != 0) {
                holder.packageDiscountBackground?.visibility = View.VISIBLE
                holder.packageDiscountTextView?.visibility = View.VISIBLE
                holder.packageDiscountTextView?.text = String.format(context.getString(R.string.package_discount), items[position].percentageOff.toString())
            } else {
                holder.packageDiscountBackground?.visibility = View.INVISIBLE
                holder.packageDiscountTextView?.visibility = View.INVISIBLE
            }

            // A non-zero originalPrice shows the struck-through price and also forces the badge
            // visible, even if the block above hid it.
            if (items[position].originalPrice != null && items[position].originalPrice != 0) {
                holder.packageDiscountBackground?.visibility = View.VISIBLE
                holder.packageDiscountTextView?.visibility = View.VISIBLE
                holder.originalPriceTextView?.visibility = View.VISIBLE
                holder.originalPriceTextView?.text = String.format(context.getString(R.string.discounted_price), items[position].originalPrice.toString())
                // setPaintFlags replaces every paint flag on the view with strike-through alone.
                holder.originalPriceTextView?.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.originalPriceTextView?.visibility = View.GONE
            }

            holder.discountedPriceTextView?.text = String.format(context.getString(R.string.discounted_price), items[position].finalAmount.toString())
            // Package names are matched case-insensitively against three names. Any other name
            // leaves the period text unchanged.
            when (items[position].subscriptionPackage!!.toUpperCase()) {
                "monthly".toUpperCase() -> {
                    holder.forPeriodTextView
                            ?.text = (resources.getString(R.string.one_month_offer))
                }
                "quarterly".toUpperCase() -> {
                    holder.forPeriodTextView
                            ?.text = (resources.getString(R.string.three_month_offer))
                }
                "yearly".toUpperCase() -> {
                    holder.forPeriodTextView
                            ?.text = (resources.getString(R.string.twelve_month_offer))
                }
            }

            // Only the row at mCheckedPosition shows the tick; every other row has its drawable
            // cleared.
            if (position == mCheckedPosition) {
                holder.packageSelectedRadio.setImageDrawable(resources.getDrawable(R.drawable.ic_package_selected_tick))
            } else {
                holder.packageSelectedRadio.setImageDrawable(null)
            }

            // Tapping the ticked row clears the selection, and only this holder's image is reset.
            // Tapping another row stores its discountedPrice, which must be non-null, and clears
            // the voucher tick. It then rebuilds the adapter so the old row loses its tick.
            // `position` is the value captured when the row was bound.
            holder.packageSelectedRadio.setOnClickListener {
                if (position == mCheckedPosition) {
                    holder.packageSelectedRadio.setImageDrawable(null)
                    mCheckedPosition = -1
                    amount = -1
                } else {
                    amount = items[position].discountedPrice!!
                    applyCashVoucherRadioButton!!.setImageDrawable(null)
                    mCheckedPosition = position
                    mAdapter = PackageListAdapter(activity, packageResponseData!!)
                    recyclerView!!.adapter = (mAdapter)
                }
            }

            // The whole row behaves exactly like the radio image.
            holder.parentLayout.setOnClickListener {
                if (position == mCheckedPosition) {
                    holder.packageSelectedRadio.setImageDrawable(null)
                    mCheckedPosition = -1
                    amount = -1
                } else {
                    amount = items[position].discountedPrice!!
                    applyCashVoucherRadioButton!!.setImageDrawable(null)
                    mCheckedPosition = position
                    mAdapter = PackageListAdapter(activity, packageResponseData!!)
                    recyclerView!!.adapter = (mAdapter)
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * A nested, not inner, class that caches row views. packageSelectedRadio and parentLayout have
     * non-null types, so the row layout must contain both ids.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var discountedPriceTextView: TextView? = view.findViewById(R.id.discountedPrice)
        val originalPriceTextView: TextView? = view.findViewById(R.id.orginalPrice)
        var packageDiscountTextView: TextView? = view.findViewById(R.id.package_discount)
        var packageDiscountBackground: ImageView? = view.findViewById(R.id.package_discount_background)
        var forPeriodTextView: TextView? = view.findViewById(R.id.forPeriod)
        var packageSelectedRadio: ImageView = view.findViewById(R.id.packageSelected)
        var parentLayout: LinearLayout = view.findViewById(R.id.parent_layout)
    }

}
