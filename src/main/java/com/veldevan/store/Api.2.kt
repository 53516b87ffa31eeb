package com.veldevan.store

import org.json.JSONArray
import org.json.JSONObject

// ----- parsing helpers -----

private fun JSONObject.category() = Category(
    key = optString("key"),
    name = optString("name"),
    emoji = optString("emoji"),
    visibility = optString("visibility", "public"),
    count = optInt("count", 0),
)

/**
 * Absent keys read as empty strings or zeros, and a blank category becomes null. min_sdk,
 * target_sdk and installed_version_code are checked with isNull first, so an absent or null value
 * stays null instead of reading as 0.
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
        // Each version takes the same empty and zero defaults, and yanked and beta are false when
        // absent.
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
        for (i in 0 until length()) optJSONObject(i)?.let(f)?.let { add(it) }
    }
}
