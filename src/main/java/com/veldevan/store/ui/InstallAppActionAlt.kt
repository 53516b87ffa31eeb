/*
 * A no-argument action that asks the view model to install the captured inStore app.
 */
package com.veldevan.store.ui

import com.veldevan.store.AppInfo
import com.veldevan.store.StoreViewModel

private class InstallAppActionAlt(
  private val vm: StoreViewModel,
  private val inStore: AppInfo
) : () -> Unit {
  override fun invoke() {
    vm.install(inStore)
  }
}
