package stubserver

/**
 * STAND-IN (part of StubServer, see its KDoc): the 3.7 app's own endpoints: friend invitations,
 * friends' tracks and feedback, on the shared state (users, friendships, messages, points).
 *
 * Endpoints (path: parameters read -> data):
 *   /weilaixing/notice/sendInvite: user_id, fred_phone -> none; the user with that mobile gets a
 *       pending friend request (message type 1, status 1); an unknown mobile, the user's own
 *       mobile or a friend already made is refused
 *   /weilaixing/first/checkTrack: user_id, fred_id, start_time, end_time ("yyyy-MM-dd HH:mm:ss") ->
 *       the friend's uploaded points in that range, oldest first, [{id, user_id, longitude,
 *       latitude, create_time}]; the user's own track, or a friend's whose look permission lets
 *       the user see it (1), else refused
 *   /weilaixing/first/feedback: user_id (none when logged out), content, contact -> none; kept in
 *       feedbacks
 * Test hook: feedbacks.
 */
class Feedback(val user_id: Int?, val content: String, val contact: String, val create_time: String)

fun StubServer.renRoutes(): Map<String, Route> = mapOf<String, Route>(
    "/weilaixing/notice/sendInvite" to { _, p ->
        val user = p["user_id"]?.toIntOrNull()?.let { users[it] }
        val phone = p["fred_phone"].orEmpty()
        val friend = users.values.find { it.user_mobile == phone }
        when {
            user == null -> fail("用户不存在")
            friend == null -> fail("该手机号未注册，请邀请对方下载使用")
            friend.user_id == user.user_id -> fail("不能添加自己为好友")
            friendOf(user.user_id, friend.user_id) != null -> fail("对方已经是您的好友")
            else -> {
                messages += StubServer.Message(
                    (messages.maxOfOrNull { it.id } ?: 0) + 1, 1, user.user_id, friend.user_id,
                    user.user_mobile, friend.user_mobile, "", 1, now()
                )
                ok("发送成功")
            }
        }
    },
    "/weilaixing/first/checkTrack" to { _, p ->
        val userId = p["user_id"]?.toIntOrNull()
        val friendId = p["fred_id"]?.toIntOrNull()
        val start = p["start_time"].orEmpty()
        val end = p["end_time"].orEmpty()
        val friendship = if (userId == null || friendId == null) null else friendOf(userId, friendId)
        val mayLook = userId == friendId ||
            friendship != null && (if (friendship.host_user_id == userId) friendship.host_look_guest else friendship.guest_look_host) == 1
        when {
            userId == null || friendId == null -> fail("参数错误")
            userId != friendId && friendship == null -> fail("对方不是您的好友")
            !mayLook -> fail("对方未允许您查看位置")
            else -> ok("成功", points.filter { it.user_id == friendId && it.create_time in start..end }
                .sortedBy { it.create_time }
                .map { mapOf("id" to it.id, "user_id" to it.user_id, "longitude" to it.longitude, "latitude" to it.latitude, "create_time" to it.create_time) })
        }
    },
    "/weilaixing/first/feedback" to { _, p ->
        val content = p["content"].orEmpty().trim()
        if (content.isEmpty()) fail("请输入反馈内容") else {
            feedbacks += Feedback(p["user_id"]?.toIntOrNull(), content, p["contact"].orEmpty(), now())
            ok("提交成功")
        }
    },
)

/** The friendship of the two users, whichever is the host. */
private fun StubServer.friendOf(a: Int, b: Int) = friendships.find {
    it.host_user_id == a && it.guest_user_id == b || it.host_user_id == b && it.guest_user_id == a
}
