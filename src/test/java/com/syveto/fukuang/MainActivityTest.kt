/*
 * Runs MainActivity under Robolectric against the stub billing client and a local HTTP server that
 * records each form posted to /notify and replies with the current answer text. Each launch passes
 * the pay extras and this server's URL. After create, idling the main looper runs the stub's
 * posted billing callbacks. The tests check three things: an unpaid purchase closes the spinner
 * and finishes without posting; bad or unlisted payparams finish; and a paid purchase is posted
 * once, with the server's reply choosing the toast.
 */
package com.syveto.fukuang

import android.content.Intent
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.sun.net.httpserver.HttpServer
import dmax.dialog.SpotsDialog
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

private const val PAYPARAMS = """{"productId":"coins_100","orderID":"order-1"}"""

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The server's handler thread fills this queue and the test thread reads it with timed polls,
     * so it must be a blocking, thread-safe queue.
     */
    private val posts = LinkedBlockingQueue<Map<String, String>>()
    /**
     * The test thread writes this and the server's handler thread reads it, so it needs to be
     * volatile.
     */
    @Volatile
    private var answer = ""
    /**
     * Port 0 lets the OS choose a free port, which launch reads back through server.address.port.
     * JUnit builds a fresh instance for each test, so each test starts its own server, and
     * stopServer stops it.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/notify") { exchange ->
            val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&")
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val body = answer.toByteArray()
            // An empty answer is sent as status 500 with no body, so HttpURLConnection throws on
            // reading it and httpPost returns null; the "" case below relies on this.
            exchange.sendResponseHeaders(if (body.isEmpty()) 500 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            // The form is queued only after the reply is written, so a successful poll also means
            // the reply has gone out.
            posts.add(form)
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * userID and channelID are passed as ints, and the paid test expects them in the form as the
     * strings "7" and "3".
     */
    private fun launch(payparams: String?) = Robolectric.buildActivity(MainActivity::class.java, Intent()
            .putExtra("payparams", payparams).putExtra("userID", 7).putExtra("channelID", 3)
            .putExtra("notifyUrl", "http://127.0.0.1:${server.address.port}/notify"))

    @Test
    fun unpaidPurchaseDismissesTheSpinnerAndFinishes() {
        val activity = launch(PAYPARAMS).create().get()
        val spinner = ShadowDialog.getLatestDialog()
        assertTrue(spinner is SpotsDialog && spinner.isShowing)
        // This runs the callbacks the stub posted: setup, the SKU query, then the billing flow's
        // USER_CANCELED answer.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(spinner.isShowing)
        assertTrue(activity.isFinishing)
        assertTrue(posts.isEmpty())
    }

    @Test
    fun missingEmptyOrUnlistedPayparamsFinish() {
        // The three cases are a missing extra, an empty string, and a productId absent from the
        // stub's list of coins_100, coins_500 and vip_month.
        for (payparams in listOf(null, "", """{"productId":"not_listed","orderID":"order-1"}""")) {
            val activity = launch(payparams).create().get()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("$payparams", activity.isFinishing)
        }
    }

    @Test
    fun paidPurchaseIsPostedAndTheAnswerDecidesTheToast() {
        val looper = shadowOf(Looper.getMainLooper())
        // a refusing or failing notify server tells the user
        for ((reply, toast) in listOf("""{"state":1}""" to null, """{"state":0}""" to "Pay Failed!", "" to "Pay Failed!")) {
            answer = reply
            ShadowToast.reset()
            val activity = launch(PAYPARAMS).create().get()
            // this test alone has the store answer the billing flow as paid
            val client = ManageMent::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.get(ManageMent)
            BillingClient::class.java.getDeclaredField("listener").apply { isAccessible = true }.set(client, object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) = ManageMent.onPurchasesUpdated(
                        BillingClient.BillingResponse.OK, mutableListOf(Purchase("""{"orderId":"GPA.1","packageName":"com.syveto.fukuang",""" +
                        """"productId":"coins_100","purchaseTime":1700000000000,"purchaseToken":"token-1"}""", "signature")))
            })
            looper.idle()
            // This blocks up to 10 s for the server thread. If nothing arrives, the !! fails the
            // test.
            val form = posts.poll(10, TimeUnit.SECONDS)!!
            assertEquals(listOf("3", "7"), listOf(form["channelID"], form["userID"]))
            val items = JSONArray(form["purchaseJsonData"])
            assertEquals(1, items.length())
            // The expected string is built from the stub's coins_100 listing (title, price,
            // currency, 990000 micros), the payparams orderID "order-1" as developerPayload, and
            // the fake purchase's orderId, productId and token.
            assertEquals("100 Coins $0.99 USD 990000 order-1 GPA.1 coins_100 token-1", listOf("title", "price", "currency_code",
                    "amount_micros", "developerPayload", "orderId", "productId", "purchaseToken").joinToString(" ") { items.getJSONObject(0).getString(it) })
            val end = System.currentTimeMillis() + 10_000
            // This checks every 10 ms for up to 10 s, without idling the looper, until the
            // activity is finishing after the notify reply.
            while (!activity.isFinishing && System.currentTimeMillis() < end) Thread.sleep(10)
            assertTrue(activity.isFinishing)
            // Idling runs any main-thread work queued by now before the latest toast is read. The
            // reset at the top of each round keeps an earlier round's toast from being read here.
            looper.idle()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertEquals(null, posts.poll(2, TimeUnit.SECONDS)) // posted once
        }
    }
}
