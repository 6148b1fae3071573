/*
 * Retrofit turns save into a form POST to constant.PAYMENT_PAGE. The caller's cookie string goes
 * in the Cookie header, and the receipt, its signature and a bonus id go in the body. The
 * Observable emits the answer as a PostPaymentResponse.
 */
package jp.pelleria.billingrepo

import jp.pelleria.support.constant
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import rx.Observable

/**
 * Sends a purchase's receipt to the game's server.
 */
interface PostPaymentAPI {
    /**
     * FormUrlEncoded makes each Field a form parameter, so bonusId is sent as its decimal text.
     */
    @FormUrlEncoded
    @POST(constant.PAYMENT_PAGE)
    fun save(
        @Header("Cookie") cookie: String,
        @Field("purchaseData") purchaseData: String,
        @Field("signature") signature: String,
        @Field("bonusId") bonusId: Int
    ): Observable<PostPaymentResponse>
}

/**
 * The server's answer: code 0 on success; isOutOfAppPurchase for a purchase made outside the app.
 */
class PostPaymentResponse {
    /**
     * A response that never sets code keeps -1, which isSuccess treats as a failure.
     */
    var code: Int = -1
    var isOutOfAppPurchase: Boolean = false

    fun isSuccess(): Boolean = code == 0
}
