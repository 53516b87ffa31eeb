/*
 * A key function that ignores its input and always returns null.
 */
package com.veldevan.store.ui

private object InstalledPaneDefaultKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? {
    return null
  }
}
