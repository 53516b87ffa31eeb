/*
 * A key function that ignores its argument and always returns null.
 */
package com.veldevan.store.ui

private object AppGridDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
