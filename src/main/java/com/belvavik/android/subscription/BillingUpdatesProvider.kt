package com.belvavik.android.subscription

import com.android.billingclient.api.Purchase

//callbacks for purchase updates, finished purchase queries and finished consumes
interface BillingUpdatesProvider {
    /**
     * responseCode comes first in the consume callback but last in the purchase-update one, so
     * watch argument order. Purchase lists may be null.
     */
    fun onPurchaseUpdated(purchases: List<Purchase>?, responseCode: Int)
    fun onConsumeFinished(responseCode: Int, token: String?)
    fun onQueryPurchasesFinished(purchases: List<Purchase>?)
}
