@file:JvmName("StoreAppKt")

package com.veldevan.store

/**
 * Android keeps channels by ID; renaming adds a new channel.
 */
const val CHANNEL_UPDATES = "updates"

const val WORK_CHECK = "monderstore-daily-check"
