/*
 * Renders the grid cell at an index as an AppCard for items[index], using the shared view model;
 * the item scope goes unused.
 */
package com.veldevan.store.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.veldevan.store.AppInfo
import com.veldevan.store.StoreViewModel

private class AppGridItemContent(
  private val items: List<AppInfo>,
  private val vm: StoreViewModel
) : @Composable (LazyGridItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyGridItemScope, index: Int) {
    AppCard(vm, items[index])
  }
}
