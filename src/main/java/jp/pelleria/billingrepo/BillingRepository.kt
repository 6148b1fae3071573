/*
 * Wraps the Play Billing client for one-time in-app products and reports results to a registered
 * listener. startDataSourceConnections builds and connects the client. When setup succeeds,
 * product details are cached in a map and owned purchases are queried, and those purchases go to a
 * background coroutine. launchBillingFlow reads the cached details, and purchase results come back
 * through onPurchasesUpdated and are passed on to the listener. The client and listener are both
 * lateinit, so startDataSourceConnections and setListener must run before any query, purchase or
 * callback uses them.
 */
package jp.pelleria.billingrepo

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The repository is its own purchase-update listener and connection-state listener, passing itself
 * to both the client builder and startConnection.
 */
class BillingRepository(private val application: Application) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Any callback that reaches this before setListener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mRepositoryListener: BillingRepositoryListener

    // Billing client, connection, cached data
    private lateinit var mBillingClient: BillingClient

    fun setListener(listener: BillingRepositoryListener) {
        mRepositoryListener = listener
    }

    /**
     * Cache from product id to ProductDetails. Only OK results from initProductDetailMap fill it,
     * and entries are overwritten by id but never removed.
     */
    private var mProductDetailMap: MutableMap<String, ProductDetails> = mutableMapOf()

    /**
     * Each call builds a new client that replaces the previous one in mBillingClient.
     */
    fun startDataSourceConnections() {
        Log.d(LOG_TAG, "startDataSourceConnections")
        instantiatePlayBillingService()
        connectToPlayBillingService()
    }

    private fun instantiatePlayBillingService() {
        // Pending purchases are enabled for one-time products only.
        mBillingClient =
            BillingClient.newBuilder(application.applicationContext)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build()
                )
                .setListener(this).build()
    }

    private fun connectToPlayBillingService() {
        Log.d(LOG_TAG, "connectToPlayBillingService")
        // Keeps the reconnect paths from starting another connection while the client is already
        // ready.
        if (!mBillingClient.isReady) {
            mBillingClient.startConnection(this)
        }
    }

    /**
     * BillingProcessor
     */

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.d(LOG_TAG, "onBillingSetupFinished successfully")
                // Both requests are asynchronous, so product details and owned purchases can
                // arrive in either order.
                initProductDetailMap(BillingItem.idList)
                queryPurchasesAsync()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.d(LOG_TAG, "onBillingSetupFinished ${formatMessageByBillingResult(billingResult)}")
            }
            else -> {
                Log.d(LOG_TAG, "onBillingSetupFinished ${formatMessageByBillingResult(billingResult)}")
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d(LOG_TAG, "onBillingServiceDisconnected")

        // without a looper on this thread, run the retry on a dedicated handler thread
        val looper = Looper.myLooper() ?: HandlerThread("onBillingServiceDisconnected").let {
            it.start()
            it.looper
        }
        // Retries once after RECONNECT_INTERVAL_MS. If that attempt also drops, this callback runs
        // again and schedules another retry.
        Handler(looper).postDelayed(
            { connectToPlayBillingService() },
            RECONNECT_INTERVAL_MS
        )
    }

    fun queryPurchasesAsync() {
        val queryPurchaseParams: QueryPurchasesParams =
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        Log.d(LOG_TAG, "queryPurchasesAsync called")
        // The BillingResult is ignored, so the purchase list is processed whatever the response
        // code.
        mBillingClient.queryPurchasesAsync(
            queryPurchaseParams,
        ) { _: BillingResult, purchasesList: List<Purchase> ->
            Log.d(LOG_TAG, "queryPurchasesAsync INAPP results: ${purchasesList.size}")
            processPurchases(purchasesList)
        }
    }

    /**
     * Each call creates a fresh scope with its own Job on the IO dispatcher, so processing leaves
     * the callback thread. The launched Job is returned.
     */
    private fun processPurchases(purchasesResult: List<Purchase>) =
        CoroutineScope(Job() + Dispatchers.IO).launch {
            processPurchasesInBackground(purchasesResult, this@BillingRepository)
        }

    /**
     * Consumes by purchase token. The outcome and token go to onConsumeFinished on whichever
     * thread the client uses for the callback.
     */
    fun consumePurchaseAsync(consumable: Purchase) {
        Log.d(LOG_TAG, "handleConsumablePurchasesAsync foreach it is $consumable")
        val params: ConsumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(consumable.purchaseToken).build()
        mBillingClient.consumeAsync(
            params
        ) { billingResult, purchaseToken ->
            mRepositoryListener.onConsumeFinished(consumable, billingResult, purchaseToken)
        }
    }

    /**
     * Reports each purchase as finished with OK. An empty list sends no callbacks.
     */
    internal fun afterPurchasesAsync(purchases: List<Purchase>) {
        purchases.forEach {
            mRepositoryListener.onPurchaseFinished(it, BillingClient.BillingResponseCode.OK)
        }
    }

    internal fun isSignatureValid(purchase: Purchase): Boolean {
        return true
    }

    private fun initProductDetailMap(productIdList: List<String>) {
        val productList = productIdList.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        val query = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        Log.d(
            LOG_TAG,
            "initProductDetailMap for ${productIdList}"
        )

        // SERVICE_DISCONNECTED starts a reconnect but does not repeat the query, so the map stays
        // unchanged until another call fills it.
        mBillingClient.queryProductDetailsAsync(query) { billingResult, productDetailsList ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    productDetailsList.forEach { productDetails ->
                        mProductDetailMap[productDetails.productId] = productDetails
                    }
                }

                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()
                else -> {
                    Log.e(LOG_TAG, "initProductDetailMap ${formatMessageByBillingResult(billingResult)}")
                }
            }
        }
    }


    /**
     * LaunchBilling
     */
    fun launchBillingFlow(activity: Activity, productId: String): Int? {
        // On a cache miss, details are requested for this id alone and ITEM_UNAVAILABLE is
        // returned at once. For example, a first call for an id outside BillingItem.idList fails,
        // and a later call succeeds if that query returned OK.
        val productDetails = mProductDetailMap[productId] ?: run {
            initProductDetailMap(listOf(productId))
            // product details not loaded yet
            return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
        }

        val billingParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                )
            ).build()
        // This is only the result of launching the flow. The purchase outcome arrives later
        // through onPurchasesUpdated.
        return mBillingClient.launchBillingFlow(activity, billingParams).responseCode

    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Called first for every result, including errors and a null purchase list.
        mRepositoryListener.onPurchasesStart(billingResult, purchases)
        val responseCode = billingResult.responseCode
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // With OK but a null list, no success callbacks fire and an empty list is
                // processed.
                purchases?.forEach {
                    mRepositoryListener.onPurchaseSuccess(it)
                }
                processPurchases(purchases ?: mutableListOf())
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // item already owned? restore purchase
                Log.d(
                    LOG_TAG,
                    "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}"
                )
                // Re-querying owned purchases sends them through processPurchases again. The
                // listener meanwhile gets a null purchase with this code.
                queryPurchasesAsync()
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
            }

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                Log.i(
                    LOG_TAG,
                    "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}"
                )
                // The listener is told about the failure before the reconnect is attempted.
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
                connectToPlayBillingService()
            }

            else -> {
                Log.i(
                    LOG_TAG,
                    "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}"
                )
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
            }
        }
    }

    /**
     * For example, a result with code 5 and debug message "bad" becomes "code: 5, message:bad".
     */
    private fun formatMessageByBillingResult(result: BillingResult) = String.format(
        "code: %s, message:%s", result.responseCode, result.debugMessage
    )

    companion object {
        const val LOG_TAG = "BillingRepository"

        // how long before the data source tries to reconnect to Google play
        private const val RECONNECT_INTERVAL_MS = 1000L
    }
}
