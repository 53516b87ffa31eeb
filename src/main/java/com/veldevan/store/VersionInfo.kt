package com.veldevan.store

/** One uploaded version of an app, as the store lists it in its version history. */
data class VersionInfo(
    val versionName: String,
    val versionCode: Long,
    val size: Long,
    val sha256: String,
    val changelog: String,
    val uploadedAt: String,
    val download: String,
    val yanked: Boolean,
    val beta: Boolean,
)
