/*
 * Shows a user's referral earnings as two totals and a two-column grid of reward cards, with
 * locked cards padding the grid. onAttach takes a back-button publisher from a host implementing
 * ReferAndEarnProvider. onViewCreated finds the views and makes the back button emit into that
 * publisher. onActivityCreated then unwraps a parcelled SubscriptionsListData, fills the totals
 * and attaches EarningsListAdapter. That order matters, since the totals and adapter are written
 * into views found in the earlier callback.
 */
package com.belvavik.android.subscription

import android.app.AlertDialog
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belvavik.android.R
import com.belvavik.android.common.SubscriptionList
import com.belvavik.android.common.SubscriptionsListData

import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.Unit

import org.parceler.Parcels

class EarningsFragment : Fragment() {

    private var recyclerView: RecyclerView?= null
    private var mAdapter: EarningsListAdapter?= null
    private var daysEarned: TextView ?= null
    private var amountEarned: TextView ? = null
    /**
     * Set in onAttach and left null when the host is not a ReferAndEarnProvider, yet the
     * back-button click dereferences it with !!.
     */
    private var backButtonPublisher: PublishSubject<Unit> ? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is ReferAndEarnProvider){
            backButtonPublisher = context.backButtonPublisher()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_earnings, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view?.findViewById(R.id.recyclerView)

        daysEarned = view?.findViewById<TextView>(R.id.daysEarned)
        amountEarned = view?.findViewById<TextView>(R.id.amountEarned)

        recyclerView!!.layoutManager = GridLayoutManager(activity,2)

        val backButtonView = view?.findViewById<ImageView>(R.id.backButton)
        backButtonView!!.setOnClickListener {
            backButtonPublisher!!.onNext(Unit)
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if(arguments != null){
            // Parcels.unwrap turns the wrapper stored under this key back into a
            // SubscriptionsListData. Without arguments, the public subscriptionsListData must
            // already be set, because the next lines dereference it with !!.
            subscriptionsListData = Parcels.unwrap(arguments.getParcelable("com.belvavik.android_subscriptions_list"))
        }

        amountEarned!!.text = subscriptionsListData!!.earnedCashback.toString()
        daysEarned!!.text = subscriptionsListData!!.earnedDays.toString()

        // The adapter receives the item list itself, and its size decides how many slots are
        // filled and how many stay locked.
        mAdapter = EarningsListAdapter(activity,subscriptionsListData?.items!!)
        recyclerView!!.adapter = mAdapter
    }

    inner class EarningsListAdapter(val context: Context,
                              val items: List<SubscriptionList>): RecyclerView.Adapter<ViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater
                    .from(context)
                    .inflate(R.layout.layout_item_row_earnings,parent,false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // Positions past the end of items are locked slots: the locked card is shown and
            // its binding is skipped.
            if (position < items.size){
                // Visibility is set in both branches because holders are recycled: a holder last
                // used for a locked slot would otherwise keep its locked card over a real reward.
                holder.referAndClosedBackground.visibility = View.GONE
                // The reward type picks the icon and message: SUBSCRIPTION formats the days and
                // CASHBACK formats the amount into its string resource. Any other type leaves both
                // as last bound.
                if (items[position].referralRewardType.equals("SUBSCRIPTION")){
                    holder.rewardIcon.setImageDrawable(resources
                            .getDrawable(R.drawable.ic_calnder_icon))
                    holder.rewardMessage.text = String.format(context
                            .getString(R.string.you_won_subscription)
                            ,items[position].days)
                }else if (items[position].referralRewardType.equals("CASHBACK")){
                    holder.rewardIcon.setImageDrawable(resources
                            .getDrawable(R.drawable.ic_rupee_white_icon))
                    holder.rewardMessage.text = String.format(context
                            .getString(R.string.you_won_cashback)
                            ,items[position].amount)
                }
                val date: Date
                val createdTime = items[position].rewardDate!!
                // Keeps only the date part before the first 'T' of the timestamp, parses it as
                // yyyy-MM-dd and reformats it as day, full month name and year.
                val indexOfT = createdTime.indexOf("T")
                val startTime = createdTime.substring(0,indexOfT)

                val sdfIn = SimpleDateFormat("yyyy-MM-dd")
                date = sdfIn.parse(startTime)
                val sdfOut = SimpleDateFormat("dd MMMM yyyy")
                val started = sdfOut.format(Date(date.time))
                holder.dateMessage.text = started
            } else {
                holder.referAndClosedBackground.visibility = View.VISIBLE
            }

            // This listener is attached on every bind, but the card is GONE for filled slots, so
            // the dialog only opens from a locked slot.
            holder.referAndClosedBackground.setOnClickListener(View.OnClickListener {
                val alertDialog =  AlertDialog.Builder(context)
                alertDialog.setMessage(resources
                        .getString(R.string.refer_more_friends_to_unlock_more))
                        .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                        }).show()
            })


        }

        // Always shows at least six cards; the slots without an item stay locked.
        override fun getItemCount(): Int {
            // With 3 items this returns 6, leaving positions 3 to 5 locked; with 8 items it
            // returns 8 and none are locked.
            if(items.size > 6){
                return items.size
            }
            return 6
        }

    }

    /**
     * Looks up the four row views once per inflated row, so binding only sets their contents.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        var rewardMessage: TextView = view.findViewById(R.id.rewardMessage)
        var rewardIcon: ImageView = view.findViewById(R.id.rewardIcon)
        var dateMessage: TextView = view.findViewById(R.id.dateMessage)
        var referAndClosedBackground: CardView = view.findViewById(R.id.refer_and_earn_closed)
    }


    /**
     * Filled from the fragment arguments in onActivityCreated, or assigned by the caller
     * beforehand.
     */
    var subscriptionsListData: SubscriptionsListData? = null

}
