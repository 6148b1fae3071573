/*
 * Keeps only the purchases in the PURCHASED state whose signature the repository accepts, and
 * hands that list to afterPurchasesAsync.
 */
package jp.pelleria.billingrepo

import com.android.billingclient.api.Purchase

/**
 * Finishes the purchases that are paid and carry a valid signature; pending ones wait.
 */
internal fun processPurchasesInBackground(purchases: List<Purchase>, repository: BillingRepository) {
    val valid = purchases.filter {
        it.purchaseState == Purchase.PurchaseState.PURCHASED && repository.isSignatureValid(it)
    }
    // The filtered list is passed on even when nothing passed both checks.
    repository.afterPurchasesAsync(valid)
}
