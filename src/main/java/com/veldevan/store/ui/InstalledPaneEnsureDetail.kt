/*
 * A suspending effect body that calls ensureInstalledDetail on the view model and ignores the
 * coroutine scope it receives.
 */
package com.veldevan.store.ui

import com.veldevan.store.StoreViewModel

import kotlinx.coroutines.CoroutineScope

private class InstalledPaneEnsureDetail(private val vm: StoreViewModel) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    vm.ensureInstalledDetail()
  }
}
