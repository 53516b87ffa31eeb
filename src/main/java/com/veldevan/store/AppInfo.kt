/*
 * Holds one app's store metadata, with defaults for fields the data may omit, builds its download
 * path from the package name, and formats byte counts as binary-unit strings with one decimal.
 */
package com.veldevan.store

/** Parsed from the store's JSON. */
data class AppInfo(
    val pkg: String,
    val name: String,
    val summary: String = "",
    val description: String = "",
    val developer: String = "",
    val category: String? = null,
    val categoryName: String? = null,
    val categoryEmoji: String = "",
    val versionName: String = "",
    val versionCode: Long = 0L,
    val size: Long = 0L,
    val sha256: String = "",
    val minSdk: Int? = null,
    val targetSdk: Int? = null,
    val changelog: String = "",
    val downloads: Int = 0,
    val updatedAt: String = "",
    val beta: Boolean = false,
    val versions: List<VersionInfo> = emptyList(),
    val installedVersionCode: Long? = null,
) {
    /** API download path for this package. */
    val downloadPath: String get() = "/api/v1/download/$pkg"
}

/** Human-readable size, e.g. 12_900_000 gives "12.3 MB". */
fun formatSize(bytes: Long): String = when {
    // Thresholds are powers of two checked from largest down, so 1L shl 30 (1_073_741_824) and
    // above reads as GB.
    bytes >= 1L shl 30 -> "%.1f GB".format(bytes / 1_073_741_824.0)
    // For example, 12_900_000 is below 2^30 but at least 1_048_576, giving 12.30…, shown as 12.3
    // MB.
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes / 1_048_576.0)
    // Counts from 1024 to 1_048_575 become KB, and anything smaller falls through to whole bytes.
    bytes >= 1L shl 10 -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}
