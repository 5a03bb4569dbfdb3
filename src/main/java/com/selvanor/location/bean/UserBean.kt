/*
 * Holds one row of a location-sharing link between a host user and a guest user, with a remark and
 * a visibility flag kept for each side. Each accessor first works out which side the signed-in
 * user is on by comparing getUserId() with host_user_id, then reads or writes that side's fields.
 * Visibility flags use 1 for allowed and 2 for denied. Equality and hashing cover every field, so
 * two beans with the same contents count as the same row.
 */
package com.selvanor.location.bean

import android.location.Geocoder
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2

class UserBean {
    var id: Int = 0
    var user_id: Int = 0
    private var host_user_id: Int = 0
    private var guest_user_id: Int = 0
    private var host_remark_guest: String = ""
    private var guest_remark_host: String = ""
    val user_mobile: String = ""
    var longitude: String = "0"
    var latitude: String = "0"
    var create_time: String = ""
    var host_look_guest: Int = 0
    var guest_look_host: Int = 0
    var place_str: String? = null

    companion object {
        /**
         * Gives null when no user info is stored. A null id never equals an Int field, so a
         * signed-out caller is treated as the guest side everywhere below.
         */
        fun getUserId() = UserInfo2.getUserInfo()?.user_id

        /**
         * Lives in the companion object, so cached beans stay for the life of the process and are
         * never removed.
         */
        private val named = HashMap<String, UserBean>()

        /**
         * The one bean for a row shown under [name] (e.g. the user's own "我" row): every call with
         * the same name gives the same bean, so rows compare equal to it after its fields change.
         */
        fun create2(name: String): UserBean = named.getOrPut(name) {
            UserBean().apply {
                host_remark_guest = name
                guest_remark_host = name
            }
        }

        /**
         * Bad number strings and geocoder errors are caught and give null. Otherwise it returns
         * the first address line of at most one result. Geocoder lookups can block the calling
         * thread.
         */
        fun toAddress(latitude: String, longitude: String): String? {
            return try {
                val geocoder = Geocoder(BaseConstant.context)
                val addresses = geocoder.getFromLocation(latitude.toDouble(), longitude.toDouble(), 1)
                addresses?.firstOrNull()?.getAddressLine(0)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Own row is always visible. Otherwise it reads the flag for the current user's side. Example:
     * the user is 5, host_user_id is 5 and host_look_guest is 2, so the result is false.
     */
    fun seePermission(): Boolean {
        val userId = getUserId()
        if (userId == user_id) return true
        return (if (userId == host_user_id) {
            host_look_guest
        } else {
            guest_look_host
        }) == 1
    }

    /**
     * Reads the opposite flag from seePermission: whether the other side may see the current user.
     */
    fun friendHavePermission(): Boolean {
        val userId = getUserId()
        return (if (userId == host_user_id) guest_look_host else host_look_guest) == 1
    }

    /**
     * Writes the flag that friendHavePermission reads, and only when the wanted state differs from
     * it. Example: current 2 with have = true gives 2 % 2 + 1 = 1. Current 1 with have = false
     * gives 2. An unset flag of 0 becomes 1 when have is true, but stays 0 when have is false,
     * because the xor is then false.
     */
    fun setPermission(have: Boolean) {
        val userId = getUserId()
        val current = if (userId == host_user_id) guest_look_host else host_look_guest
        if (have xor (current == 1)) {
            // toggles between 1 (allowed) and 2 (denied)
            if (userId == host_user_id)
                guest_look_host = current % 2 + 1
            else
                host_look_guest = current % 2 + 1
        }
    }

    /**
     * Same 1/2 encoding as the stored flags.
     */
    fun permissionToInt(have: Boolean) = if (have) 1 else 2

    /**
     * False when no user is signed in, even if user_id is 0.
     */
    fun isOneSelf() = getUserId().let { it != null && it == user_id }

    /**
     * Each side keeps its own remark for the other. The getter falls back to user_mobile when that
     * remark is empty. Beans from create2 carry the name on both sides, so they return it for
     * either side.
     */
    var remark: String
        set(remark) {
            val userId = getUserId()
            if (userId == host_user_id) host_remark_guest = remark else guest_remark_host = remark
        }
        get() {
            val userId = getUserId()

            val remark =
                if (userId == host_user_id) host_remark_guest else guest_remark_host

            return remark.ifEmpty { user_mobile }
        }

    /**
     * Returns place_str, or the literal "未知" when place_str is null, blank or already "未知".
     */
    val address get() = if (place_str != "未知" && !place_str.isNullOrBlank())
        place_str ?: toAddress(latitude, longitude) ?: "未知"
    else "未知"

    /**
     * Compares private remark and user-id fields too, so rows that differ only in hidden fields
     * are not equal.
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
        if (place_str != other.place_str) return false
        return true
    }

    /**
     * Uses the same fields as equals. A bean changed after being put in a hash-based collection is
     * no longer found under its old hash.
     */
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
