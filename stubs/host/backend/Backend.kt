// Stand-in for the exchange-rates backend at Lc.url, which can't be reached from here: a small
// working HTTP server on a loopback socket. It keeps prices, history, deals, phones, news, images
// and sent notifications in memory, starts from stubs/host/data (seed.json and images/), and
// computes every answer from that state and from what was posted to it.
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class Backend {
    private val seed = JSONObject(resource("seed.json").toString(Charsets.UTF_8))
    val prices = rows("prices")
    val history = rows("history")
    val deals = rows("deals")
    val mobiles = rows("mobiles")
    val news = rows("news")
    val notifications = ArrayList<Map<String, String>>()
    var version = seed.getString("version")
    var ad: JSONObject? = seed.optJSONObject("ad")
    private val images = HashMap<String, ByteArray>()
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val url = "http://127.0.0.1:" + server.localPort + "/"

    init {
        for (name in listOf("phone.png", "news.png", "ad.png")) images[name] = resource("images/$name")
    }

    fun start() = apply {
        thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    fun stop() = server.close()

    // The app's HTTP client sends the path's Arabic and spaces as raw UTF-8, which the JDK's HTTP
    // server refuses, so requests are read here: the path is what lies between method and protocol.
    private fun serve(socket: Socket) = socket.use {
        val input = socket.getInputStream().buffered()
        val head = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }.toList()
        if (head.isEmpty()) return
        val length = head.firstOrNull { it.lowercase().startsWith("content-length:") }?.substringAfter(":")?.trim()?.toInt() ?: 0
        val body = input.readNBytes(length).toString(Charsets.UTF_8)
        val (status, type, content) = try {
            answer(head[0].substringBefore(" "), head[0].substringAfter(" ").substringBeforeLast(" "), body)
        } catch (e: Exception) {
            Triple(500, "text/plain", e.toString())
        }
        val bytes = if (content is ByteArray) content else content.toString().toByteArray(Charsets.UTF_8)
        val output = socket.getOutputStream()
        output.write(("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\nContent-Type: $type; charset=utf-8\r\nContent-Length: ${bytes.size}\r\n" +
            "Connection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
        output.write(bytes)
        output.flush()
    }

    private fun line(input: InputStream): String {
        val bytes = generateSequence { input.read().takeIf { it >= 0 } }.takeWhile { it != '\n'.code }.map { it.toByte() }
        return bytes.toList().toByteArray().toString(Charsets.UTF_8).removeSuffix("\r")
    }

    private fun resource(name: String) = Backend::class.java.classLoader!!.getResourceAsStream(name)!!.readBytes()

    private fun rows(key: String): MutableList<JSONObject> {
        val array = seed.getJSONArray(key)
        return MutableList(array.length()) { array.getJSONObject(it) }
    }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    private fun data(list: List<JSONObject>) = JSONObject().put("data", JSONArray(list)).toString()

    private fun newestFirst(list: List<JSONObject>) = list.sortedByDescending { it.getString("created_at") }

    private fun nextId(list: List<JSONObject>) = ((list.maxOfOrNull { it.getString("id").toInt() } ?: 0) + 1).toString()

    private fun number(text: String) = text.replace(",", "").trim().toDouble()

    private fun storeImage(name: String, base64: String): String {
        images[name] = Base64.getMimeDecoder().decode(base64)
        return name
    }

    private fun form(body: String): Map<String, String> {
        return body.split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }

    @Synchronized
    private fun answer(method: String, target: String, body: String): Triple<Int, String, Any> {
        // The city arrives as raw text or %-escaped.
        val path = URLDecoder.decode(target.substringBefore("?").replace("+", "%2B"), "UTF-8").removePrefix("/")
        val json = "application/json"
        val post = if (method == "POST") form(body) else emptyMap()
        return when {
            path == "api/dollar" -> Triple(200, json, data(prices))
            path.startsWith("api/dollar-") ->
                Triple(200, json, data(prices.filter { it.getString("country") == path.removePrefix("api/dollar-") }))
            path == "api/convert_currency" ->
                Triple(200, json, data(prices.filter { it.getString("type") == "5" || it.getString("type") == "9" }))
            path == "api/adsview" -> {
                val card = ad?.let { JSONObject(it.toString()) } ?: JSONObject()
                if (card.has("img") && !card.getString("img").startsWith("http")) card.put("img", url + card.getString("img"))
                Triple(200, json, card.toString())
            }
            path == "api/update_price_dollar" -> {
                val row = prices.firstOrNull { it.getString("id") == post["id"] }
                    ?: return Triple(404, "text/plain", "no price " + post["id"])
                val buy = post.getValue("buy")
                row.put("state", if (number(buy) > number(row.getString("buy"))) "1" else "0")
                row.put("buy", buy).put("sell", post.getValue("sell")).put("updated_at", now())
                history.add(JSONObject().put("id", row.getString("id")).put("buy", buy).put("created_at", row.getString("updated_at")))
                Triple(200, "text/plain", "تم تحديث السعر")
            }
            path.startsWith("api/history-") ->
                Triple(200, json, data(history.filter { it.getString("id") == path.removePrefix("api/history-") }
                    .sortedBy { it.getString("created_at") }))
            path == "api/get_deals" -> Triple(200, json, data(newestFirst(deals)))
            path.startsWith("api/get_deals-") ->
                Triple(200, json, data(newestFirst(deals.filter { it.getString("address") == path.removePrefix("api/get_deals-") })))
            path == "api/new_de/" || path == "api/new_de" -> {
                val deal = JSONObject().put("id", nextId(deals)).put("created_at", now())
                for (key in listOf("price", "amount", "phone", "address", "state")) deal.put(key, post.getValue(key))
                deals.add(deal)
                Triple(200, "text/plain", "تمت إضافة العرض")
            }
            path.startsWith("api/mobile-") ->
                Triple(200, json, data(mobiles.filter { it.getString("country") == path.removePrefix("api/mobile-") }))
            path == "api/add_mobile" -> {
                val id = nextId(mobiles)
                mobiles.add(JSONObject().put("id", id).put("name", post.getValue("name"))
                    .put("price", post.getValue("price")).put("country", post.getValue("country"))
                    .put("img", storeImage("mobile-$id.jpg", post.getValue("img"))))
                Triple(200, "text/plain", "تمت إضافة الهاتف")
            }
            path.startsWith("api/news-") ->
                Triple(200, json, data(newestFirst(news.filter { it.getString("country") == path.removePrefix("api/news-") })))
            path == "api/add_news" -> {
                // "null" is the app's word for a post without an image.
                val id = nextId(news)
                news.add(JSONObject().put("id", id).put("title", post.getValue("title"))
                    .put("country", post.getValue("country")).put("created_at", now())
                    .put("img", post.getValue("img").let { if (it == "null") it else storeImage("news-$id.jpg", it) }))
                Triple(200, "text/plain", "تمت إضافة الخبر")
            }
            path.startsWith("api/delete_news/") -> {
                val removed = news.removeAll { it.getString("id") == path.removePrefix("api/delete_news/") }
                if (removed) Triple(200, "text/plain", "تم الحذف") else Triple(404, "text/plain", "no news item")
            }
            path.startsWith("news-") -> {
                val item = news.firstOrNull { it.getString("id") == path.removePrefix("news-") }
                    ?: return Triple(404, "text/html", "<html><body>404</body></html>")
                Triple(200, "text/html", "<html><body><h1>" + item.getString("title") + "</h1><img src=\"" + url +
                    "images/" + item.getString("img") + "\"></body></html>")
            }
            path.startsWith("images/") -> {
                val image = images[path.removePrefix("images/")] ?: return Triple(404, "text/plain", "no image")
                Triple(200, if (path.endsWith(".png")) "image/png" else "image/jpeg", image)
            }
            path == "api/send_notify" -> {
                notifications.add(mapOf("notify" to "1", "op1" to post.getValue("title"), "op2" to post.getValue("descr")))
                Triple(200, "text/plain", "تم إرسال الإشعار")
            }
            path == "api/check_update" -> Triple(200, json, JSONObject.quote(version))
            else -> Triple(404, "text/plain", "no such call: $path")
        }
    }
}
