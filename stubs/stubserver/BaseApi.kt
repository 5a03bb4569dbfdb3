package stubserver

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import kotlin.random.Random

/**
 * STAND-IN (part of StubServer, see its KDoc): the base library's endpoints: account login
 * (password; register and password reset with a code from smsOutbox; QQ open ids), member plans
 * and payments. It is a billing stand-in: every order it makes stays unpaid; only a test's own call
 * to markPaid pays one. No payment service is reached.
 *
 * Endpoints (path: parameters read -> data):
 *   /usercenter/weilaixing/register: mobile, code_key, password -> none; the mobile's account (new
 *       when no user has the mobile) gets the password; a mobile that has one is refused
 *   /usercenter/weilaixing/resetPwd: mobile, code_key, password -> none; the mobile's user must exist
 *   /usercenter/weilaixing/pwdLogin: mobile, password, user_unique -> the user; the device then
 *       belongs to that user
 *   /usercenter/weilaixing/checkRegister: openid, type (1 = QQ) -> "1" when the open id has an
 *       account, else "0"
 *   /usercenter/weilaixing/thirdRegister: openid, type -> the open id's user, new the first time
 *   /usercenter/weilaixing/thirdLogin: openid, type, user_unique -> the open id's user, as pwdLogin
 *   /weilaixing/charge/memberList: project -> plans [{now_price, original_price, id, name, describe,
 *       expire}], expire in days, PERMANENT_DAYS (36500) being the permanent plan; server order:
 *       1 month, 6 months, 12 months, permanent
 *   /usercenter/payment/aliPaymentAndroid, /weixinPaymentAndroid, /kaweixinPayment: PayBean2's
 *       fields (order_no "{name}_{plan id}_{user id}_{channel}_{ALI|WX}_{digits}_4", now_price, body,
 *       app_package_name, order_name, project) -> a new unpaid order (or the same order_no's one):
 *       {code: 0, message, order_no, orderInfo (the Alipay order string)}, plus for WeChat the PayReq
 *       fields appid, partnerid, prepayid, package, noncestr, timestamp, sign, and for Lakala
 *       counter_url; a blank order_no or a price <= 0 gives {code: 1, message: "签名失败"}, an order
 *       for no user the server knows {code: 1, message: "用户不存在"}
 *   /usercenter/payment/counter (GET): order_no -> {order_no, now_price, paid}: the cashier page that
 *       counter_url opens; it shows the order and pays nothing
 * Test hooks: markPaid(order_no); state passwords (mobile -> password), openIds ("type:openid" ->
 * user id), orders (order_no -> PayOrder), plans (PLANS unless a test sets others).
 */
class Plan(val now_price: Float, val original_price: Float, val id: Int, val name: String, val describe: String, val expire: Int)

class PayOrder(val order_no: String, val now_price: Float, val pay_type: String, val create_time: String, var paid: Boolean = false)

const val PERMANENT_DAYS = 36500

val PLANS = listOf(
    Plan(18f, 28f, 1, "月度会员", "1个月", 30),
    Plan(48f, 68f, 2, "半年会员", "6个月", 180),
    Plan(68f, 98f, 3, "年度会员", "12个月", 365),
    Plan(78f, 128f, 4, "永久会员", "终身", PERMANENT_DAYS),
)

/**
 * Test hook (no endpoint reaches it): the order is paid and its user (the 3rd `_` field of
 * order_no) gets its plan (the 2nd field): the plan's days from now or from the end of the
 * membership, and for the permanent plan also permanent membership (user_vip 2).
 */
fun StubServer.markPaid(order_no: String) {
    val order = requireNotNull(orders[order_no]) { "no order $order_no" }
    order.paid = true
    val fields = order_no.split('_')
    val user = fields.getOrNull(2)?.toIntOrNull()?.let { users[it] } ?: return
    val days = PLANS.find { it.id == fields.getOrNull(1)?.toIntOrNull() }?.expire ?: return
    if (days >= PERMANENT_DAYS) user.user_vip = 2
    user.user_vipExpire = maxOf(user.user_vipExpire, System.currentTimeMillis() / 1000) + days * 86400L
}

fun StubServer.baseRoutes(): Map<String, Route> = mapOf<String, Route>(
    "/usercenter/weilaixing/register" to { _, p ->
        val mobile = p["mobile"].orEmpty()
        val password = p["password"].orEmpty()
        when {
            password.isBlank() -> fail("请设置密码")
            passwords.containsKey(mobile) -> fail("该手机号已注册")
            !smsOutbox.remove(mobile, p["code_key"].orEmpty()) -> fail("验证码错误")
            else -> {
                if (users.values.none { it.user_mobile == mobile }) addUser().user_mobile = mobile
                passwords[mobile] = password
                ok("注册成功")
            }
        }
    },
    "/usercenter/weilaixing/resetPwd" to { _, p ->
        val mobile = p["mobile"].orEmpty()
        val password = p["password"].orEmpty()
        when {
            password.isBlank() -> fail("请设置密码")
            users.values.none { it.user_mobile == mobile } -> fail("该手机号未注册")
            !smsOutbox.remove(mobile, p["code_key"].orEmpty()) -> fail("验证码错误")
            else -> {
                passwords[mobile] = password
                ok("密码已重置")
            }
        }
    },
    "/usercenter/weilaixing/pwdLogin" to { _, p ->
        val mobile = p["mobile"].orEmpty()
        val user = users.values.find { it.user_mobile == mobile }
        if (user == null || passwords[mobile] != p["password"]) fail("手机号或密码错误") else loginUser(user, p["user_unique"])
    },
    "/usercenter/weilaixing/checkRegister" to { _, p ->
        val openId = p["openid"].orEmpty()
        if (openId.isBlank()) fail("缺少openid") else ok("成功", if (openIds.containsKey("${p["type"]}:$openId")) "1" else "0")
    },
    "/usercenter/weilaixing/thirdRegister" to { _, p ->
        val openId = p["openid"].orEmpty()
        if (openId.isBlank()) fail("缺少openid") else ok("注册成功", users[openIds.getOrPut("${p["type"]}:$openId") { addUser().user_id }])
    },
    "/usercenter/weilaixing/thirdLogin" to { _, p ->
        val user = openIds["${p["type"]}:${p["openid"]}"]?.let { users[it] }
        if (user == null) fail("账号未注册") else loginUser(user, p["user_unique"])
    },
    "/weilaixing/charge/memberList" to { _, p ->
        if (p["project"].isNullOrBlank()) fail("缺少项目") else ok("成功", plans)
    },
    "/usercenter/payment/aliPaymentAndroid" to { _, p -> order(p) { emptyMap() } },
    "/usercenter/payment/weixinPaymentAndroid" to { _, p ->
        order(p) { order ->
            val req = sortedMapOf(
                "appid" to "YOUR_WX_APP_ID",
                "partnerid" to "1900000000",
                "prepayid" to "wx" + digest(order.order_no + order.create_time).take(30),
                "package" to "Sign=WXPay",
                "noncestr" to digest(Random.nextLong().toString()).take(32),
                "timestamp" to (System.currentTimeMillis() / 1000).toString(),
            )
            // WeChat Pay gets prepayid from its own unified order and signs these fields with the
            // merchant's API key (MD5 or HMAC-SHA256). Here prepayid is cut from a SHA-256 of
            // order_no and create_time. Sign is the uppercased SHA-256 hex of the sorted key=value
            // pairs joined by &, with no key at all.
            req + ("sign" to digest(req.entries.joinToString("&")).uppercase())
        }
    },
    "/usercenter/payment/kaweixinPayment" to { ex, p ->
        order(p) { order ->
            val address = ex.localAddress
            mapOf(
                "counter_url" to "http://${address.address.hostAddress}:${address.port}/usercenter/payment/counter?order_no=" +
                    URLEncoder.encode(order.order_no, "UTF-8")
            )
        }
    },
    "/usercenter/payment/counter" to { _, p ->
        val order = orders[p["order_no"].orEmpty()]
        if (order == null) fail("订单不存在") else ok("待支付", mapOf("order_no" to order.order_no, "now_price" to order.now_price, "paid" to order.paid))
    },
)

private fun StubServer.addUser() = StubServer.User(users.size + 1).also { users[it.user_id] = it }

/** The user logs in on the device. */
private fun StubServer.loginUser(user: StubServer.User, device: String?): String {
    device?.let { devices[it] = user.user_id }
    return ok("登录成功", user)
}

private fun digest(text: String) =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * Makes the unpaid order of a payment request; [more] gives the pay type's own fields. The reply's
 * code is 200 either way; data.code says whether the order was made.
 */
private fun StubServer.order(p: Map<String, String>, more: (PayOrder) -> Map<String, String>): String {
    val orderNo = p["order_no"].orEmpty()
    val price = p["now_price"]?.toFloatOrNull() ?: 0f
    if (orderNo.isBlank() || price <= 0f) return ok("成功", mapOf("code" to 1, "message" to "签名失败"))
    if (orderNo.split('_').getOrNull(2)?.toIntOrNull()?.let { users[it] } == null) return ok("成功", mapOf("code" to 1, "message" to "用户不存在"))
    val payType = orderNo.split('_').getOrNull(4).orEmpty()
    val order = orders.getOrPut(orderNo) { PayOrder(orderNo, price, payType, now()) }
    // Alipay's app order string also carries charset, sign_type and version, nests out_trade_no,
    // total_amount and subject in a biz_content JSON, and is signed with the merchant's RSA key.
    // Here the fields stand flat and URL-encoded, and orderInfo's sign is the SHA-256 hex digest
    // of this string with no key.
    val content = listOf(
        "app_id" to "YOUR_ALIPAY_APP_ID",
        "method" to "alipay.trade.app.pay",
        "out_trade_no" to orderNo,
        "total_amount" to String.format(Locale.US, "%.2f", price),
        "subject" to p["order_name"].orEmpty(),
        "body" to p["body"].orEmpty(),
        "timestamp" to order.create_time,
    ).joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
    val data = mapOf(
        "code" to 0, "message" to "下单成功", "order_no" to orderNo,
        "orderInfo" to "$content&sign=${digest(content)}",
    ) + more(order)
    return ok("成功", data)
}
