package stubserver

import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * STAND-IN (part of StubServer, see its KDoc): the 5.3 app's endpoints (the 3.7 app shares them):
 * friends, location upload, urgent contacts, share link, messages and the WeChat pay switch, on the
 * shared state (users, friendships, messages, points, urgent).
 *
 * Endpoints (path: parameters read -> data):
 *   /weilaixing/first/friendList: user_id -> the user's friends, oldest friendship first, as the
 *       app's UserBean: {id (friendship), user_id (the friend), host_user_id, guest_user_id,
 *       host_remark_guest, guest_remark_host, host_look_guest, guest_look_host, user_mobile,
 *       longitude, latitude, place_str, create_time}; the last four are the friend's last uploaded
 *       point, and only when the friend lets the user see it ("0", "0", null, "" otherwise)
 *   /weilaixing/first/deleteFriend: user_id, fred_id -> none; the friendship ends for both
 *   /weilaixing/first/lookPermission: user_id, fred_id, look (1 may see, 2 may not) -> none; whether
 *       the friend may see the user
 *   /weilaixing/first/modifyRemark: user_id, fred_id, remark -> none; the user's remark for the friend
 *   /weilaixing/first/uploadLocation: user_id, longitude, latitude, place_str -> none; a new point
 *       (coordinates kept with 7 decimals)
 *   /weilaixing/first/shareLink: user_id (none when logged out) -> the invitation text, with a link
 *       to /weilaixing/share/download?inviter=<user id> on this server
 *   /weilaixing/share/download (GET): inviter -> {inviter_mobile}: what the shared link opens
 *   /weilaixing/urgent/urgentList: user_id -> [{fred_phone}]
 *   /weilaixing/urgent/addUrgent: user_id, fred_phone (11 digits) -> none; a number already there
 *       is refused
 *   /weilaixing/urgent/deleteUrgent: user_id, fred_phone -> none
 *   /weilaixing/urgent/sendHelp: user_id -> none; each urgent contact who is a user gets a help
 *       message (type 2); refused when there is no contact or none of them is a user
 *   /weilaixing/charge/wePaySwitch: project -> wePaySwitch (0 WeChat pay off, 1 WeChat, 2 Lakala)
 *   /app/notice/messageList: user_id -> {lists: the messages the user sent or received, newest
 *       (update_time) first}
 *   /app/notice/allowInvite: user_id, fred_id, message_id -> none; the pending friend request to the
 *       user is agreed (status 2) and the sender becomes the host of a new friendship
 *   /app/notice/refuseInvite: user_id, message_id -> none; the pending request is refused (status 3)
 *   /app/notice/lastMessage: user_id -> the newest message the user sent or received; none: refused with data "" (the app reads data first)
 * Test hook: wePaySwitch.
 */
fun StubServer.selRoutes(): Map<String, Route> = mapOf<String, Route>(
    "/weilaixing/first/friendList" to { _, p ->
        val userId = p["user_id"]?.toIntOrNull()
        if (userId == null || users[userId] == null) fail("用户不存在") else ok("成功", friendships
            .filter { it.host_user_id == userId || it.guest_user_id == userId }
            .sortedBy { it.id }
            .map { f ->
                val friendId = if (f.host_user_id == userId) f.guest_user_id else f.host_user_id
                val mayLook = (if (f.host_user_id == userId) f.host_look_guest else f.guest_look_host) == 1
                val point = if (mayLook) points.lastOrNull { it.user_id == friendId } else null
                mapOf(
                    "id" to f.id, "user_id" to friendId, "host_user_id" to f.host_user_id, "guest_user_id" to f.guest_user_id,
                    "host_remark_guest" to f.host_remark_guest, "guest_remark_host" to f.guest_remark_host,
                    "host_look_guest" to f.host_look_guest, "guest_look_host" to f.guest_look_host,
                    "user_mobile" to users[friendId]?.user_mobile.orEmpty(),
                    "longitude" to (point?.longitude ?: "0"), "latitude" to (point?.latitude ?: "0"),
                    "place_str" to point?.place_str, "create_time" to point?.create_time.orEmpty()
                )
            })
    },
    "/weilaixing/first/deleteFriend" to { _, p ->
        val friendship = friendshipOf(p["user_id"], p["fred_id"])
        if (friendship == null) fail("对方不是您的好友") else {
            friendships.remove(friendship)
            ok("删除成功")
        }
    },
    "/weilaixing/first/lookPermission" to { _, p ->
        val friendship = friendshipOf(p["user_id"], p["fred_id"])
        val look = p["look"]?.toIntOrNull()
        when {
            friendship == null -> fail("对方不是您的好友")
            look != 1 && look != 2 -> fail("参数错误")
            else -> {
                if (friendship.host_user_id == p["user_id"]?.toIntOrNull()) friendship.guest_look_host = look
                else friendship.host_look_guest = look
                ok("设置成功")
            }
        }
    },
    "/weilaixing/first/modifyRemark" to { _, p ->
        val friendship = friendshipOf(p["user_id"], p["fred_id"])
        if (friendship == null) fail("对方不是您的好友") else {
            val remark = p["remark"].orEmpty().trim()
            if (friendship.host_user_id == p["user_id"]?.toIntOrNull()) friendship.host_remark_guest = remark
            else friendship.guest_remark_host = remark
            ok("修改成功")
        }
    },
    "/weilaixing/first/uploadLocation" to { _, p ->
        val userId = p["user_id"]?.toIntOrNull()
        val longitude = p["longitude"]?.toDoubleOrNull()
        val latitude = p["latitude"]?.toDoubleOrNull()
        when {
            userId == null || users[userId] == null -> fail("用户不存在")
            longitude == null || latitude == null -> fail("参数错误")
            else -> {
                points += StubServer.Point(
                    points.size + 1, userId, "%.7f".format(Locale.US, longitude), "%.7f".format(Locale.US, latitude),
                    p["place_str"]?.takeIf { it.isNotBlank() }, now()
                )
                ok("上传成功")
            }
        }
    },
    "/weilaixing/first/shareLink" to { ex, p ->
        val user = p["user_id"]?.toIntOrNull()?.let { users[it] }
        val address = ex.localAddress
        val link = "http://${address.address.hostAddress}:${address.port}/weilaixing/share/download" +
            (user?.let { "?inviter=${it.user_id}" } ?: "")
        val addMe = user?.user_mobile?.takeIf { it.isNotEmpty() }?.let { "，安装后添加我的手机号 $it 为好友" } ?: ""
        ok("成功", "我正在用「查岗定位」和家人好友共享位置$addMe，就能互相看到位置啦。下载地址：$link")
    },
    "/weilaixing/share/download" to { _, p ->
        ok("下载查岗定位", mapOf("inviter_mobile" to p["inviter"]?.toIntOrNull()?.let { users[it] }?.user_mobile))
    },
    "/weilaixing/urgent/urgentList" to { _, p ->
        val userId = p["user_id"]?.toIntOrNull()
        if (userId == null) fail("参数错误") else ok("成功", urgent[userId].orEmpty().map { mapOf("fred_phone" to it) })
    },
    "/weilaixing/urgent/addUrgent" to { _, p ->
        val userId = p["user_id"]?.toIntOrNull()
        val phone = p["fred_phone"].orEmpty()
        val contacts = userId?.let { urgent.getOrPut(it) { CopyOnWriteArrayList() } }
        when {
            contacts == null -> fail("参数错误")
            !phone.matches(Regex("1\\d{10}")) -> fail("请输入11位手机号码")
            phone in contacts -> fail("该号码已是紧急联系人")
            else -> {
                contacts += phone
                ok("添加成功")
            }
        }
    },
    "/weilaixing/urgent/deleteUrgent" to { _, p ->
        val contacts = p["user_id"]?.toIntOrNull()?.let { urgent[it] }
        if (contacts == null || !contacts.remove(p["fred_phone"].orEmpty())) fail("该号码不是紧急联系人") else ok("删除成功")
    },
    "/weilaixing/urgent/sendHelp" to { _, p ->
        val user = p["user_id"]?.toIntOrNull()?.let { users[it] }
        val contacts = user?.let { urgent[it.user_id] }.orEmpty()
        val helpers = contacts.mapNotNull { phone -> users.values.find { it.user_mobile == phone && it.user_id != user?.user_id } }
        when {
            user == null -> fail("用户不存在")
            contacts.isEmpty() -> fail("请先添加紧急联系人")
            helpers.isEmpty() -> fail("紧急联系人尚未使用本应用，求助无法送达")
            else -> {
                val time = now()
                helpers.forEach {
                    messages += StubServer.Message(
                        (messages.maxOfOrNull { m -> m.id } ?: 0) + 1, 2, user.user_id, it.user_id,
                        user.user_mobile, it.user_mobile, "紧急求助", 1, time
                    )
                }
                ok("发送成功")
            }
        }
    },
    "/weilaixing/charge/wePaySwitch" to { _, _ -> ok("成功", wePaySwitch) },
    "/app/notice/messageList" to { _, p ->
        val userId = p["user_id"]?.toIntOrNull()
        if (userId == null) fail("参数错误") else ok("成功", mapOf("lists" to messagesOf(userId)))
    },
    "/app/notice/allowInvite" to { _, p ->
        val message = pendingInvite(p)
        if (message == null) fail("该好友请求已处理") else {
            message.status = 2
            message.update_time = now()
            if (friendshipOf("${message.sendout_user_id}", "${message.receive_user_id}") == null) {
                friendships += StubServer.Friendship(
                    (friendships.maxOfOrNull { it.id } ?: 0) + 1, message.sendout_user_id, message.receive_user_id
                )
            }
            ok("已同意")
        }
    },
    "/app/notice/refuseInvite" to { _, p ->
        val message = pendingInvite(p)
        if (message == null) fail("该好友请求已处理") else {
            message.status = 3
            message.update_time = now()
            ok("已拒绝")
        }
    },
    "/app/notice/lastMessage" to { _, p ->
        val last = p["user_id"]?.toIntOrNull()?.let { messagesOf(it).firstOrNull() }
        if (last == null) fail("暂无消息", "") else ok("成功", last)
    },
)

/** The friendship of the two users (ids as sent), whichever is the host. */
private fun StubServer.friendshipOf(a: String?, b: String?): StubServer.Friendship? {
    val x = a?.toIntOrNull() ?: return null
    val y = b?.toIntOrNull() ?: return null
    return friendships.find { it.host_user_id == x && it.guest_user_id == y || it.host_user_id == y && it.guest_user_id == x }
}

private fun StubServer.messagesOf(userId: Int) = messages
    .filter { it.sendout_user_id == userId || it.receive_user_id == userId }
    .sortedWith(compareByDescending<StubServer.Message> { it.update_time }.thenByDescending { it.id })

/** The pending friend request message_id to user_id (from fred_id when it is sent). */
private fun StubServer.pendingInvite(p: Map<String, String>) = messages.find {
    it.id == p["message_id"]?.toIntOrNull() && it.type == 1 && it.status == 1 &&
        it.receive_user_id == p["user_id"]?.toIntOrNull() && (p["fred_id"] == null || "${it.sendout_user_id}" == p["fred_id"])
}
