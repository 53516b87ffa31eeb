package com.veldevan.store

private const val TAG = "VeldevanStore"

/**
 * Never returns null; a missing message falls back to a default or the class name.
 */
fun Throwable.friendly(): String = when (this) {
    is ApiException -> message ?: "请求失败"
    is java.net.SocketTimeoutException -> "连接超时，检查服务器地址或网络"
    is java.net.ConnectException -> "无法连接服务器，确认已在同一网络"
    is java.net.UnknownHostException -> "找不到服务器地址"
    else -> message ?: javaClass.simpleName
}
