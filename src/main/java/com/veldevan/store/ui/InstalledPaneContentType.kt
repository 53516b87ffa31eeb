/*
 * Maps a list position to the content type of the installed app at that index.
 */
package com.veldevan.store.ui

import com.veldevan.store.InstalledApp

private class InstalledPaneContentType(
  private val contentType: (InstalledApp) -> Any?,
  private val items: List<InstalledApp>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
