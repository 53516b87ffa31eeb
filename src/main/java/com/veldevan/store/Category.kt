/*
 * Store category plus derived privacy and label properties.
 */
package com.veldevan.store

data class Category(
    val key: String,
    val name: String,
    val emoji: String,
    val visibility: String,
    val count: Int,
) {
    val isPrivate: Boolean get() = visibility == "private"
    /**
     * A blank emoji omits the prefix and its space.
     */
    val display: String get() = if (emoji.isBlank()) name else "$emoji $name"
}
