/*
 * Reads installed packages through PackageManager and turns them into either a package-to-version
 * map or InstalledApp rows sorted by label. Single-package helpers look up a version, start the
 * app, open its uninstall screen or load its icon. Version codes come from longVersionCode on API
 * 28 and later, and from the older int versionCode below that. The object keeps no state, so each
 * call queries PackageManager again.
 */
package com.veldevan.store

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Scans installed apps and builds the device info JSON. */
object Installed {

    suspend fun scanVersions(ctx: Context): Map<String, Long> = withContext(Dispatchers.IO) {
        val pm = ctx.packageManager
        // A failed package query becomes an empty list, so callers get an empty map rather than an
        // exception.
        val pkgs = runCatching {
            @Suppress("DEPRECATION")
            pm.getInstalledPackages(0)
        }.getOrDefault(emptyList())
        // LinkedHashMap keeps the packages in the order PackageManager returned them.
        val out = LinkedHashMap<String, Long>()
        pkgs.forEach { p ->
            out[p.packageName] = if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else p.versionCode.toLong()
        }
        out
    }

    suspend fun scan(ctx: Context): List<InstalledApp> = withContext(Dispatchers.IO) {
        val pm = ctx.packageManager
        val pkgs = runCatching {
            @Suppress("DEPRECATION")
            pm.getInstalledPackages(0)
        }.getOrDefault(emptyList())
        // Packages without applicationInfo are dropped. The rest are sorted by lowercased label,
        // so ordering ignores case.
        pkgs.mapNotNull { p ->
            val ai = p.applicationInfo ?: return@mapNotNull null
            // Only preinstalled apps that never got an update count as system; an updated system
            // app is treated as user-installed.
            val system = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
            InstalledApp(
                pkg = p.packageName,
                label = runCatching { pm.getApplicationLabel(ai).toString() }.getOrDefault(p.packageName),
                versionName = p.versionName ?: "",
                versionCode = if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else p.versionCode.toLong(),
                system = system,
                lastUpdate = p.lastUpdateTime,
                sizeBytes = ai.sourceDir?.let { java.io.File(it).length() }?.takeIf { it > 0 },
            )
        }.sortedBy { it.label.lowercase() }
    }

    /**
     * Gives null when the package is not installed or the lookup throws.
     */
    fun versionCodeOf(ctx: Context, pkg: String): Long? = runCatching {
        val info = ctx.packageManager.getPackageInfo(pkg, 0)
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }.getOrNull()

    fun launch(ctx: Context, pkg: String): Boolean {
        // Returns false without starting anything when the package has no launcher activity.
        val intent = ctx.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        // NEW_TASK lets this start from a non-Activity context.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        return true
    }

    fun uninstall(ctx: Context, pkg: String) {
        val intent = android.content.Intent(android.content.Intent.ACTION_DELETE).apply {
            data = android.net.Uri.parse("package:$pkg")
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }

    /** The installed package's launcher icon; null when it is not installed. */
    fun icon(ctx: Context, pkg: String): ImageBitmap? = runCatching {
        ctx.packageManager.getApplicationIcon(pkg).toBitmap().asImageBitmap()
    }.getOrNull()

    /** How long ago [millis] was: 刚刚, N 分钟前, N 小时前 or N 天前. */
    fun formatRelative(millis: Long): String {
        // Integer division truncates: 90 minutes ago gives "1 小时前", and 3000 minutes gives "2 天前".
        // A future timestamp makes minutes negative, which shows as 刚刚.
        val minutes = (System.currentTimeMillis() - millis) / 60_000
        return when {
            minutes < 1 -> "刚刚"
            minutes < 60 -> "$minutes 分钟前"
            minutes < 24 * 60 -> "${minutes / 60} 小时前"
            else -> "${minutes / (24 * 60)} 天前"
        }
    }

    /**
     * "android" combines the release string with the API level as text, while sdkInt carries the
     * same level as a number.
     */
    fun deviceJson(ctx: Context, prefs: Prefs): JSONObject = JSONObject()
        .put("id", prefs.deviceId)
        .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        .put("sdkInt", Build.VERSION.SDK_INT)
        .put("storeVersion", BuildConfig.VERSION_NAME)
}
