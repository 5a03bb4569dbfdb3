package stubserver

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

/**
 * STAND-IN: a small working replacement for the app's backend (https://api.example,
 * https://position.service.example) and its ad server (http://203.0.113.10:8080), which can't be
 * had. In-memory state; every start() is a fresh server, so tests start one per test class or
 * test for a clean state.
 *
 * The setting: start() sets the System property `location.server` = "http://127.0.0.1:<port>";
 * LocationNetworkUtil then replaces the scheme and host of every request URL with it. It also sets
 * `http.proxyHost`/`http.proxyPort` to this server, so a direct Volley GET to the ad server
 * (ui.SplashActivity) arrives here as a proxy request. Routes match the URL path only, whatever the
 * host. stop() stops the server and puts the three properties back as they were.
 *
 * Requests: LocationNetworkUtil.sendPostSecret POSTs application/x-www-form-urlencoded (UTF-8), one
 * field per parameter, values as text; its `datas` map, when not empty, is one field `datas`
 * holding a JSON object. GET parameters come in the query string.
 * Replies: JSON {"code":200,"msg":"...","data":...}; a refused request gets code 400 and the msg
 * the app shows; an unknown path gets HTTP 404.
 *
 * Endpoints (path: parameters read -> data):
 *   /usercenter/weilaixing/visitorLogin: user_unique (device id) -> the device's user, new on the first call
 *   /usercenter/weilaixing/sendCode: mobile -> none; the code goes to smsOutbox[mobile] (no SMS gateway)
 *   /usercenter/weilaixing/bindMobile: mobile, code_key, user_unique -> the mobile's user (the device's
 *       visitor user takes the mobile when it is new); the device then belongs to that user; a code works once
 *   /usercenter/weilaixing/keyLogin: ali_token, user_unique -> as bindMobile, for the token's mobile;
 *       a number-auth token is "numberauth:<11-digit mobile>" (what the number-auth stand-in issues
 *       for the SIM's line number)
 *   /usercenter/weilaixing/askIp: version_create_time -> {"ip": the caller's address}
 *   /ytkapplicaton/selvanorLocation (GET): name, version, channel -> adConfig
 * User JSON (what UserInfo2 reads): {"user_id":1,"user_mobile":"","user_vip":0 (2 = permanent),
 *   "user_vipExpire":0 (epoch seconds)}
 *
 * Test hooks: smsOutbox (mobile -> last code), users (id -> User), devices (device id -> user id),
 * adConfig (JSON text; free use is off).
 * A new endpoint is one more entry in `routes`: path to { exchange, params -> ok(..) or fail(..) }.
 * Areas of the app keep their endpoints in their own files (StubServer.xxxRoutes(): Map of such
 * entries), added to `routes` in start(), and share the state below.
 *
 * Shared state: friendships (a host and a guest user; each side's remark for the other and
 * look permission, 1 = may see, 2 = may not), messages (type 1 friend request, 2 urgent help,
 * 3 system; status 1 pending, 2 agreed, 3 refused), points (uploaded locations), urgent (user id ->
 * urgent contact phones). Times are "yyyy-MM-dd HH:mm:ss".
 */
/** One endpoint: the exchange and its parameters give the reply's JSON text. */
typealias Route = (HttpExchange, Map<String, String>) -> String

class StubServer private constructor() {

    class User(val user_id: Int, var user_mobile: String = "", var user_vip: Int = 0, var user_vipExpire: Long = 0)
    class Friendship(
        val id: Int, val host_user_id: Int, val guest_user_id: Int,
        var host_remark_guest: String = "", var guest_remark_host: String = "",
        var host_look_guest: Int = 1, var guest_look_host: Int = 1
    )
    class Message(
        val id: Int, val type: Int, val sendout_user_id: Int, val receive_user_id: Int,
        val sendout_phone: String, val receive_phone: String, val content: String,
        var status: Int, val create_time: String, var update_time: String = create_time
    )
    class Point(val id: Int, val user_id: Int, val longitude: String, val latitude: String, val place_str: String?, val create_time: String)

    val smsOutbox = ConcurrentHashMap<String, String>()
    val users = ConcurrentHashMap<Int, User>()
    val devices = ConcurrentHashMap<String, Int>()
    val friendships = CopyOnWriteArrayList<Friendship>()
    val messages = CopyOnWriteArrayList<Message>()
    val points = CopyOnWriteArrayList<Point>()
    val urgent = ConcurrentHashMap<Int, MutableList<String>>()
    /** base library (BaseApi.kt): mobile -> password, "<type>:<open id>" -> user id, order_no -> order */
    val passwords = ConcurrentHashMap<String, String>()
    val openIds = ConcurrentHashMap<String, Int>()
    val orders = ConcurrentHashMap<String, PayOrder>()
    /** base library: the member plans memberList serves */
    @Volatile var plans = PLANS
    /** 5.3 app (SelApi.kt): the WeChat pay switch: 0 off, 1 WeChat, 2 Lakala */
    @Volatile var wePaySwitch = 1
    /** 3.7 app (RenApi.kt): feedback sent */
    val feedbacks = CopyOnWriteArrayList<Feedback>()

    /** Now in the server's time format. */
    fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

    @Volatile
    var adConfig = """{
        "start_page":{"spread_screen":{"status":true,"times":3},"native_screen":{"status":false,"times":0}},
        "exit_page":{"spread_screen":{"status":false,"times":0},"native_screen":{"status":false,"times":0}},
        "alert_page":{"spread_screen":{"status":false,"times":0},"native_screen":{"status":true,"times":600}},
        "freeuse_page":{"spread_screen":{"status":false,"times":0},"native_screen":{"status":false,"times":0}},
        "freetrial_page":{"spread_screen":{"status":false,"times":0},"native_screen":{"status":true,"times":600}}}"""

    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    private val routes = mutableMapOf<String, Route>(
        "/usercenter/weilaixing/visitorLogin" to { _, p ->
            val device = p["user_unique"]
            if (device == null) fail("缺少设备号") else ok("登录成功", users[devices.getOrPut(device) { newUser().user_id }])
        },
        "/usercenter/weilaixing/sendCode" to { _, p ->
            val mobile = p["mobile"].orEmpty()
            if (!mobile.matches(MOBILE)) fail("手机号格式不正确") else {
                smsOutbox[mobile] = "%04d".format(Random.nextInt(10000))
                ok("发送成功")
            }
        },
        "/usercenter/weilaixing/bindMobile" to { _, p ->
            val mobile = p["mobile"].orEmpty()
            if (!smsOutbox.remove(mobile, p["code_key"].orEmpty())) fail("验证码错误") else login(mobile, p["user_unique"])
        },
        "/usercenter/weilaixing/keyLogin" to { _, p ->
            val token = p["ali_token"].orEmpty()
            val mobile = token.removePrefix("numberauth:")
            if (mobile == token || !mobile.matches(MOBILE)) fail("一键登录失败") else login(mobile, p["user_unique"])
        },
        "/usercenter/weilaixing/askIp" to { ex, _ -> ok("ok", mapOf("ip" to ex.remoteAddress.address.hostAddress)) },
        "/ytkapplicaton/selvanorLocation" to { _, _ -> ok("ok", JsonParser.parseString(adConfig)) },
    )

    private fun newUser() = User(users.size + 1).also { users[it.user_id] = it }

    /** The mobile's user logs in on the device. */
    private fun login(mobile: String, device: String?): String {
        val visitor = device?.let { devices[it] }?.let { users[it] }?.takeIf { it.user_mobile.isEmpty() }
        val user = users.values.find { it.user_mobile == mobile } ?: (visitor ?: newUser()).apply { user_mobile = mobile }
        device?.let { devices[it] = user.user_id }
        return ok("登录成功", user)
    }

    fun ok(msg: String, data: Any? = null): String = gson.toJson(mapOf("code" to 200, "msg" to msg, "data" to data))
    fun fail(msg: String, data: Any? = null): String = gson.toJson(mapOf("code" to 400, "msg" to msg, "data" to data))

    private fun form(text: String?) = text.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun handle(ex: HttpExchange) {
        val params = form(ex.requestURI.rawQuery) + form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val route = routes[ex.requestURI.path]
        val reply = (route?.invoke(ex, params) ?: fail("无此接口")).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (route == null) 404 else 200, reply.size.toLong())
        ex.responseBody.use { it.write(reply) }
    }

    private val before = PROPERTIES.associateWith { System.getProperty(it) }

    fun stop() {
        http.stop(0)
        before.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    companion object {
        private val PROPERTIES = listOf("location.server", "http.proxyHost", "http.proxyPort")
        private val MOBILE = Regex("1\\d{10}")

        fun start() = StubServer().apply {
            // routes of the app's other areas are added here
            routes += baseRoutes()
            routes += renRoutes()
            routes += selRoutes()
            http.createContext("/", ::handle)
            http.start()
            val port = http.address.port
            System.setProperty("location.server", "http://127.0.0.1:$port")
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", "$port")
        }
    }
}
