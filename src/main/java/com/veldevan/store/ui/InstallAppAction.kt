/*
 * A no-argument click action that asks the view model to install store.
 */
package com.veldevan.store.ui

import com.veldevan.store.AppInfo
import com.veldevan.store.StoreViewModel

private class InstallAppAction(
  private val vm: StoreViewModel,
  private val store: AppInfo
) : () -> Unit {
  override fun invoke() {
    vm.install(store)
  }
}
