/*
 * Reports to the caller when a product has been consumed and when a purchase has ended with a
 * given result.
 */
package jp.pelleria.billingrepo

interface BillingCompleteListener {
    /** The item is null when the consumed product matches no BillingItem. */
    fun onConsumeComplete(iabItem: BillingItem?)

    fun onPurchaseComplete(result: PostPaymentResult)
}
