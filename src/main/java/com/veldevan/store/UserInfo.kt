package com.veldevan.store

/** The signed-in user, with the private categories they may see. */
data class UserInfo(
    val username: String,
    val displayName: String,
    val role: String,
    val categories: List<Category>,
) {
    val isAdmin: Boolean get() = role == "admin"
}
