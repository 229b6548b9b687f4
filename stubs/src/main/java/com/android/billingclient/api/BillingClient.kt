// Stand-in for Google Play Billing (com.android.billingclient), in the shape this app calls.
// No billing service here: a small store of listed products, and every purchase stays unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/** The stand-in store's listing, in the JSON form Play gives SkuDetails. */
private val STORE = listOf(
        """{"productId":"coins_100","type":"inapp","title":"100 Coins","description":"A bag of 100 coins","price":"$0.99","price_amount_micros":990000,"price_currency_code":"USD"}""",
        """{"productId":"coins_500","type":"inapp","title":"500 Coins","description":"A chest of 500 coins","price":"$3.99","price_amount_micros":3990000,"price_currency_code":"USD"}""",
        """{"productId":"vip_month","type":"subs","title":"VIP Month","description":"A month of VIP","price":"$4.99","price_amount_micros":4990000,"price_currency_code":"USD"}""")

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    // Every listener is heard on the main thread, after the call that started it has returned.
    private val main = Handler(Looper.getMainLooper())

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * In this stub, build succeeds with no listener set, and the client then drops purchase
         * updates. Play Billing's build throws when no listener is set.
         */
        fun build() = BillingClient(listener)
    }

    fun startConnection(listener: BillingClientStateListener) {
        // In this stub, setup always reports OK without binding a service, and
        // onBillingServiceDisconnected is never called. Play Billing calls it when the connection
        // drops.
        main.post { listener.onBillingSetupFinished(BillingResponse.OK) }
    }

    /** Ends the connection: no listener is heard after it. */
    fun endConnection() {
        main.removeCallbacksAndMessages(null)
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // In this stub, details come only from the fixed STORE list, not from a store query.
        val found = STORE.map { SkuDetails(it) }
                .filter { it.type == params.skuType && it.sku in params.skusList }.toMutableList()
        main.post { listener.onSkuDetailsResponse(BillingResponse.OK, found) }
    }

    /** Opens no payment: the purchase stays unpaid, as if the user cancelled. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        main.post { listener?.onPurchasesUpdated(BillingResponse.USER_CANCELED, null) }
        return BillingResponse.OK
    }

    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        main.post { listener.onConsumeResponse(BillingResponse.OK, purchaseToken) }
    }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>?)
}

interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String?)
}

class SkuDetails(originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.getString("productId")
    val type: String = json.getString("type")
    val title: String = json.getString("title")
    val description: String = json.getString("description")
    val price: String = json.getString("price")
    val priceAmountMicros: Long = json.getLong("price_amount_micros")
    val priceCurrencyCode: String = json.getString("price_currency_code")
}

class Purchase(originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val orderId: String = json.getString("orderId")
    val packageName: String = json.getString("packageName")
    val sku: String = json.getString("productId")
    val purchaseTime: Long = json.getLong("purchaseTime")
    val purchaseToken: String = json.getString("purchaseToken")
}

class SkuDetailsParams(val skuType: String, val skusList: List<String>) {
    class Builder {
        private var type = ""
        private var skus = listOf<String>()
        fun setType(type: String) = apply { this.type = type }
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private lateinit var skuDetails: SkuDetails
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
