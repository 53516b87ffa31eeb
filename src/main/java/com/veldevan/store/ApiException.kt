/*
 * Exception carrying a numeric code alongside its message text.
 */
package com.veldevan.store

class ApiException(val code: Int, message: String) : Exception(message)
