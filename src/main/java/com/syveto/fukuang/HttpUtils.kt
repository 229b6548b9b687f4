package com.syveto.fukuang

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object HttpUtils {
    /** Posts the params to the url as a UTF-8 form; the response body, or null when the url is missing or the request fails. */
    fun httpPost(url: String?, params: Map<String, String>): String? {
        return try {
            val body = params.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
