/*
 * Turns a grid index into the key that key computes for the app at that position.
 */
package com.veldevan.store.ui

import com.veldevan.store.AppInfo

private class AppGridItemKey(
  private val key: (AppInfo) -> Any,
  private val items: List<AppInfo>
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
