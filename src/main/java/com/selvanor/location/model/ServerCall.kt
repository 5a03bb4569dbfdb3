/*
 * Wraps LocationNetworkUtil.sendPostSecret for the view models and returns the request, so a
 * caller can cancel it. Each answer is logged before it is parsed, and each error is logged before
 * fail runs.
 */
package com.selvanor.location.model

import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

/**
 * Posts [params] to [url] and reads the server's {code, msg, data} answer: for code 200, [read]
 * takes what it needs from the answer and [success] gets it; another code hands msg to [fail]. An
 * answer that can't be read or a failed request hands "[what]失败" to [fail].
 */
internal fun <T> postForResult(
    url: String,
    params: Map<String, *>,
    what: String,
    read: (JSONObject) -> T,
    success: (T) -> Unit,
    fail: (String) -> Unit
): StringRequest = LocationNetworkUtil.sendPostSecret(url, params, {
    iLog(it, what)
    val result = try {
        val json = JSONObject(it)
        // For a non-200 code the failure carries the server's msg, so an answer with code 401 and
        // msg "x" calls fail("x").
        if (json.getInt("code") == 200) Result.success(read(json)) else Result.failure(Exception(json.getString("msg")))
    } catch (e: Exception) {
        e.printStackTrace()
        // Parsing errors, including those thrown inside read, all become the generic "[what]失败"
        // text.
        Result.failure(Exception("${what}失败"))
    }
    // A null exception message also falls back to the generic text.
    result.onSuccess(success).onFailure { e -> fail(e.message ?: "${what}失败") }
}, {
    eLog(it, what)
    fail("${what}失败")
})
