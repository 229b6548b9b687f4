/*
 * Runs one in-app purchase described by the launching intent, then reports it to a server.
 * onCreate shows a spinner the user cannot dismiss, connects the shared ManageMent billing object,
 * reads the pay parameters and caller identifiers from intent extras, and starts the purchase for
 * the decoded product. On success, the product and purchase details are packed into JSON and
 * posted to notifyUrl off the main thread. Each outcome, whether setup failure, missing
 * parameters, purchase failure or server reply, ends in finish(). onDestroy closes the spinner and
 * ends the billing connection.
 */
package com.syveto.fukuang

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.gson.Gson
import dmax.dialog.SpotsDialog
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * userID, channelID and notifyUrl are set inside the init callback and read later by
     * onSuccess, possibly on a worker thread. A missing int extra becomes 0.
     */
    var userID: Int? = null
    var channelID: Int? = null
    var notifyUrl: String? = null
    lateinit var dialog: AlertDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0, 0)
        // The spinner stays up while billing runs and is closed only by fail() or onDestroy.
        dialog = SpotsDialog.Builder().setContext(this).setCancelable(false).build()
        dialog.show()
        ManageMent.init(this) { isOK: Boolean ->
            if (isOK) {
                val payparams = intent.getStringExtra("payparams")
                userID = intent.getIntExtra("userID", 0)
                channelID = intent.getIntExtra("channelID", 0)
                notifyUrl = intent.getStringExtra("notifyUrl")
                Log.e("payparams", payparams)
                Log.e("userID", "$userID")
                Log.e("channelID", "$channelID")
                Log.e("notifyUrl", notifyUrl)
                // Gson returns null for a null or empty payparams string. In that case no payment
                // starts and control falls through to finish().
                val pay: PayParams? = Gson().fromJson(payparams, PayParams::class.java)
                if (pay != null) {
                    ManageMent.pay(this, pay.productId, object : ManageMent.PayCallback {
                        override fun suc(purchase: Purchase, skuDetails: SkuDetails) {
                            // The notify request is a network call and must not run on the main thread
                            if (Thread.currentThread() == Looper.getMainLooper().thread) {
                                Thread {
                                    onSuccess(pay, purchase, skuDetails)
                                }.start()
                            } else {
                                onSuccess(pay, purchase, skuDetails)
                            }
                        }

                        override fun fail() {
                            if (dialog.isShowing) {
                                dialog.dismiss()
                            }
                            finish()
                        }
                    })
                    // Returning here skips the finish() below, so the activity stays open while
                    // the billing flow runs; a PayCallback method finishes it later.
                    return@init
                }
            }
            finish()
        }
    }

    /**
     * Builds a one-element JSON array from the product and purchase details, with purchaseState
     * fixed at 1 and developerPayload carrying the caller's orderID. It posts that array with
     * channelID and userID as a form map. A reply whose "state" is nonzero finishes quietly. A
     * state of 0, or a reply that is not parseable JSON, shows the toast before finishing.
     */
    fun onSuccess(pay: PayParams?, purchases: Purchase, details: SkuDetails) {
        val jsarray = JSONArray()
        try {
            val jsobject = JSONObject()
            jsobject.put("title", details.title)
            jsobject.put("description", details.description)
            jsobject.put("currency_code", details.priceCurrencyCode)
            // Price in millionths of the currency unit, so a price of 0.99 is sent as 990000.
            jsobject.put("amount_micros", details.priceAmountMicros)
            jsobject.put("price", details.price)
            jsobject.put("developerPayload", pay!!.orderID)
            jsobject.put("orderId", purchases.orderId)
            jsobject.put("packageName", purchases.packageName)
            jsobject.put("productId", purchases.sku)
            jsobject.put("purchaseState", 1)
            jsobject.put("purchaseTime", purchases.purchaseTime)
            jsobject.put("purchaseToken", purchases.purchaseToken)
            jsarray.put(jsobject)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val mapData: HashMap<String, String> = HashMap<String, String>()
        mapData["channelID"] = channelID.toString()
        mapData["purchaseJsonData"] = "$jsarray"
        mapData["userID"] = userID.toString()
        val res = HttpUtils.httpPost(notifyUrl, mapData)
        try {
            val jsob = JSONObject(res)
            if (jsob.getInt("state") != 0) {
                finish()
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // onSuccess usually runs on the thread started in suc, so the toast has to be posted to
        // the UI thread.
        runOnUiThread { Toast.makeText(this, "Pay Failed!", Toast.LENGTH_SHORT).show() }
        finish()
    }

    override fun finish() {
        // Closing uses no animation, matching the zero transition set in onCreate.
        overridePendingTransition(0, 0)
        super.finish()
    }

    override fun onDestroy() {
        dialog.dismiss()
        super.onDestroy()
        // Ends the shared billing connection and clears the stored callback, so the singleton no
        // longer calls into this activity.
        ManageMent.dtroy()
    }
}
