package com.veldevan.store

import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Veldevan Store client for the store server's REST API. */
object Api {
    @Volatile var base: String = ""
    @Volatile var token: String = ""
    @Volatile var beta: Boolean = false

    /** Query suffix with the device SDK and, for beta, the release channel. */
    @Volatile var sdkInt: Int = Build.VERSION.SDK_INT
    private fun channelParams(first: Boolean = true): String {
        val q = if (first) "?" else "&"
        return q + "sdk=" + sdkInt + (if (beta) "&channel=beta" else "")
    }

    fun configured() = base.isNotBlank() && token.isNotBlank()

    fun absolute(path: String): String =
        if (path.startsWith("http")) path else base.trimEnd('/') + path

    internal fun open(path: String, method: String, auth: Boolean): HttpURLConnection {
        val c = URL(absolute(path)).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 10000
        c.readTimeout = 30000
        c.instanceFollowRedirects = true
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("User-Agent", "VeldevanStore/1.5.1")
        if (auth && token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
        return c
    }

    /** Opens a GET connection with the bearer token, for an API path or an absolute URL. */
    fun openAuthed(path: String): HttpURLConnection = open(path, "GET", auth = true)

    private suspend fun call(
        path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true
    ): JSONObject = withContext(Dispatchers.IO) {
        val c = open(path, method, auth)
        try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                val msg = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                throw ApiException(code, msg?.ifBlank { null } ?: "HTTP $code")
            }
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally { c.disconnect() }
    }

    // ---- endpoints ----

    suspend fun login(serverUrl: String, username: String, password: String): Pair<String, UserInfo> {
        base = serverUrl.trimEnd('/'); token = ""
        val body = JSONObject().put("username", username).put("password", password)
            .put("client", "app")
        val r = call("/api/v1/auth/login", "POST", body, auth = false)
        token = r.getString("token")
        return token to userInfo(r.getJSONObject("user"))
    }

    suspend fun me(): UserInfo = userInfo(call("/api/v1/auth/me").getJSONObject("user"))

    private fun userInfo(u: JSONObject) = UserInfo(
        u.optString("username"), u.optString("display_name"), u.optString("role"),
        u.optJSONArray("categories").mapObjects { category(it) }
    )

    suspend fun categories(): List<Category> =
        call("/api/v1/categories").optJSONArray("categories").mapObjects { category(it) }

    suspend fun apps(query: String? = null, category: String? = null): List<AppInfo> {
        val ps = mutableListOf<String>()
        if (!query.isNullOrBlank()) ps.add("" + URLEncoder.encode(query, "UTF-8"))
        if (!category.isNullOrBlank()) ps.add("category=" + URLEncoder.encode(category, "UTF-8"))
        val qs = ps.joinToString("&")
        val path = "/api/v1/apps" + channelParams() + (if (qs.isEmpty()) "" else "&$qs")
        return call(path).optJSONArray("apps").mapObjects { appInfo(it) }
    }

    suspend fun detail(pkg: String): AppInfo =
        appInfo(call("/api/v1/apps/$pkg" + if (beta) "?channel=beta" else ""))

    /** Server decides which of `installed` (pkg -> code) have upgrades. */
    suspend fun checkUpdates(installed: Map<String, Long>, device: JSONObject): List<AppInfo> {
        val arr = JSONArray(); installed.forEach { (p, c) ->
            arr.put(JSONObject().put("package", p).put("versionCode", c))
        }
        val body = JSONObject().put("installed", arr).put("device", device)
            .put("channel", if (beta) "beta" else "stable")
        return call("/api/v1/check-updates", "POST", body).optJSONArray("updates").mapObjects { appInfo(it) }
    }

    /** Update for this app itself, or null when none is available. */
    suspend fun selfUpdate(): AppInfo? {
        val r = call("/api/v1/self-update" + channelParams())
        return if (r.optBoolean("available")) appInfo(r.getJSONObject("app")) else null
    }

    suspend fun changePassword(old: String, new: String) {
        call("/api/v1/auth/change-password", "POST",
            JSONObject().put("old_password", old).put("new_password", new))
    }

    /** Reachability + version check of an arbitrary server. */
    suspend fun health(serverUrl: String): String = withContext(Dispatchers.IO) {
        val c = URL(serverUrl.trimEnd('/') + "/health").openConnection() as HttpURLConnection
        c.connectTimeout = 6000; c.readTimeout = 6000
        try {
            val t = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            JSONObject(t).optString("version", "?")
        } finally { c.disconnect() }
    }
}
