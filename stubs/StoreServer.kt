/*
 * Stand-in for the store server: the REST API that Api.kt calls (under /api/v1, plus /health),
 * written from the app's calls alone. It serves the catalogue of stubs/catalogue.json from memory,
 * on 127.0.0.1, for the tests and the launcher. Run alone: main(port).
 */
package com.veldevan.store.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the store's REST API over the JDK HttpServer from a catalogue JSON that is read once and
 * kept in memory. Each request passes from handle to route, which picks a branch by path; a Fail
 * becomes its status code with a detail message, and any other exception becomes a 400. Logins
 * issue random tokens into an in-memory map. caller refuses tokens it does not know with a 401, so
 * revokeTokens logs every client out. Requests for the catalogue, app details, self-update and
 * check-updates record each client's beta choice, keyed by its Authorization header or else its
 * address, and a download that names no version follows that choice. Categories are visible if
 * public or listed for the user, and apps whose category is empty or unknown stay visible to
 * everyone. A password change edits only the in-memory catalogue, never the file.
 */
class StoreServer private constructor(private val http: HttpServer, private val data: JSONObject) {
    private class Fail(val code: Int, message: String) : Exception(message)
    private class Reply(val type: String, val body: ByteArray)

    private val tokens = ConcurrentHashMap<String, String>()   // token -> username
    private val betaChannel = ConcurrentHashMap<String, Boolean>()   // client -> beta, as its last catalogue request named
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun stop() = http.stop(0)

    /** Ends every session, as an expired login would. */
    fun revokeTokens() = tokens.clear()

    private fun objects(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
    private val users get() = objects(data.getJSONArray("users"))
    private val apps get() = objects(data.getJSONArray("apps"))

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: Fail) {
            ex.sendJson(e.code, JSONObject().put("detail", e.message)); return
        } catch (e: Exception) {
            ex.sendJson(400, JSONObject().put("detail", "请求有误：${e.message}")); return
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(200, reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun HttpExchange.sendJson(code: Int, o: JSONObject) {
        val b = o.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, b.size.toLong())
        responseBody.use { it.write(b) }
    }

    private fun json(o: JSONObject) = Reply("application/json", o.toString().toByteArray())

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val post = ex.requestMethod == "POST"
        val body = if (post) JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }) else JSONObject()
        val user = caller(ex)
        val beta = q["channel"] == "beta"
        // The client, by its token or else its address; its last catalogue request names its channel.
        val client = ex.requestHeaders.getFirst("Authorization") ?: ex.remoteAddress.address.hostAddress
        val sdk = q["sdk"]?.toIntOrNull() ?: Int.MAX_VALUE
        return when {
            path == "/health" -> json(JSONObject().put("status", "ok").put("version", data.getString("version")))
            path == "/api/v1/auth/login" && post -> {
                val u = users.find { it.getString("username") == body.optString("username") }
                if (u == null || u.getString("password") != body.optString("password")) throw Fail(401, "用户名或密码错误")
                val token = UUID.randomUUID().toString()
                tokens[token] = u.getString("username")
                json(JSONObject().put("token", token).put("user", userJson(u)))
            }
            path == "/api/v1/auth/me" -> json(JSONObject().put("user", userJson(user ?: throw Fail(401, "未登录"))))
            path == "/api/v1/auth/change-password" && post -> {
                val u = user ?: throw Fail(401, "未登录")
                if (u.getString("password") != body.optString("old_password")) throw Fail(400, "原密码不正确")
                if (body.optString("new_password").isBlank()) throw Fail(400, "新密码不能为空")
                u.put("password", body.getString("new_password"))
                json(JSONObject().put("ok", true))
            }
            path == "/api/v1/categories" -> json(JSONObject().put("categories", JSONArray(
                visibleCategories(user).map { c ->
                    JSONObject(c.toString()).put("count", visibleApps(user).count { it.optString("category") == c.getString("key") })
                })))
            path == "/api/v1/apps" -> {
                betaChannel[client] = beta
                val text = q["q"]?.lowercase()
                json(JSONObject().put("apps", JSONArray(visibleApps(user)
                    .filter { a -> q["category"].let { it == null || a.optString("category") == it } }
                    .filter { a -> text == null || listOf("name", "summary", "package").any { a.optString(it).lowercase().contains(text) } }
                    .mapNotNull { a -> current(a, beta, sdk)?.let { appJson(a, it) } })))
            }
            path == "/api/v1/check-updates" && post -> {
                val channelBeta = body.optString("channel") == "beta"
                betaChannel[client] = channelBeta
                val deviceSdk = body.optJSONObject("device")?.optInt("sdkInt", Int.MAX_VALUE) ?: Int.MAX_VALUE
                val installed = objects(body.optJSONArray("installed")).associate { it.getString("package") to it.getLong("versionCode") }
                json(JSONObject().put("updates", JSONArray(visibleApps(user)
                    .filter { it.getString("package") != SELF && it.getString("package") in installed }
                    .mapNotNull { a ->
                        val have = installed.getValue(a.getString("package"))
                        current(a, channelBeta, deviceSdk)?.takeIf { it.getLong("version_code") > have }
                            ?.let { appJson(a, it).put("installed_version_code", have) }
                    })))
            }
            path == "/api/v1/self-update" -> {
                betaChannel[client] = beta
                val a = apps.find { it.getString("package") == SELF }
                val v = a?.let { current(it, beta, sdk) }
                json(JSONObject().put("available", v != null).apply { if (v != null) put("app", appJson(a, v)) })
            }
            path.startsWith("/api/v1/download/") -> {
                val parts = path.removePrefix("/api/v1/download/").split('/')
                val a = app(user, parts[0])
                val v = if (parts.size > 1) releases(a).find { it.getLong("version_code") == parts[1].toLongOrNull() }
                else current(a, betaChannel[client] == true, Int.MAX_VALUE) ?: current(a, true, Int.MAX_VALUE)
                Reply("application/vnd.android.package-archive", apk(a, v ?: throw Fail(404, "没有这个版本")))
            }
            path.startsWith("/api/v1/apps/") && path.endsWith("/icon") ->
                Reply("image/png", icon(app(user, path.removePrefix("/api/v1/apps/").removeSuffix("/icon")).getString("package")))
            path.startsWith("/api/v1/apps/") -> {
                betaChannel[client] = beta
                val a = app(user, path.removePrefix("/api/v1/apps/"))
                val list = releases(a).filter { beta || !it.optBoolean("beta") }
                json(appJson(a, list.firstOrNull() ?: throw Fail(404, "应用没有可用版本"))
                    .put("versions", JSONArray(list.map { versionJson(a, it) })))
            }
            else -> throw Fail(404, "未找到")
        }
    }

    /** The signed-in user; a token that the server does not know is refused. */
    private fun caller(ex: HttpExchange): JSONObject? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val name = tokens[token] ?: throw Fail(401, "登录已失效，请重新登录")
        return users.find { it.getString("username") == name }
    }

    private fun visibleCategories(user: JSONObject?) = objects(data.getJSONArray("categories")).filter {
        it.getString("visibility") == "public" ||
            user?.getJSONArray("categories")?.let { allowed -> (0 until allowed.length()).any { i -> allowed.getString(i) == it.getString("key") } } == true
    }

    private fun visibleApps(user: JSONObject?): List<JSONObject> {
        val keys = visibleCategories(user).map { it.getString("key") }
        val all = objects(data.getJSONArray("categories")).map { it.getString("key") }
        return apps.filter { a -> a.optString("category").let { it.isEmpty() || it !in all || it in keys } }
    }

    private fun app(user: JSONObject?, pkg: String) =
        visibleApps(user).find { it.getString("package") == pkg } ?: throw Fail(404, "应用不存在")

    /** Versions that can be had, newest first; yanked ones never. */
    private fun releases(a: JSONObject) = objects(a.getJSONArray("versions"))
        .filter { !it.optBoolean("yanked") }.sortedByDescending { it.getLong("version_code") }

    private fun current(a: JSONObject, beta: Boolean, sdk: Int) =
        releases(a).firstOrNull { (beta || !it.optBoolean("beta")) && it.optInt("min_sdk", 1) <= sdk }

    private fun userJson(u: JSONObject) = JSONObject().put("username", u.getString("username"))
        .put("display_name", u.getString("display_name")).put("role", u.getString("role"))
        .put("categories", JSONArray(objects(data.getJSONArray("categories")).filter { c ->
            (0 until u.getJSONArray("categories").length()).any { u.getJSONArray("categories").getString(it) == c.getString("key") }
        }))

    private fun versionJson(a: JSONObject, v: JSONObject): JSONObject {
        val bytes = apk(a, v)
        return JSONObject().put("version_name", v.getString("version_name")).put("version_code", v.getLong("version_code"))
            .put("size", bytes.size).put("sha256", sha256(bytes)).put("changelog", v.optString("changelog"))
            .put("uploaded_at", v.optString("uploaded_at")).put("beta", v.optBoolean("beta"))
            .put("download", "/api/v1/download/${a.getString("package")}/${v.getLong("version_code")}")
    }

    private fun appJson(a: JSONObject, v: JSONObject): JSONObject {
        val cat = objects(data.getJSONArray("categories")).find { it.getString("key") == a.optString("category") }
        val o = JSONObject()
        listOf("package", "name", "summary", "description", "developer", "category").forEach { o.put(it, a.optString(it)) }
        val ver = versionJson(a, v)
        listOf("version_name", "version_code", "size", "sha256", "changelog", "beta").forEach { o.put(it, ver.get(it)) }
        return o.put("category_name", cat?.getString("name") ?: "").put("category_emoji", cat?.optString("emoji") ?: "")
            .put("min_sdk", v.opt("min_sdk")).put("target_sdk", v.opt("target_sdk"))
            .put("downloads", a.optInt("downloads")).put("updated_at", v.optString("uploaded_at"))
    }

    companion object {
        const val SELF = "com.veldevan.store"

        fun start(port: Int = 0, catalogue: File = File("stubs/catalogue.json")): StoreServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = StoreServer(http, JSONObject(catalogue.readText()))
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        /** The APK's bytes, made from the package and version. */
        fun apk(a: JSONObject, v: JSONObject): ByteArray {
            // The bytes only repeat this one text line up to a length that grows with the version
            // code, so they are not the ZIP archive that an Android APK is and cannot be
            // installed; the size and sha256 that versionJson reports are still computed from
            // these same bytes, so they match what a download serves.
            val line = "${a.getString("package")} ${v.getLong("version_code")}\n".toByteArray()
            return ByteArray(150_000 + 1_000 * v.getInt("version_code")) { line[it % line.size] }
        }

        fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

        /** A 48x48 PNG in one colour made from the package name. */
        fun icon(pkg: String): ByteArray {
            val rgb = pkg.hashCode() and 0xffffff
            val row = ByteArray(1 + 48 * 3) { if (it == 0) 0 else (rgb shr (8 * (2 - (it - 1) % 3))).toByte() }
            val pixels = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { d -> repeat(48) { d.write(row) } } }
            val out = ByteArrayOutputStream()
            val d = DataOutputStream(out)
            fun chunk(type: String, body: ByteArray) {
                d.writeInt(body.size); val tb = type.toByteArray() + body; d.write(tb)
                d.writeInt(CRC32().apply { update(tb) }.value.toInt())
            }
            d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(48); writeInt(48); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
            chunk("IDAT", pixels.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}

fun main(args: Array<String>) {
    val server = StoreServer.start(args.firstOrNull()?.toInt() ?: 18611)
    println("store server stand-in on ${server.url}")
}
