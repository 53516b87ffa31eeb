/*
 * Turns a list index into the key that key gives for the installed app there.
 */
package com.veldevan.store.ui

import com.veldevan.store.InstalledApp

private class InstalledPaneItemKey(
  private val key: (InstalledApp) -> Any,
  private val items: List<InstalledApp>
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
