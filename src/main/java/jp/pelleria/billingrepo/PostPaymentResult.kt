/*
 * Enumerates how a purchase can end. reasonKey uses the dotted form that MessageManager.get looks
 * up, so "payment.error.unknown" would be read from the string resource payment_error_unknown.
 */
package jp.pelleria.billingrepo

/**
 * How a purchase ended; the reason key names the message shown for it.
 */
enum class PostPaymentResult(val reasonKey: String) {
    Success("payment.success"),
    SuccessOOAP("payment.success.ooap"),
    UserCanceled("payment.cancel"),
    InProgress("payment.error.inprogress"),
    UnknownError("payment.error.unknown"),
    Failed("payment.failed"),
    InvalidPayment("payment.error.invalid");

    /** Only a payment the server accepted is consumed. */
    fun isConsumableType(): Boolean {
        return this == Success || this == SuccessOOAP
    }
}
