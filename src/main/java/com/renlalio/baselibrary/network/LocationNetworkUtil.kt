/*
 * Sends form POSTs through one lazily built Volley queue, with an optional host override for every
 * request. Callers get the reply body as text, or the error's text.
 */
package com.renlalio.baselibrary.network

import com.android.volley.Request
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.renlalio.baselibrary.BaseConstant
import org.json.JSONObject

object LocationNetworkUtil {

    /**
     * When the System property "location.server" is set (e.g. "http://127.0.0.1:8080"), it
     * replaces the scheme and host of every request URL; unset, URLs stay as written.
     */
    internal val queue by lazy {
        Volley.newRequestQueue(BaseConstant.context, HurlStack(HurlStack.UrlRewriter { url ->
            System.getProperty("location.server")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it) } ?: url
        }))
    }

    /**
     * Same as the five-argument form, with no "datas" field.
     */
    fun sendPostSecret(url: String, params: Map<String, *>, success: (String) -> Unit, error: (String) -> Unit) =
        sendPostSecret(url, params, success, error, emptyMap())

    /**
     * POST, form-urlencoded: one field per parameter (null values left out); [datas], when not
     * empty, goes as one field "datas" holding a JSON object. The reply body goes to [success].
     */
    fun sendPostSecret(
        url: String, params: Map<String, *>, success: (String) -> Unit, error: (String) -> Unit,
        datas: Map<String, String>
    ): StringRequest {
        // Volley runs both callbacks on the main thread.
        val request = object : StringRequest(Request.Method.POST, url, { success(it) }, { error(it.toString()) }) {
            override fun getParams(): Map<String, String> {
                // Example: params {"a" to 1, "b" to null} and datas {"k" to "v"} give the fields
                // a=1 and datas={"k":"v"}.
                val fields = params.filterValues { it != null }.mapValues { it.value.toString() }
                return if (datas.isEmpty()) fields else fields + ("datas" to JSONObject(datas).toString())
            }
        }
        queue.add(request)
        // Returned so callers can cancel it.
        return request
    }
}
