/*
 * Provides top-level helpers for toasts, logging, Umeng event counts, dp conversion, phone number
 * cleanup and permission requests. Most come as both a plain function and an extension. The
 * JvmName on one of each pair keeps them apart on the JVM, where both would compile to the same
 * signature.
 */
package com.renlalio.baselibrary.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.renlalio.baselibrary.BaseConstant
import com.umeng.analytics.MobclickAgent

@JvmName("toastWith")
fun toast(context: Context, msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
fun Context.toast(msg: String) = toast(this, msg)
/**
 * Does nothing when the fragment has no context, for example when it is not attached.
 */
fun Fragment.toast(msg: String) {
    context?.toast(msg)
}
fun Context.longToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

/** iLog(who, msg[, tag]); iLog(msg[, tag]) inside a class logs for `this` */
fun iLog(any: Any?, msg: String?, tag: String = "iLog") {
    // Logs the toString of any, a colon, then msg. For example, iLog("Pay", "ok") logs "Pay: ok"
    // under the tag iLog.
    Log.i(tag, "$any: $msg")
}
@JvmName("iLogOf")
fun Any?.iLog(msg: String?, tag: String = "iLog") = iLog(this, msg, tag)

fun eLog(any: Any?, msg: String?, tag: String = "eLog") {
    Log.e(tag, "$any: $msg")
}
@JvmName("eLogOf")
fun Any?.eLog(msg: String?, tag: String = "eLog") = eLog(this, msg, tag)

/** 友盟事件统计 */
fun clickStatistics(eventId: String) = MobclickAgent.onEvent(BaseConstant.context, eventId)
@JvmName("clickStatisticsOf")
fun String.clickStatistics() = clickStatistics(this)

/**
 * Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 10 dp gives 27.5 +
 * 0.5 = 28 px.
 */
@JvmName("dp2PxOf")
fun dp2Px(dp: Float) = (dp * BaseConstant.context.resources.displayMetrics.density + 0.5f).toInt()
fun Float.dp2Px() = dp2Px(this)

/** 只保留数字, without the +86 country code */
fun String.formatPhoneNum() = filter { it.isDigit() }.removePrefix("86")

/** Asks first with [rationale]; the result comes to onRequestPermissionsResult with [requestCode]. */
fun Activity.requestPermission(permissions: Array<String>, rationale: String, requestCode: Int) {
    // When every permission is already granted, nothing happens: no dialog and no callback.
    if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) return
    // Cancel closes the dialog without asking, so onRequestPermissionsResult is not called.
    AlertDialog.Builder(this)
        .setMessage(rationale)
        .setPositiveButton("确定") { _, _ -> ActivityCompat.requestPermissions(this, permissions, requestCode) }
        .setNegativeButton("取消", null)
        .show()
}
