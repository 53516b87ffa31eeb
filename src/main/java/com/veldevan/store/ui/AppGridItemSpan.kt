/*
 * Turns a per-app span lambda into a per-index one: it looks up items[index] and calls span with
 * the grid's span scope as its receiver.
 */
package com.veldevan.store.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.veldevan.store.AppInfo

private class AppGridItemSpan(
  private val span: (LazyGridItemSpanScope.(AppInfo) -> GridItemSpan),
  private val items: List<AppInfo>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
    return span(scope, items[index])
  }
}
