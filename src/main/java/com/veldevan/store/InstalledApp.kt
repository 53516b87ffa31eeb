package com.veldevan.store

/**
 * One installed package; lastUpdate is epoch milliseconds.
 */
data class InstalledApp(
    val pkg: String,
    val label: String,
    val versionName: String,
    val versionCode: Long,
    val system: Boolean,
    val lastUpdate: Long,
    /** Size of the installed APK in bytes; null when unknown. */
    val sizeBytes: Long?,
)
