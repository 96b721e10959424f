// Stand-in for the servers the app calls, which can't be had here: the app's API
// (https://api.example/ncdex/API-MANDI/...), the news feed and images it hands out, the YouTube
// Data API's playlistItems and the store page. One HTTPS server on 127.0.0.1:443; stubs/hosts
// points those host names here. Users, devices and push tokens live in memory; the market content
// comes from data.json beside this file.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private val day = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val data by lazy { JSONObject(File("stubs/server/data.json").readText()) }
    private val users = mutableMapOf<String, JSONObject>()        // user id -> user
    private val devices = mutableMapOf<String, String>()          // device id -> user id
    /** Every request as (API call name or path, form fields), newest last. */
    val requests = mutableListOf<Pair<String, Map<String, String>>>()
    /** Clock times of the offer's daily window, "hh.mm" as the app reads them. */
    var offerStart: String = "00.00"
    var offerEnd: String = "24.00"
    /**
     * API calls answered with code 201, as when the service is down. "playlistItems" makes the video
     * feed fail and "Plan/offer" leaves User/init's offer without a code.
     */
    val refused = mutableSetOf<String>()
    /** Call types (FUTURE, CE, PE) left out of the calls, as on days without them. */
    val hiddenCallTypes = mutableSetOf<String>()
    /** The feed address Support/newsURL hands out: "" sends it empty, null leaves it out. */
    var newsUrl: String? = "https://api.example/ncdex/news.json"
    /** The version name the store page shows; data.json's unless set. */
    var storeVersion: String? = null
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stub.keystore", "target/stub-keystore.p12")).inputStream().use { keyStore.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, PASSWORD)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        try {
            server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                createContext("/") { exchange -> exchange.use { handle(it) } }
                // a thread per connection, so a client that connects and goes quiet holds up no other
                executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
                start()
            }
        } catch (e: BindException) {
            // already answering on this machine (another class loader of this JVM started it)
        }
    }

    private val PASSWORD = "changeit".toCharArray()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val form = parse(exchange.requestURI.rawQuery) + parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        synchronized(this) { requests.add(path.removePrefix("/ncdex/API-MANDI/") to form) }
        val (type, body) = when {
            path.startsWith("/ncdex/API-MANDI/") ->
                "application/json" to synchronized(this) { api(path.removePrefix("/ncdex/API-MANDI/"), form) }?.toString()
            path == "/ncdex/news.json" -> "application/json" to JSONObject().put("items", data.getJSONArray("news")).toString()
            path == "/youtube/v3/playlistItems" -> "application/json" to playlist(form).takeUnless { "playlistItems" in refused }
            path == "/store/apps/details" -> "text/html" to storePage()
            path.startsWith("/ncdex/images/") -> "image/" + path.substringAfterLast('.') to
                File("stubs/server/" + path.substringAfterLast('/')).takeIf { it.isFile }?.readBytes()
            else -> "text/plain" to null
        }
        val bytes = when (body) { is String -> body.toByteArray(); is ByteArray -> body; else -> null }
        exchange.responseHeaders.add("Content-Type", type)
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun parse(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun reply(code: String, message: String?, result: JSONArray? = null): JSONObject {
        val json = JSONObject().put("code", code)
        if (message != null) json.put("message", message)
        if (result != null) json.put("result", result)
        return json
    }

    private fun userOf(device: String?) = devices[device]?.let { users[it] }

    private fun api(call: String, form: Map<String, String>): JSONObject? {
        val device = form["deviceid"]
        if (call in refused) return reply("201", "The service is not available now")
        return when (call) {
            "User/alreadyRegistered" -> userOf(device)?.let { reply("200", null, JSONArray().put(it)) }
                ?: reply("201", "This device is not registered yet")
            "User/register" -> when {
                device.isNullOrEmpty() || devices.containsKey(device) -> reply("201", "This device already has an account")
                users.values.any { it.getString("UserEmail") == form["mail"] } -> reply("201", "This email is already registered")
                else -> {
                    // a new account has no paid time: it expired yesterday
                    val user = JSONObject().put("ID", (users.size + 1).toString()).put("UserName", form["name"])
                        .put("UserMobileNo", form["phone"]).put("UserEmail", form["mail"])
                        .put("AppExipiredDate", LocalDate.now().minusDays(1).format(day))
                    users[user.getString("ID")] = user
                    devices[device] = user.getString("ID")
                    reply("200", "Registered successfully", JSONArray().put(user))
                }
            }
            "User/accountRecovery" -> users.values.firstOrNull { it.getString("UserEmail") == form["mail"] }?.let { user ->
                devices.values.removeAll { it == user.getString("ID") }
                devices[device.orEmpty()] = user.getString("ID")
                reply("200", "Your account is recovered", JSONArray().put(user))
            } ?: reply("201", "No account has this email")
            "User/init" -> JSONObject()
                .put("account", userOf(device)?.let { reply("200", null, JSONArray().put(it)) } ?: reply("201", "Your account is not found on this device"))
                .put("offer", if ("Plan/offer" in refused) JSONObject() else offer())
            "User/oldUser" -> userOf(device)?.let { reply("200", null, JSONArray().put(it)) } ?: reply("201", "Details not found")
            "User/updateAccount" -> userOf(device)?.let { user ->
                user.put("UserName", form["name"]).put("UserEmail", form["mail"]).put("UserMobileNo", form["phone"])
                reply("200", "Account updated", JSONArray().put(user)).put("update", true)
            } ?: reply("201", "Details not found")
            "User/updateFirebaseId" -> if (devices.containsKey(device)) reply("200", "Sender id updated")
                else reply("201", "This device is not registered")
            "Payment/success" -> {
                val user = userOf(form["deviceID"])
                if (user == null || form["status"] != "success") reply("201", "Payment failed, your plan is not changed")
                else {
                    val expiry = LocalDate.parse(form["date"], day).plusDays(form["days"]!!.toDouble().toLong())
                    user.put("AppExipiredDate", expiry.format(day))
                    reply("200", "Payment received, your plan is valid till ${expiry.format(day)}")
                }
            }
            "Calls/calls" -> reply("200", null, JSONArray(calls().sortedByDescending { it.getString("created_on") }))
            "Calls/overallcalls" -> {
                val from = date(form["startdate"]); val to = date(form["enddate"])
                reply("200", null, JSONArray(calls().filter {
                    val on = LocalDate.parse(it.getString("created_on"), day)
                    from != null && to != null && !on.isBefore(from) && !on.isAfter(to)
                }))
            }
            "Calls/notification" -> reply("200", null, JSONArray(dated(data.getJSONArray("notifications"))))
            "Levels/levels" -> reply("200", null, data.getJSONArray("levels"))
            "Plan/plan" -> reply("200", null, data.getJSONArray("plans"))
            "Support/bankdetails" -> reply("200", null, data.getJSONArray("bankdetails"))
            "Support/about" -> reply("200", null, data.getJSONArray("about"))
            "Support/holiday" -> reply("200", null, data.getJSONArray("holidays"))
            "Support/support" -> reply("200", null, data.getJSONArray("support"))
            "Support/newsURL" -> reply("200", null, JSONArray().put(JSONObject().putOpt("newsurl", newsUrl)))
            else -> null
        }
    }

    /** "yyyy/MM/dd" or "y/M/d", as the performance screen sends them. */
    private fun date(text: String?): LocalDate? = text?.split('/')?.takeIf { it.size == 3 }
        ?.let { LocalDate.of(it[0].toInt(), it[1].toInt(), it[2].toInt()) }

    /** Items whose "daysAgo" becomes a created_on date counted back from today. */
    private fun dated(items: JSONArray) = (0 until items.length()).map {
        val item = JSONObject(items.getJSONObject(it).toString())
        item.put("created_on", LocalDate.now().minusDays(item.remove("daysAgo").toString().toLong()).format(day))
    }

    private fun calls() = dated(data.getJSONArray("calls")).filter { it.getString("call_type") !in hiddenCallTypes }.map {
        it.put("last_sms", LocalDate.parse(it.getString("created_on"), day).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + " 10:15 AM")
    }

    private fun offer(): JSONObject {
        val today = LocalDate.now().format(day)
        return reply("200", null, JSONArray().put(JSONObject(data.getJSONObject("offer").toString())
            .put("startdate", today).put("enddate", today).put("starttime", offerStart).put("endtime", offerEnd)))
    }

    private fun playlist(form: Map<String, String>): String {
        // An unknown playlistId yields an empty item list here, whereas YouTube answers with a 404
        // playlistNotFound error. Neither the key nor the required part parameter is checked.
        val items = data.getJSONObject("playlists").optJSONArray(form["playlistId"]) ?: JSONArray()
        // No upper bound is applied, unlike YouTube, which accepts at most 50 results per page.
        val max = form["maxResults"]?.toIntOrNull() ?: 5
        // Only "items" is returned, without YouTube's kind, etag, pageInfo or page tokens, so
        // paging never continues.
        return JSONObject().put("items", JSONArray((0 until minOf(max, items.length())).map { items.getJSONObject(it) })).toString()
    }

    /**
     * The page carries just four fact rows, all fixed except the version, far less than the
     * store's real page.
     */
    private fun storePage(): String {
        val facts = listOf("Updated" to "1 December 2026", "Size" to "6.1M", "Installs" to "10,000+",
            "Current Version" to (storeVersion ?: data.getString("storeVersion")))
        return "<html><body><div>" + facts.joinToString("") { (name, value) ->
            "<div class=\"hAyfc\"><div class=\"BgcNfc\">$name</div><span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">$value</span></div></span></div>"
        } + "</div></body></html>"
    }
}
