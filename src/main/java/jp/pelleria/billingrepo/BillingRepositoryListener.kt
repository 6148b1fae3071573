/*
 * Callbacks for the stages of a Play Billing purchase, from the list of purchases arriving to the
 * consume finishing. Each stage passes the BillingResult, Purchase or response code it concerns.
 */
package jp.pelleria.billingrepo

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

interface BillingRepositoryListener {
    fun onPurchasesStart(billingResult: BillingResult?, purchasesResult: MutableList<Purchase>?)

    fun onPurchaseSuccess(purchase: Purchase?)

    fun onPurchaseFinished(purchase: Purchase?, billingResponseCode: Int)

    fun onConsumeFinished(purchase: Purchase, billingResult: BillingResult, purchaseToken: String)
}
