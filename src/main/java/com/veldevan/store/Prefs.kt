/*
 * Wraps one private SharedPreferences file holding the server address, session token, user name,
 * update settings, a lazily created device id and a cache of installed version codes. Setters
 * write asynchronously with apply(), and getters fall back to defaults when a key is absent.
 */
package com.veldevan.store

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** 本地会话与设置持久化。 */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("monderstore", Context.MODE_PRIVATE)

    var server: String
        get() = sp.getString("server", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(v) = sp.edit().putString("server", v.trimEnd('/')).apply()

    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) = sp.edit().putString("token", v).apply()

    var username: String
        get() = sp.getString("username", "") ?: ""
        set(v) = sp.edit().putString("username", v).apply()

    var autoCheck: Boolean
        get() = sp.getBoolean("auto_check", true)
        set(v) = sp.edit().putBoolean("auto_check", v).apply()

    var betaChannel: Boolean
        get() = sp.getBoolean("beta_channel", false)
        set(v) = sp.edit().putBoolean("beta_channel", v).apply()

    /** 本机标识：为空时生成随机值并持久化。 */
    var deviceId: String
        get() {
            var v = sp.getString("device_id", "") ?: ""
            if (v.isBlank()) {
                // Keeps the first 18 characters of a random UUID, which are its first three hex
                // groups with their two hyphens; once written, the same id is returned on every
                // later read.
                v = UUID.randomUUID().toString().take(18)
                sp.edit().putString("device_id", v).apply()
            }
            return v
        }
        set(v) = sp.edit().putString("device_id", v).apply()

    /**
     * Removes only the token; the server and username stay stored.
     */
    fun clearSession() = sp.edit().remove("token").apply()

    /** 已安装应用缓存，按行存储"键 值"。 */
    fun loadInstalledCache(): Map<String, Long> {
        val raw = sp.getString("installed_cache", "") ?: ""
        if (raw.isEmpty()) return emptyMap()
        return buildMap {
            raw.splitToSequence(CACHE_SEP).forEach { line ->
                val i = line.lastIndexOf(' ')
                // Splits at the last space so keys may contain spaces: "a b 42" yields key "a b"
                // with 42, while lines with no space, a leading space only, or a non-numeric value
                // are dropped.
                if (i > 0) line.substring(i + 1).toLongOrNull()?.let { put(line.substring(0, i), it) }
            }
        }
    }

    fun saveInstalledCache(map: Map<String, Long>) {
        sp.edit().putString("installed_cache", map.entries.joinToString(CACHE_SEP) { "${it.key} ${it.value}" }).apply()
    }

    companion object { private const val CACHE_SEP = "\n"; const val DEFAULT_SERVER = "http://nas.example:18611" }
}
