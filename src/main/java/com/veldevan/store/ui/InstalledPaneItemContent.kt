/*
 * Draws one row of the installed-apps list as a clickable card showing an icon, the label, the
 * installed version and size, and a release date when one is known. The installed entry is matched
 * to a store entry by package name through storePkgs. That match decides where the icon comes
 * from, whether a click does anything and whether a release line appears. A click switches the
 * view model to the Store tab and then opens the matched app.
 */
package com.veldevan.store.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.veldevan.store.AppInfo
import com.veldevan.store.InstalledApp
import com.veldevan.store.StoreViewModel
import com.veldevan.store.Tab

private class InstalledPaneItemContent(
  private val items: List<InstalledApp>,
  private val storePkgs: Map<String, AppInfo>,
  private val vm: StoreViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val app = items[index]
        // Null when the installed package has no store entry: clicks then do nothing and the icon
        // is read from the installed package.
        val info = storePkgs[app.pkg]
        Card(
            onClick = {
                info?.let {
                    vm.tab = Tab.Store
                    vm.open(it)
                }
            },
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (info != null) StoreIcon(app.pkg, 46.dp) else LocalIcon(app.pkg, 46.dp)
                // weight(1f) lets the text column take all the width left between the 46 dp icon
                // and the trailing chevron.
                Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                    Text(app.label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                    // Size is shown in mebibytes with one decimal: 3,670,016 bytes / 1,048,576
                    // gives "  ·  3.5 MB". A null sizeBytes leaves the suffix empty, so the line
                    // ends at the version code.
                    val sizeTxt = app.sizeBytes?.let { "  ·  ${"%.1f MB".format(it / 1_048_576.0)}" } ?: ""
                    Text(
                        "installed ${app.versionName} · ${app.versionCode}$sizeTxt",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // ifBlank turns an empty or whitespace-only updatedAt into null, so both a
                    // missing store entry and a blank date skip the released line.
                    val releaseDate = info?.updatedAt?.ifBlank { null }
                    if (releaseDate != null) {
                        Text(
                            "released $releaseDate",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The chevron is decorative, with no content description, and it shows even on
                // rows whose click does nothing.
                Icon(Icons.Default.ChevronRight, contentDescription = null)
            }
        }
  }
}
