/*
 * Renders the version-history section of the app detail list. Each entry of app.versions becomes a
 * row whose tags and trailing action come from comparing its versionCode with localCode, the
 * installed code, or null when the app is not installed. Both buttons call vm.installVersion with
 * that row's version and are disabled while vm.progress holds an entry for app.pkg. A footnote
 * follows the rows when any listed version is older than the installed one.
 */
package com.veldevan.store.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.veldevan.store.AppInfo
import com.veldevan.store.StoreViewModel
import com.veldevan.store.formatSize

/** "Version history" — one row per uploaded version (newest first), with tags, and either an
 *  in-use label for the installed version or a button that installs that version. */
@Composable
fun LazyItemScope.AppDetailPaneVersionsItem(app: AppInfo, localCode: Long?, vm: StoreViewModel) {
    Section("历史版本 · ${app.versions.size} 个") {
        app.versions.forEachIndexed { idx, v ->
            val isInstalled = localCode == v.versionCode
            val isDowngrade = localCode != null && localCode > v.versionCode
            Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("v${v.versionName}", style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.width(6.dp))
                        Text("(${v.versionCode})", color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelSmall)
                        // The latest tag goes by list position, not by the highest versionCode, so
                        // it is only right while versions stays sorted newest first.
                        if (idx == 0) { Spacer(Modifier.width(6.dp));
                            Tag("最新", MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer) }
                        if (isInstalled) { Spacer(Modifier.width(6.dp));
                            Tag("已安装", MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer) }
                        if (v.beta) { Spacer(Modifier.width(6.dp));
                            Tag("内测", MaterialTheme.colorScheme.tertiary, MaterialTheme.colorScheme.onTertiary) }
                    }
                    // take(16) keeps at most the first 16 characters of uploadedAt; shorter
                    // strings are shown whole.
                    Text("${formatSize(v.size)} · ${v.uploadedAt.take(16)}", color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelSmall)
                    // A blank changelog adds no line, so the row stays two lines tall.
                    if (v.changelog.isNotBlank())
                        Text(v.changelog, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.width(10.dp))
                if (isInstalled) {
                    Text("使用中", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                } else if (isDowngrade) {
                    // Any non-null progress entry for this package disables the button, and the
                    // install button below, in every row at once.
                    OutlinedButton({ vm.installVersion(app, v) }, enabled = vm.progress[app.pkg] == null) {
                        Icon(AppIcons.Download, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("降级到此版本")
                    }
                } else {
                    OutlinedButton({ vm.installVersion(app, v) }, enabled = vm.progress[app.pkg] == null) {
                        Icon(AppIcons.Download, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("安装此版本")
                    }
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
        // This holds exactly when at least one row above took the downgrade branch. It is never
        // true when the app is not installed.
        if (localCode != null && app.versions.any { it.versionCode < localCode }) {
            Spacer(Modifier.height(6.dp))
            Text("比当前版本更旧的版本无法直接安装 —— Android 不允许降级，需先卸载。",
                color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        }
    }
}
