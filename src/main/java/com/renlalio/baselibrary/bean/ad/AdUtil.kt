/*
 * Downloads the ad config and the device's IP and keeps them for later reads. askADConfig gives
 * each PagerEnum page the JSON text found under its key, and askIp stores the reported IP in
 * SPUtil.
 */
package com.renlalio.baselibrary.bean.ad

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

object AdUtil {

    /** 下载广告配置, each page stored for PagerEnum */
    fun askADConfig() {
        // Needs BaseConstant.context, both for the package name and for the request queue.
        val context = BaseConstant.context
        val url = "http://203.0.113.10:8080/ytkapplicaton/selvanorLocation?name=${context.packageName}&version=${BaseConstant.versionName}&channel=${BaseConstant.channel}"
        // Uses LocationNetworkUtil's shared queue, so the "location.server" rewrite applies here
        // too. A reply without "data" becomes an empty object, so no page is changed.
        LocationNetworkUtil.queue.add(JsonObjectRequest(Request.Method.GET, url, null, { response ->
            val data = response.optJSONObject("data") ?: JSONObject()
            iLog(data.toString(), "广告配置")
            // A key missing from data leaves that page untouched. Errors are only logged.
            PagerEnum.values().forEach { page -> data.optJSONObject(page.key)?.let { page.putAdConfig(it.toString()) } }
        }, { eLog(it.toString(), "广告配置") }))
    }

    /** 查询本机IP, kept under "ip" */
    fun askIp(versionCreateTime: Long) {
        // The reply's data.ip is saved as a string under "ip". Failures are only logged.
        LocationNetworkUtil.sendPostSecret(
            "https://api.example/usercenter/weilaixing/askIp",
            mapOf("version_create_time" to versionCreateTime),
            { SPUtil.getInstance().putString("ip", JSONObject(it).getJSONObject("data").getString("ip")) },
            { eLog(it, "IP") }
        )
    }
}
