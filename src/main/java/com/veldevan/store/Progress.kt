/*
 * Download progress per package; fraction is done/total clamped to 0..1, or 0 when total is zero.
 */
package com.veldevan.store

data class Progress(val done: Long, val total: Long, val installing: Boolean = false) {
    val fraction: Float get() = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
}
