/*
 * Describes a friend relationship as seen by the signed-in user, who may be its host or its guest.
 * Most methods compare the current user id with host_user_id to choose which remark or
 * look-permission field to read or write. The companion gives reverse geocoding for coordinate
 * strings and the current user id.
 */
package com.renlalio.location.bean

import android.location.Geocoder

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2

class UserBean {
    companion object {
        fun toAddress(latitude: String, longitude: String): String? {
            return try {
                // Both coordinates are parsed to Double and the first geocoder match is used; bad
                // numbers, no match or any geocoder exception give null.
                val address = Geocoder(BaseConstant.context).getFromLocation(
                    latitude.toDouble(),
                    longitude.toDouble(),
                    1
                )?.firstOrNull()
                address?.getAddressLine(0)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Null when no user info is stored.
         */
        fun getUserId() = UserInfo2.getUserInfo()?.user_id
    }

    var id = 0
    var user_id = 0
    private val host_user_id = 0
    private val guest_user_id = 0
    private var host_remark_guest = ""
    private var guest_remark_host = ""
    val user_mobile = ""
    var longitude = "0"
    var latitude = "0"
    var create_time = ""
    /**
     * A look flag of 1 means allowed; setPermission writes 2 for not allowed.
     */
    var host_look_guest = 0//主动看1
    var guest_look_host = 0// 被动看
    var place_str:String? = null

    fun seePermission(): Boolean {
        // The user's own record can always be seen; otherwise the host reads host_look_guest and
        // anyone else reads guest_look_host.
        return if (getUserId() == user_id) {
            return true
        }else if(getUserId() == host_user_id){
            host_look_guest == 1
        }
        else {
            guest_look_host == 1
        }

    }

    fun friendHavePermission(): Boolean {
        // Reads the opposite flag from seePermission, that is, what the other side grants.
        return if (getUserId() == host_user_id) {
            guest_look_host == 1
        } else {
            host_look_guest == 1
        }
    }

    fun setPermission(have: Boolean) {
        val select = if (getUserId() == host_user_id) {
            guest_look_host
        } else {
            host_look_guest
        }

        // Only toggle when the requested state differs from the current one
        if (!(have xor (select == 1))) return
        if (getUserId() == host_user_id) {
            guest_look_host = select % 2 + 1
        } else {
            host_look_guest = select % 2 + 1
        }
    }

    fun permissionToInt(have: Boolean): Int {
        // Uses the same 1 = allowed, 2 = not allowed encoding as the look flags.
        return if (have) 1 else 2
    }

    fun isOneSelf(): Boolean {
        return getUserId() == user_id
    }

    fun getRemark(): String {
        // An empty remark falls back to user_mobile; setRemark writes the same field this reads
        // for the same user.
        return ((if (getUserId() != host_user_id) guest_remark_host else host_remark_guest)
            .takeIf { it.isNotEmpty() } ?: user_mobile)
    }

    fun setRemark(remark: String) {
        if (getUserId() == host_user_id) {
            host_remark_guest = remark
        } else {
            guest_remark_host = remark
        }
    }

    /**
     * A stored "未知" passes through; a null place_str triggers a blocking geocoder lookup on every
     * call, not cached, and a failed lookup also gives "未知".
     */
    fun getAddress() = if (place_str=="未知") "未知" else {
        when (place_str) {
            null -> toAddress(latitude, longitude)
            else -> place_str
        } ?: ("未知")
    }


    /**
     * Compares all thirteen fields, private ones included; hashCode below combines the same
     * thirteen so equal objects hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UserBean

        if (id != other.id) return false
        if (user_id != other.user_id) return false
        if (host_user_id != other.host_user_id) return false
        if (guest_user_id != other.guest_user_id) return false
        if (host_remark_guest != other.host_remark_guest) return false
        if (guest_remark_host != other.guest_remark_host) return false
        if (user_mobile != other.user_mobile) return false
        if (longitude != other.longitude) return false
        if (latitude != other.latitude) return false
        if (create_time != other.create_time) return false
        if (host_look_guest != other.host_look_guest) return false
        if (guest_look_host != other.guest_look_host) return false
        return place_str == other.place_str
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + user_id
        result = 31 * result + host_user_id
        result = 31 * result + guest_user_id
        result = 31 * result + host_remark_guest.hashCode()
        result = 31 * result + guest_remark_host.hashCode()
        result = 31 * result + user_mobile.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + create_time.hashCode()
        result = 31 * result + host_look_guest
        result = 31 * result + guest_look_host
        result = 31 * result + (place_str?.hashCode() ?: 0)
        return result
    }


}
