/*
 * Holds one recorded location point with string coordinates, and getCreateTime turns its
 * create_time into epoch milliseconds.
 */
package com.renlalio.location.bean

import com.renlalio.baselibrary.utils.eLog

import java.text.SimpleDateFormat

class PathBean(
    val id: Int,
    val user_id: Int,
    val longitude: String,
    val latitude: String,
    val create_time: String
) {

    fun getCreateTime(): Long? {
        return try {
            // The lazy delegate is local, so a new formatter is built on every call.
            val simpleDateFormat : SimpleDateFormat by lazy {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            }
            simpleDateFormat.parse(create_time)?.time
        } catch (e: Exception) {
            e.printStackTrace()
            eLog(e.stackTraceToString())
            // Parse failures are logged and give null.
            null
        }
    }
}
