package com.veldevan.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veldevan.store.AppInfo
import com.veldevan.store.Installed
import com.veldevan.store.StoreViewModel
import com.veldevan.store.formatSize

object AppIcons {
    val Download = Icons.Filled.Download
}

/** A titled block of the detail page. */
@Composable
fun Section(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/** One app's detail page: header, action, facts, description, changelog and version history. */
@Composable
fun AppDetailPane(model: StoreViewModel, app: AppInfo, showBack: Boolean) {
    val ctx = LocalContext.current
    // Read again after every scan, so an install or uninstall shows at once.
    val localCode = remember(app.pkg, model.installedCodes[app.pkg]) { Installed.versionCodeOf(ctx, app.pkg) }
    val pad = contentPadding()
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = pad, top = 8.dp, end = pad, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (showBack) item {
            IconButton(onClick = { model.open(null) }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StoreIcon(app.pkg, 72.dp)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(app.name, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.headlineSmall)
                        if (app.beta) {
                            Spacer(Modifier.width(6.dp))
                            Tag("内测", MaterialTheme.colorScheme.tertiary, MaterialTheme.colorScheme.onTertiary)
                        }
                    }
                    if (app.developer.isNotBlank()) {
                        Text(app.developer, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                    }
                    app.categoryName?.let {
                        Text("${app.categoryEmoji} $it".trim(), color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ActionButton(model, app, wide = true)
                if (localCode != null) {
                    OutlinedButton(
                        onClick = { Installed.uninstall(ctx, app.pkg) },
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                    ) {
                        Icon(Icons.Filled.Delete, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("卸载")
                    }
                }
            }
        }
        item {
            Section("应用信息") {
                listOfNotNull(
                    "版本" to "${app.versionName} (${app.versionCode})",
                    "大小" to formatSize(app.size),
                    "下载" to "${app.downloads} 次",
                    app.updatedAt.takeIf { it.isNotBlank() }?.let { "更新于" to it.take(16) },
                    app.minSdk?.let { "最低 SDK" to "$it" },
                    app.targetSdk?.let { "目标 SDK" to "$it" },
                ).forEach { (label, value) ->
                    Row(Modifier.padding(vertical = 3.dp)) {
                        Text(label, Modifier.width(88.dp), color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.bodyMedium)
                        Text(value, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        if (app.description.isNotBlank()) item {
            Section("简介") { Text(app.description, style = MaterialTheme.typography.bodyMedium) }
        }
        if (app.changelog.isNotBlank()) item {
            Section("更新内容") { Text(app.changelog, style = MaterialTheme.typography.bodyMedium) }
        }
        if (app.versions.isNotEmpty()) item { AppDetailPaneVersionsItem(app, localCode, model) }
    }
}
