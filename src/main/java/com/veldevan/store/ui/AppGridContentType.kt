/*
 * Maps a grid position to the content type of the app at that index in items.
 */
package com.veldevan.store.ui

import com.veldevan.store.AppInfo

private class AppGridContentType(
  private val contentType: (AppInfo) -> Any?,
  private val items: List<AppInfo>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
