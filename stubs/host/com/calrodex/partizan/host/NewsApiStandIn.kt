// Stand-in for the app's news API (https://news-api.example), which cannot be had here: a small
// working server on a free loopback port, serving the paths of AppNetworkService from the data
// file stubs/news-api/data.json. Lists are filtered and paged from the request's parameters;
// posted comments, ratings, deletions and reports are kept in memory for the server's life.
// start() points the app at it through the system property partizan.api.url.
package com.calrodex.partizan.host

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

object NewsApiStandIn {
    private val dataDir = File(System.getProperty("partizan.api.data") ?: "stubs/news-api")
    private val data: JsonObject = JsonParser.parseString(File(dataDir, "data.json").readText()).asJsonObject
    private val startedAt = System.currentTimeMillis()

    /** The API settings sent with every news answer; a test may change them. */
    val settings: JsonObject = data.getAsJsonObject("settings")
    val news: List<JsonObject> = data.getAsJsonArray("news").map { dated(it.asJsonObject) }
    private val bonus: List<JsonObject> = data.getAsJsonArray("bonus").map { dated(it.asJsonObject) }
    val comments: MutableList<JsonObject> = data.getAsJsonArray("comments").map { dated(it.asJsonObject) }.toMutableList()
    val reports = ArrayList<String>()
    val requests = ArrayList<String>()
    /** While false every call answers 503, as a server that is down. */
    @Volatile
    var available = true
    /** While false the news answers carry no bonus list. */
    @Volatile
    var bonusListSent = true
    var baseUrl = ""
        private set
    private var server: HttpServer? = null

    @Synchronized
    fun start(): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { exchange -> handle(exchange) }
                start()
            }
            baseUrl = "http://127.0.0.1:${server!!.address.port}"
        }
        System.setProperty("partizan.api.url", baseUrl)
        return baseUrl
    }

    /** An item's age is given in minutes in the data file; its date is counted back from now. */
    private fun dated(item: JsonObject): JsonObject {
        val minutes = item.remove("minutesAgo")?.asLong ?: 0
        item.addProperty(if (item.has("message")) "timestamp" else "date", startedAt - minutes * 60_000)
        return item
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val params = query(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        synchronized(this) { requests.add("${exchange.requestMethod} ${URLDecoder.decode(exchange.requestURI.toString(), "UTF-8")}") }
        if (!available) return send(exchange, 503, "text/plain", "unavailable".toByteArray())
        try {
            val answer: Any? = synchronized(this) {
                when {
                    path == "/via/api/v5/news" -> news(params)
                    path == "/via/api/v5/comments" -> commentsOf(params)
                    path == "/via/api/v5/comment" -> postComment(body)
                    path.startsWith("/via/api/v5/comment/") -> rateComment(path.substringAfterLast('/'), body)
                    path == "/via/api/admin/v1/comment" -> deleteComment(body)
                    path == "/via/api/v5/issue" -> { reports.add(body); "ok" }
                    path == "/via/api/v5/video" -> data.getAsJsonObject("videos").get(params["url"])?.asString?.let { absolute(it) }
                    path.startsWith("/images/") -> File(dataDir, "images/" + path.substringAfterLast('/')).takeIf { it.isFile }
                    else -> null
                }
            }
            when (answer) {
                null -> send(exchange, 404, "text/plain", "not found".toByteArray())
                is File -> send(exchange, 200, "image/png", answer.readBytes())
                is String -> send(exchange, 200, "text/plain", answer.toByteArray())
                else -> send(exchange, 200, "application/json", Gson().toJson(answer).toByteArray())
            }
        } catch (e: Exception) {
            send(exchange, 500, "text/plain", e.toString().toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun list(value: String?): Set<String> =
        value.orEmpty().split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()

    private fun strings(item: JsonObject, key: String): List<String> =
        item.getAsJsonArray(key)?.map { it.asString } ?: emptyList()

    private fun str(item: JsonObject, key: String) = item.get(key)?.asString.orEmpty().lowercase()

    /** Image and video paths of the data file are made absolute on this server. */
    private fun absolute(value: String) = if (value.startsWith("/")) baseUrl + value else value

    private fun out(item: JsonObject): JsonObject {
        val copy = item.deepCopy()
        copy.addProperty("image", absolute(item.get("image")?.asString.orEmpty()))
        copy.add("images", JsonArray().apply { strings(item, "images").forEach { add(absolute(it)) } })
        copy.add("videos", JsonArray().apply { strings(item, "videos").forEach { add(absolute(it)) } })
        copy.addProperty("scCount", comments.count { it.get("newsId").asLong == item.get("id").asLong && !it.get("isDeleted").asBoolean })
        return copy
    }

    private fun news(params: Map<String, String>): JsonObject {
        val answer = JsonObject()
        // Source icons in the sources JSON are made absolute on this server too.
        val sent = settings.deepCopy()
        sent.addProperty("sourcesJson", settings.get("sourcesJson")?.asString.orEmpty().replace("\"/images/", "\"$baseUrl/images/"))
        answer.add("settings", sent)
        params["id"]?.let { id ->
            val item = news.firstOrNull { it.get("id").asString == id } ?: return answer
            answer.add("news", out(item))
            return answer
        }
        val tags = list(params["tag"])
        val categories = list(params["c"])
        val subcategories = list(params["sc"])
        val sources = list(params["s"])
        val ids = list(params["ids"])
        val videoIds = list(params["v"])
        val relatedTags = news.filter { item -> strings(item, "videos").any { it.substringAfterLast('/').lowercase() in videoIds } }
            .flatMap { strings(it, "tags") }.map { it.lowercase() }.toSet()
        var found = news.filter { item ->
            (tags.isEmpty() || strings(item, "tags").any { it.lowercase() in tags }) &&
                (categories.isEmpty() || str(item, "category") in categories) &&
                (subcategories.isEmpty() || str(item, "subcategory") in subcategories) &&
                (params["r"] == null || str(item, "region") == params["r"]) &&
                (sources.isEmpty() || str(item, "source") in sources) &&
                (params["ids"] == null || item.get("id").asString in ids) &&
                (params["v"] == null || strings(item, "tags").any { it.lowercase() in relatedTags }) &&
                (params["nt"] != "notifications" || item.get("notificationSent")?.asBoolean == true) &&
                (params["nt"] != "trending" || item.get("date").asLong >= System.currentTimeMillis() - (params["period"]?.toLong() ?: 48) * 3_600_000)
        }.sortedByDescending { it.get("date").asLong }
        if (params["nt"] == "trending") found = found.sortedByDescending { it.get("visits")?.asInt ?: 0 }
        val limit = params["l"]?.toInt() ?: 20
        val page = found.drop(((params["p"]?.toInt() ?: 1) - 1) * limit).take(limit)
        answer.addProperty("results", page.size)
        answer.add("newsList", JsonArray().apply { page.forEach { add(out(it)) } })
        if (bonusListSent) answer.add("bonusList2", JsonArray().apply { bonus.forEach { add(out(it)) } })
        return answer
    }

    private fun commentsOf(params: Map<String, String>): JsonArray {
        val limit = params["l"]?.toInt() ?: 50
        val page = comments.filter { it.get("newsId").asString == params["id"] && !it.get("isDeleted").asBoolean }
            .sortedByDescending { it.get("timestamp").asLong }
            .drop(((params["p"]?.toInt() ?: 1) - 1) * limit).take(limit)
        return JsonArray().apply { page.forEach { add(it) } }
    }

    private fun comment(body: String): JsonObject? {
        val id = JsonParser.parseString(body).asJsonObject.get("id")?.asLong
        return comments.firstOrNull { it.get("id").asLong == id }
    }

    private fun postComment(body: String): String {
        val comment = JsonParser.parseString(body).asJsonObject
        val id = (comments.maxOfOrNull { it.get("id").asLong } ?: 0) + 1
        comment.addProperty("id", id)
        comment.addProperty("timestamp", System.currentTimeMillis())
        comment.addProperty("isDeleted", false)
        comments.add(comment)
        return id.toString()
    }

    private fun rateComment(action: String, body: String): String? {
        val key = mapOf("like" to "likesCount", "dislike" to "dislikesCount", "flag" to "flagCount")[action] ?: return null
        val comment = comment(body) ?: return null
        comment.addProperty(key, (comment.get(key)?.asInt ?: 0) + 1)
        return "ok"
    }

    private fun deleteComment(body: String): String? {
        val comment = comment(body) ?: return null
        comment.addProperty("isDeleted", true)
        return "ok"
    }
}
