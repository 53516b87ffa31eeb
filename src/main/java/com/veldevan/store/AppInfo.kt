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
