/*
 * Wraps one Play Billing client held in a process-wide object. init must run first: it builds the
 * client with this object as the purchase listener and reports whether setup succeeded. pay looks
 * up one in-app product, remembers its details and the caller's PayCallback, and opens the
 * purchase screen. Results arrive in onPurchasesUpdated, which consumes each bought purchase and
 * reports success only once the consume succeeds. Because callback and currentSkuDetails are
 * single slots, a later pay replaces an earlier caller's state.
 */
package com.syveto.fukuang

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

object ManageMent : PurchasesUpdatedListener {
    /**
     * Calling pay or dtroy before init throws UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    private var callback: PayCallback? = null
    /**
     * pSuc pairs every purchase in an update with these details, taken from the most recent
     * successful lookup.
     */
    private var currentSkuDetails: SkuDetails? = null
    /**
     * Each call builds a new client. Any setup code other than OK reports false. A later
     * disconnect is only logged; there is no reconnect and the caller is not told.
     */
    fun init(context: Context, initCallback: (Boolean) -> Unit) {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this).build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    System.out.println("The billing client is ready")
                    initCallback(true)
                } else {
                    initCallback(false)
                }
            }

            override fun onBillingServiceDisconnected() {
                System.out.println("onBillingServiceDisconnected")
            }
        })
    }

    interface PayCallback {
        fun suc(purchase: Purchase, skuDetails: SkuDetails)
        fun fail()
    }

    /**
     * The lock covers only the query request; the result arrives later on the listener, outside
     * it.
     */
    @Synchronized
    fun pay(activity: Activity, productId: String, callback: PayCallback? = null) {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(mutableListOf(productId))
                .build()
        billingClient.querySkuDetailsAsync(skuDetailsParams, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(responseCode: Int, list: MutableList<SkuDetails>?) {
                if (responseCode == BillingClient.BillingResponse.OK
                ) {
                    // Process the result.
                    val skuDetails =
                            list!!.filter { it.sku == productId }.firstOrNull()
                    if (skuDetails != null) {
                        currentSkuDetails = skuDetails
                        val billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build()
                        val launchResponseCode: Int =
                                billingClient.launchBillingFlow(activity, billingFlowParams)
                        // The callback is stored only after launching, so the launch-failure
                        // branch below calls the parameter directly.
                        this@ManageMent.callback = callback
                        System.out.println("responseCode:$launchResponseCode")
                        if (launchResponseCode != BillingClient.BillingResponse.OK) {
                            callback?.fail()
                        }
                    } else {
                        callback?.fail()
                    }
                } else {
                    callback?.fail()
                }
            }
        })
    }

    /**
     * An OK code with a non-null list consumes each purchase. User cancel, already owned, an OK
     * code with a null list, and every other code all call fail().
     */
    override fun onPurchasesUpdated(responseCode: Int, list: MutableList<Purchase>?) {
        if (responseCode == BillingClient.BillingResponse.OK && list != null) {
            for (purchase in list) {
                pSuc(purchase)
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            System.out.println("user canceled")
            callback?.fail()
        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            System.out.println("other error")
            callback?.fail()
        } else {
            callback?.fail()
        }
    }

    //    项目购买成功
    private fun pSuc(purchase: Purchase) {
        //            consuumeResponseLister实现消耗类情况下重新购买的功能
        billingClient.consumeAsync(purchase.purchaseToken,
                object : ConsumeResponseListener {
                    override fun onConsumeResponse(responseCode: Int,
                                                   s: String?) {
                        // Success is reported only after the purchase is consumed; a consume error
                        // reports fail() even though the purchase itself went through.
                        if (responseCode ==
                                BillingClient.BillingResponse.OK) {
                            callback?.suc(purchase, currentSkuDetails!!)
                        } else {

                            callback?.fail()
                        }

                    }
                }
        )
    }

    fun dtroy() {
        // An ended client is not reused, so init must run again before the next pay.
        billingClient.endConnection()
        callback = null
    }
}
