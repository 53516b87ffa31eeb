/*
 * Acts as a singleton HTTP client for a store server's JSON API. Shared state (base URL, bearer
 * token, beta flag, SDK level) is read by every request. `open` builds each connection, `call`
 * sends it on the IO dispatcher and parses the reply, and the extension parsers turn the JSON into
 * model objects. `login` stores `base` and the token, which relative-path endpoints then need.
 * Non-2xx replies become `ApiException`.
 */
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
    /**
     * Stays empty until `login` assigns it. Relative paths resolve against it in `absolute`, so
     * endpoints called before login get an unusable URL.
     */
    @Volatile var base: String = ""
    @Volatile var token: String = ""
    @Volatile var beta: Boolean = false

    /** Query suffix with the device SDK and, for beta, the release channel. */
    @Volatile var sdkInt: Int = Build.VERSION.SDK_INT
    /**
     * With sdkInt 34 and beta on, first=true yields "?sdk=34&channel=beta". With first=false the
     * string starts with "&" so it can follow an existing query.
     */
    private fun channelParams(first: Boolean = true): String {
        val q = if (first) "?" else "&"
        return q + "sdk=" + sdkInt + (if (beta) "&channel=beta" else "")
    }

    /**
     * Whitespace-only values count as unset.
     */
    fun configured() = base.isNotBlank() && token.isNotBlank()

    fun absolute(path: String): String =
        if (path.startsWith("http")) path else base.trimEnd('/') + path

    /**
     * Returns an unconnected connection; the caller writes any body and reads the response. The
     * Authorization header is added only when auth is requested and a token exists.
     */
    internal fun open(path: String, method: String, auth: Boolean): HttpURLConnection {
        val c = URL(absolute(path)).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 10000
        c.readTimeout = 30000
        c.instanceFollowRedirects = true
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("User-Agent", "VeldevanStore/${BuildConfig.VERSION_NAME}")
        if (auth && token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
        return c
    }

    /** Opens a GET connection with the bearer token, for an API path or an absolute URL. */
    fun openAuthed(path: String): HttpURLConnection = open(path, "GET", auth = true)

    /**
     * Runs the whole exchange on Dispatchers.IO. The connection is disconnected in finally on both
     * success and failure.
     */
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
            // Reading responseCode sends the request, so the body has to be written before this
            // line.
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            // errorStream can be null for an error without a body; text then becomes "".
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                // runCatching absorbs non-JSON error bodies. A missing or blank "detail" falls
                // back to a message such as "HTTP 404".
                val msg = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                throw ApiException(code, msg?.ifBlank { null } ?: "HTTP $code")
            }
            // An empty 2xx body yields an empty object, so optJSONArray lookups later return null
            // and map to empty lists.
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally { c.disconnect() }
    }

    // ---- endpoints ----

    suspend fun login(serverUrl: String, username: String, password: String): Pair<String, UserInfo> {
        val body = JSONObject().put("username", username).put("password", password)
            .put("client", "app")
        // Uses the given server URL directly because base is not set yet; auth is off since there
        // is no token.
        val r = call(serverUrl.trimEnd('/') + "/api/v1/auth/login", "POST", body, auth = false)
        // base is assigned before the token is read from the reply.
        base = serverUrl.trimEnd('/'); token = r.getString("token")
        return token to userInfo(r.getJSONObject("user"))
    }

    suspend fun me(): UserInfo = userInfo(call("/api/v1/auth/me").getJSONObject("user"))

    private fun userInfo(u: JSONObject) = UserInfo(
        u.optString("username"), u.optString("display_name"), u.optString("role"),
        u.optJSONArray("categories").mapObjects { it.category() }
    )

    suspend fun categories(): List<Category> =
        call("/api/v1/categories").optJSONArray("categories").mapObjects { it.category() }

    /**
     * Example: query "a b", no category, sdkInt 34, beta off gives "/api/v1/apps?sdk=34&q=a+b".
     * URLEncoder encodes the space as "+", and blank filters are left out.
     */
    suspend fun apps(query: String? = null, category: String? = null): List<AppInfo> {
        val ps = mutableListOf<String>()
        if (!query.isNullOrBlank()) ps.add("q=" + URLEncoder.encode(query, "UTF-8"))
        if (!category.isNullOrBlank()) ps.add("category=" + URLEncoder.encode(category, "UTF-8"))
        val qs = ps.joinToString("&")
        val path = "/api/v1/apps" + channelParams() + (if (qs.isEmpty()) "" else "&$qs")
        return call(path).optJSONArray("apps").mapObjects { it.appInfo() }
    }

    /**
     * Unlike apps, only the beta channel is added here, with no sdk parameter.
     */
    suspend fun detail(pkg: String): AppInfo =
        call("/api/v1/apps/$pkg" + if (beta) "?channel=beta" else "").appInfo()

    /** Server decides which of `installed` (pkg -> code) have upgrades. */
    suspend fun checkUpdates(installed: Map<String, Long>, device: JSONObject): List<AppInfo> {
        // Each entry becomes {"package": p, "versionCode": c} in the request's "installed" array.
        val arr = JSONArray(); installed.forEach { (p, c) ->
            arr.put(JSONObject().put("package", p).put("versionCode", c))
        }
        val body = JSONObject().put("installed", arr).put("device", device)
            .put("channel", if (beta) "beta" else "stable")
        return call("/api/v1/check-updates", "POST", body).optJSONArray("updates").mapObjects { it.appInfo() }
    }

    /** Update for this app itself, or null when none is available. */
    suspend fun selfUpdate(): AppInfo? {
        // A reply without "available" is treated as no update.
        val r = call("/api/v1/self-update" + channelParams())
        return if (r.optBoolean("available")) r.getJSONObject("app").appInfo() else null
    }

    suspend fun changePassword(old: String, new: String) {
        call("/api/v1/auth/change-password", "POST",
            JSONObject().put("old_password", old).put("new_password", new))
    }

    /** Reachability + version check of an arbitrary server. */
    suspend fun health(serverUrl: String): String = withContext(Dispatchers.IO) {
        // Bypasses open: sends no token or custom headers and uses 6-second timeouts. An error
        // status makes inputStream throw an IOException rather than ApiException. A missing
        // "version" returns "?".
        val c = URL(serverUrl.trimEnd('/') + "/health").openConnection() as HttpURLConnection
        c.connectTimeout = 6000; c.readTimeout = 6000
        try {
            val t = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            JSONObject(t).optString("version", "?")
        } finally { c.disconnect() }
    }
}

// ----- parsing helpers -----

private fun JSONObject.category() = Category(
    key = optString("key"),
    name = optString("name"),
    emoji = optString("emoji"),
    visibility = optString("visibility", "public"),
    count = optInt("count", 0),
)

/**
 * Missing strings become "" and missing numbers 0. category and categoryName become null when
 * blank. min_sdk, target_sdk and installed_version_code become null when absent or JSON null,
 * since isNull is true for both.
 */
private fun JSONObject.appInfo(): AppInfo = AppInfo(
    pkg = optString("package"),
    name = optString("name"),
    summary = optString("summary"),
    description = optString("description"),
    developer = optString("developer"),
    category = optString("category").ifBlank { null },
    categoryName = optString("category_name").ifBlank { null },
    categoryEmoji = optString("category_emoji"),
    versionName = optString("version_name"),
    versionCode = optLong("version_code"),
    size = optLong("size"),
    sha256 = optString("sha256"),
    minSdk = if (isNull("min_sdk")) null else optInt("min_sdk"),
    targetSdk = if (isNull("target_sdk")) null else optInt("target_sdk"),
    changelog = optString("changelog"),
    downloads = optInt("downloads"),
    updatedAt = optString("updated_at"),
    beta = optBoolean("beta", false),
    versions = optJSONArray("versions").mapObjects {
        VersionInfo(
            versionName = it.optString("version_name"),
            versionCode = it.optLong("version_code"),
            size = it.optLong("size"),
            sha256 = it.optString("sha256"),
            changelog = it.optString("changelog"),
            uploadedAt = it.optString("uploaded_at"),
            download = it.optString("download"),
            yanked = it.optBoolean("yanked", false),
            beta = it.optBoolean("beta", false),
        )
    },
    installedVersionCode = if (isNull("installed_version_code")) null
    else optLong("installed_version_code"),
)

/** Map the objects of a JSONArray through [f], skipping non-object entries and null results; a missing array yields an empty list. */
private fun <T> JSONArray?.mapObjects(f: (JSONObject) -> T?): List<T> {
    if (this == null) return emptyList()
    return buildList {
        // optJSONObject returns null for non-object entries, so those and any null result of f are
        // skipped without failing.
        for (i in 0 until length()) optJSONObject(i)?.let(f)?.let { add(it) }
    }
}
