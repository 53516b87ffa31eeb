/*
 * When inStore is present, switches the view model to the Store tab and opens that app; a null
 * inStore makes this do nothing.
 */
package com.veldevan.store.ui

import com.veldevan.store.AppInfo
import com.veldevan.store.StoreViewModel
import com.veldevan.store.Tab

private class OpenStoreAppAction(
  private val inStore: AppInfo?,
  private val vm: StoreViewModel
) : () -> Unit {
  override fun invoke() {
    inStore?.let { store ->
        vm.tab = Tab.Store
        vm.open(store)
    }
  }
}
