/*
 * Builds a fixed catalogue of billing items from constant.PAYMENT_PRICE_LIST. The items are
 * numbered from 1, and each id is PAYMENT_PREFIX followed by its number. Items can be looked up by
 * number or by the full product id that toString returns.
 */
package jp.pelleria.billingrepo

import jp.pelleria.support.constant

class BillingItem(id: String?, val price: Int) {
    private val id: String

    init {
        // A null id becomes "Invalid" and does not get the prefix.
        this.id = if (id == null) {
            "Invalid"
        } else {
            constant.PAYMENT_PREFIX + id
        }
    }

    override fun toString(): String {
        return id
    }

    companion object {

        private val billingItemMap: Map<String, BillingItem>

        init {
            // The index is incremented before each use, so the first price gets key "1" and id
            // prefix plus "1".
            var index = 0
            billingItemMap = constant.PAYMENT_PRICE_LIST.map {
                (++index).toString() to BillingItem(index.toString(), it)
            }.toMap()
        }

        val idList: List<String> = billingItemMap.values.map {
            it.id
        }


        fun number(number: String): BillingItem? {
            return billingItemMap[number]
        }

        fun id(productId: String): BillingItem? {
            // Scans the items in order and compares each full id; returns null when nothing
            // matches.
            return billingItemMap.values.find {
                it.toString() == productId
            }
        }
    }
}
