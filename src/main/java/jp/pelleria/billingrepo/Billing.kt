/*
 * Links a BillingRepository to purchase records kept in SharedPreferences and to a server post for
 * each completed purchase. A bonus id and cookie string are first stored under keys built from the
 * product id when a flow launches. When purchases come back they are copied to keys built from the
 * order id. processPurchase then posts them through PostPaymentAPI. Repository callbacks move each
 * purchase through these steps: onPurchasesStart reserves, onPurchaseSuccess saves for sending,
 * and onPurchaseFinished posts or reports. afterPurchaseFinished then consumes and clears the
 * order keys for consumable results.
 */
package jp.pelleria.billingrepo

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

import jp.pelleria.support.BasicAuthInterceptor
import jp.pelleria.support.Environment
import jp.pelleria.support.UrlManager

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Receives repository callbacks and turns them into BillingCompleteListener results;
 * setCompleteListener must be called before any result is reported.
 */
class Billing(application: Application, private val mSp: SharedPreferences) : BillingRepositoryListener {
    private val mBillingRepo = BillingRepository(application)
    /**
     * Zero means no flow has been launched yet, which turns off the one-second guard.
     */
    private var lastLaunchTimeMillis: Long = 0
    /**
     * Reading this before setCompleteListener throws UninitializedPropertyAccessException, so
     * every reporting path depends on it being set.
     */
    private lateinit var mBillingCompleteListener: BillingCompleteListener

    init {
        mBillingRepo.setListener(this)
    }

    fun setCompleteListener(listener: BillingCompleteListener) {
        mBillingCompleteListener = listener
    }

    fun launchBillingFlowByChargeNo(activity: Activity, chargeNo: String, bonusId: Int) {
        // Ignore launches within one second of the previous one
        if (lastLaunchTimeMillis > 0
            && System.currentTimeMillis() < lastLaunchTimeMillis + 1000) {
            return
        }
        lastLaunchTimeMillis = System.currentTimeMillis()
        // A chargeNo of "2" selects the second price in the catalogue, whose product id is the
        // payment prefix followed by "2".
        val productId = BillingItem.number(chargeNo).toString()
        // Runs before the launch so the selected bonus and cookie are already stored when the
        // purchase comes back.
        selectPurchaseInfo(bonusId, productId)
        mBillingRepo.launchBillingFlow(activity, productId)
    }

    fun remainingPurchasesAsync() {
        mBillingRepo.queryPurchasesAsync()
    }

    fun startConnections() {
        mBillingRepo.startDataSourceConnections()
    }

    override fun onPurchasesStart(billingResult: BillingResult?, purchasesResult: MutableList<Purchase>?) {
        when (billingResult?.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (!purchasesResult.isNullOrEmpty()) {
                    // toSet drops equal Purchase entries, so each one is reserved once per
                    // callback.
                    purchasesResult.toSet().forEach {
                        reservePurchaseInfo(it)
                    }
                }
            }
            else -> {
                Log.d("Billing", "onPurchasesStart $billingResult")
            }
        }
    }

    /**
     * Selected keys are scoped to a product, and reserved and cookie keys to an order; the bonus
     * sent with an order is stored under the bare order id.
     */
    private fun getSelectedBonusIdKey(productId: String): String = "selectedBonusId_$productId"
    private fun getReservedBonusIdKey(orderId: String): String = "reservedBonusId_$orderId"
    private fun getSelectedCookieStringKey(productId: String): String = "selectedCookieString_$productId"
    private fun getReservedCookieStringKey(orderId: String): String = "reservedCookieString_$orderId"
    private fun getCookieStringKey(orderId: String): String = "cookieString_$orderId"

    @SuppressLint("ApplySharedPref")
    private fun selectPurchaseInfo(bonusId: Int, productId: String) {
        val cookieString = mSp.getString("cookieString", null)
        val selectedBonusIdKey = getSelectedBonusIdKey(productId)
        val selectedCookieStringKey = getSelectedCookieStringKey(productId)
        mSp.edit().apply {
            // A bonusId of zero or less also removes the global "bonusId", so later lookups for
            // this product fall back to 0.
            if (bonusId > 0) {
                putInt(selectedBonusIdKey, bonusId)
            } else {
                remove("bonusId")
                remove(selectedBonusIdKey)
            }
            putString(selectedCookieStringKey, cookieString)
            // commit writes synchronously, so the values are stored before the billing flow
            // starts.
            commit()
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun reservePurchaseInfo(purchase: Purchase) {
        val orderId = purchase.orderId ?: return
        val reservedBonusIdKey = getReservedBonusIdKey(orderId)
        // -1 marks an order not yet reserved; the first reservation is kept and later selections
        // cannot overwrite it.
        if (mSp.getInt(reservedBonusIdKey, -1) != -1) {
            return
        }
        val defaultBonusId = mSp.getInt("bonusId", 0)
        // Fallback order: the product's selected bonus, then the global "bonusId", then 0.
        val bonusId = mSp.getInt(getSelectedBonusIdKey(purchase.products.first()), defaultBonusId)

        val cookieString = mSp.getString(getSelectedCookieStringKey(purchase.products.first()), null)
        mSp.edit().apply {
            putInt(reservedBonusIdKey, bonusId)
            putString(getReservedCookieStringKey(orderId), cookieString)
            commit()
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun savePurchaseInfoForSending(purchase: Purchase) {
        val orderId = purchase.orderId ?: return
        val defaultBonusId = mSp.getInt("bonusId", 0)
        val defaultSelectedBonusId = mSp.getInt(getSelectedBonusIdKey(purchase.products.first()), defaultBonusId)
        // Each value falls back one level. With no reserved entry, a selected value of 5 is used;
        // with neither, the global "bonusId" or 0 is used.
        val reservedBonusId = mSp.getInt(getReservedBonusIdKey(orderId), defaultSelectedBonusId)
        val selectedCookieString = mSp.getString(getSelectedCookieStringKey(purchase.products.first()), null)
        val cookieString = mSp.getString(getReservedCookieStringKey(orderId), selectedCookieString)
        mSp.edit().apply {
            // Stored under the order id itself; processPurchase reads it back by that key.
            putInt(orderId, reservedBonusId)
            putString(getCookieStringKey(orderId), cookieString)
            commit()
        }

    }

    override fun onPurchaseSuccess(purchase: Purchase?) {
        if (purchase == null) {
            return
        }
        savePurchaseInfoForSending(purchase)
    }

    override fun onPurchaseFinished(purchase: Purchase?, billingResponseCode: Int) {
        when {
            // A missing purchase or a non-OK code skips the server post and is reported straight
            // to the listener.
            purchase != null && billingResponseCode == BillingClient.BillingResponseCode.OK ->
                processPurchase(purchase)
            else ->
                mBillingCompleteListener.onPurchaseComplete(responseCodeToPaymentResult(billingResponseCode))
        }
    }

    private fun responseCodeToPaymentResult(billingResponseCode: Int): PostPaymentResult {
        return when (billingResponseCode) {
            BillingClient.BillingResponseCode.OK -> PostPaymentResult.Success
            BillingClient.BillingResponseCode.USER_CANCELED -> PostPaymentResult.UserCanceled
            // Already-owned items are reported as InProgress, not as an error.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> PostPaymentResult.InProgress
            else -> PostPaymentResult.UnknownError
        }
    }

    private fun processPurchase(purchase: Purchase) {
        val orderId = purchase.orderId ?: return
        // Uses the order's saved cookie first, otherwise "appToken=" plus the stored token; with
        // neither, the method returns and no result is reported.
        val cookieString = mSp.getString(getCookieStringKey(orderId), null) ?: mSp.getString("appToken", null)?.let {
            "appToken=$it"
        } ?: return
        val defaultBonusId = mSp.getInt(getSelectedBonusIdKey(purchase.products.first()), 0)
        val bonusId = mSp.getInt(orderId, defaultBonusId)
        Log.d("BILLING", "$orderId => $bonusId")
        // A new Retrofit instance is built for each post; an OkHttp client with basic auth is
        // added only when the environment requires it.
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .baseUrl(UrlManager.baseUrlString)
            .apply {
                if (Environment.mustBasicAuth()) {
                    client(OkHttpClient.Builder()
                        .addInterceptor(BasicAuthInterceptor())
                        .build())
                }
            }
            .build()
            .create(PostPaymentAPI::class.java).save(cookieString, purchase.originalJson, purchase.signature, bonusId)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.d("BillingRepository", "決済結果のサーバーへの送信終了")
                afterPurchaseFinished(
                    purchase = purchase,
                    resultType = when {
                        // A successful response gives SuccessOOAP or Success depending on
                        // isOutOfAppPurchase, otherwise Failed; any stream error is reported as
                        // InvalidPayment.
                        it.isSuccess() ->
                            if (it.isOutOfAppPurchase) PostPaymentResult.SuccessOOAP
                            else PostPaymentResult.Success
                        else -> PostPaymentResult.Failed
                    })
            }, {
                afterPurchaseFinished(purchase,
                    resultType = PostPaymentResult.InvalidPayment)
            })
    }

    @SuppressLint("ApplySharedPref")
    private fun afterPurchaseFinished(purchase: Purchase, resultType: PostPaymentResult) {
        val orderId = purchase.orderId ?: return
        // The purchase is consumed and its order keys removed only for consumable result types;
        // for other types the keys are left in place.
        if (resultType.isConsumableType()) {
            mBillingRepo.consumePurchaseAsync(purchase)
            mSp.edit().apply {
                remove(getReservedCookieStringKey(orderId))
                remove(getReservedBonusIdKey(orderId))
                remove(getCookieStringKey(orderId))
                remove(orderId)
                commit()
            }
        }
        // The listener is called for every result type, whether or not the purchase was consumed.
        mBillingCompleteListener.onPurchaseComplete(resultType)
    }

    override fun onConsumeFinished(purchase: Purchase, billingResult: BillingResult, purchaseToken: String) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val productId = purchase.products.first()
            // Maps the consumed product id back to its catalogue item, which is null if no item
            // matches.
            mBillingCompleteListener.onConsumeComplete(BillingItem.id(productId))
        } else {
            Log.d("Billing", "consume finished. ${billingResult.responseCode}:${billingResult.debugMessage}")
        }
    }
}
