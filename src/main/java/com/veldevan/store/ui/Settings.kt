/*
 * Renders the settings screen: an account card, a notice while this app may not install packages,
 * preference rows, and a log-out button, plus three dialogs for log-out, the server address and a
 * password change. SettingsPane keeps dialog visibility, toggle values and form text in local
 * Compose state, and hands each committed change to StoreViewModel, which does the saving and the
 * network calls. Installer mode hides the server, password and toggle rows. The Res labels are the
 * display text itself, and getString and stringResource return their argument unchanged, so no
 * Android resource lookup takes place. The small composables at the end style the notice card, the
 * destructive button and the dialog text.
 */
package com.veldevan.store.ui

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.veldevan.store.Api
import com.veldevan.store.Installer
import com.veldevan.store.StoreViewModel
import com.veldevan.store.friendly
import kotlinx.coroutines.launch

// ── SETTINGS ─────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsPane(vm: StoreViewModel) {
    // The context serves both the permission check and the launch of the system settings screen
    // from the notice action.
    val context = LocalContext.current
    val pad = contentPadding()
    // This scope belongs to the composition, so a health or password call started from a dialog
    // button is cancelled if the pane leaves composition.
    val scope = rememberCoroutineScope()
    // The toggles are copied from vm.prefs once, because remember has no key here. Every change
    // writes both this state and the matching vm setter, which keeps the switch and the stored
    // preference aligned.
    var autoCheck by remember { mutableStateOf(vm.prefs.autoCheck) }
    var beta by remember { mutableStateOf(vm.prefs.betaChannel) }
    var logoutConfirm by remember { mutableStateOf(false) }
    var showChangePwd by remember { mutableStateOf(false) }
    var showServer by remember { mutableStateOf(false) }
    // The server field is reset to the stored address each time the dialog is opened from its row,
    // so text left from an earlier attempt does not carry over.
    var serverInput by remember { mutableStateOf(vm.prefs.server) }
    // Null means no error; a non-null value both shows the message under the field and marks the
    // field as in error.
    var serverError by remember { mutableStateOf<String?>(null) }
    // "Allow from this source" grant — re-checked whenever a scan of the device (one runs on every
    // resume) finishes or the refresh state changes.
    var canInstall by remember { mutableStateOf(Installer.canInstall(context)) }
    LaunchedEffect(vm.lastScan, vm.refreshing) { canInstall = Installer.canInstall(context) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = {})
        // Only the horizontal padding comes from contentPadding(); the top and bottom insets are
        // fixed here.
        LazyColumn(Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = pad, end = pad, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            // Account — user card with the sign-in button
            item { AccountCard(vm) }

            // Install notice — shown until installs from this source are allowed.
            if (!canInstall) item {
                // The action button is shown only on Android O (API 26) and later, because
                // ACTION_MANAGE_UNKNOWN_APP_SOURCES exists only from that level. On older devices
                // the card shows the text alone. The package: URI opens the per-app grant page for
                // this app.
                NoticeCard(
                    Icons.Filled.Info, Res.string.settings_install_notice,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O,
                    actionText = Res.getString(Res.string.settings_install_notice_action),
                    onAction = { context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${context.packageName}".toUri())) },
                )
            }

            // Preferences
            item {
                // Each row is an icon, a label and a click handler. In installer mode the list is
                // empty, so the card is drawn with no rows in it.
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Server + password rows are hidden in installer mode.
                    val rows: List<Triple<ImageVector, String, () -> Unit>> = if (vm.installerMode) emptyList() else listOf(
                        Triple(Icons.Filled.Dns, Res.string.settings_server) {
                            // Opening the dialog also clears any earlier error, so it starts from
                            // the saved address with no message.
                            serverInput = vm.prefs.server; serverError = null; showServer = true
                        },
                        Triple(Icons.Filled.Lock, Res.string.settings_change_password) { showChangePwd = true },
                    )
                    Card(shape = MaterialTheme.shapes.large) {
                        rows.forEachIndexed { i, (icon, labelRes, onClick) ->
                            val label = stringResource(labelRes)
                            Row(Modifier.fillMaxWidth().clickableRow(onClick).padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Icon(icon, label, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                Spacer(Modifier.width(14.dp))
                                Text(label, Modifier.weight(1f).semantics { contentDescription = label })
                            }
                            // Dividers go only between rows: with two rows, index 0 gets one and
                            // index 1 (lastIndex) does not.
                            if (i < rows.lastIndex) HorizontalDivider()
                        }
                    }

                    // Autocheck + Beta channel — store mode only.
                    if (!vm.installerMode) {
                        Card(shape = MaterialTheme.shapes.large) {
                            val autocheckLabel = stringResource(Res.string.settings_autocheck)
                            // Tapping anywhere on the row flips the local value first and then
                            // passes the new value on. The Switch takes the value it is handed, so
                            // both paths leave autoCheck and vm in the same state.
                            Row(Modifier.fillMaxWidth().clickableRow { autoCheck = !autoCheck; vm.setAutoCheck(autoCheck) }
                                .padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(autocheckLabel, Modifier.weight(1f).semantics { contentDescription = autocheckLabel })
                                Switch(checked = autoCheck, onCheckedChange = { autoCheck = it; vm.setAutoCheck(it) })
                            }
                            HorizontalDivider()
                            val betaLabel = stringResource(Res.string.settings_beta_channel)
                            // Uses the same pattern as the auto-check row: flip the value, then
                            // send the new value to vm.setBetaChannel.
                            Row(Modifier.fillMaxWidth().clickableRow { beta = !beta; vm.setBetaChannel(beta) }
                                .padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(betaLabel, Modifier.weight(1f).semantics { contentDescription = betaLabel })
                                Switch(checked = beta, onCheckedChange = { beta = it; vm.setBetaChannel(it) })
                            }
                        }
                    }
                }
            }

            // Log out — only when signed in.
            if (vm.loggedIn) item {
                DestructiveButton(Icons.AutoMirrored.Filled.ExitToApp, Res.string.settings_logout) { logoutConfirm = true }
            }
        }
    }
    // The dialogs sit outside the list and appear whenever their flag is set. Confirming closes
    // the dialog before vm.signOut runs, and dismissing changes nothing.
    if (logoutConfirm) {
        AlertDialog(
            onDismissRequest = { logoutConfirm = false },
            confirmButton = { TextButton(onClick = { logoutConfirm = false; vm.signOut() }) { RowText(Res.string.settings_logout) } },
            dismissButton = { TextButton(onClick = { logoutConfirm = false }) { RowText(Res.string.common_cancel) } },
            title = { RowText(Res.string.settings_logout) },
            text = { RowText(Res.string.settings_logout_confirm) })
    }
    if (showServer) {
        AlertDialog(
            onDismissRequest = { showServer = false },
            confirmButton = {
                TextButton(onClick = {
                    // Only a reachable server is saved; otherwise the dialog stays with the error.
                    scope.launch {
                        // Any exception from the health probe is caught by runCatching. Success
                        // saves the address and closes the dialog; failure keeps the dialog open
                        // with the friendly() text, and the next edit of the field clears that
                        // text.
                        runCatching { Api.health(serverInput.trim()) }
                            .onSuccess { vm.setServer(serverInput); showServer = false }
                            .onFailure { serverError = friendly(it) }
                    }
                }) { RowText(Res.string.common_save) }
            },
            dismissButton = { TextButton(onClick = { showServer = false }) { RowText(Res.string.common_cancel) } },
            title = { RowText(Res.string.settings_server) },
            text = {
                Column {
                    OutlinedTextField(serverInput, { serverInput = it; serverError = null },
                        label = { Placeholder(Res.string.settings_server) },
                        supportingText = { serverError?.let { RowText(it) } },
                        isError = serverError != null, singleLine = true)
                }
            })
    }
    if (showChangePwd) {
        // These fields are remembered inside the if block, so they are dropped when the dialog
        // closes, and each opening starts with both fields empty.
        var oldPwd by remember { mutableStateOf("") }
        var newPwd by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showChangePwd = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The first lambda handles success and the second failure; both report
                        // through vm.message. The dialog closes only once the call has finished,
                        // whatever its outcome.
                        vm.changePassword(oldPwd, newPwd).fold(
                            { vm.message = "密码已修改" },
                            { vm.message = friendly(it) })
                        showChangePwd = false
                    }
                }) { RowText(Res.string.common_save) }
            },
            dismissButton = { TextButton(onClick = { showChangePwd = false }) { RowText(Res.string.common_cancel) } },
            title = { RowText(Res.string.settings_change_password) },
            text = {
                Column {
                    OutlinedTextField(oldPwd, { oldPwd = it },
                        label = { Placeholder(Res.string.settings_old_password) },
                        visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(newPwd, { newPwd = it },
                        label = { Placeholder(Res.string.settings_new_password) },
                        visualTransformation = PasswordVisualTransformation(), singleLine = true)
                }
            })
    }
}

// ── HELPERS ──────────────────────────────────────────────────────────

private fun Modifier.clickableRow(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/** Labels of the settings screen. */
object Res {
    // The lowercase nested object lets call sites read Res.string.name, following the Android
    // resource style.
    @Suppress("ClassName")
    object string {
        const val settings_install_notice = "尚未允许本应用安装应用，安装和更新前请先在系统设置中允许"
        const val settings_install_notice_action = "去设置"
        const val settings_server = "服务器地址"
        const val settings_change_password = "修改密码"
        const val settings_autocheck = "每天自动检查更新"
        const val settings_beta_channel = "接收内测版本"
        const val settings_logout = "退出登录"
        const val settings_logout_confirm = "确定要退出登录吗？"
        const val settings_old_password = "原密码"
        const val settings_new_password = "新密码"
        const val common_save = "保存"
        const val common_cancel = "取消"
    }

    // Returns its argument as is, because each Res.string constant is already the final label
    // text.
    fun getString(text: String): String = text
}

/**
 * A composable with the same shape as getString that also returns its argument unchanged; calls
 * stay in the style of an Android resource lookup.
 */
@Composable
fun stringResource(text: String): String = text

/** A highlighted notice, with an action button when [showAction] is true. */
@Composable
fun NoticeCard(icon: ImageVector, text: String, showAction: Boolean, actionText: String, onAction: () -> Unit) {
    // The secondary-container colours mark the card as a notice rather than a normal settings
    // card.
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null content description makes the icon decorative, so accessibility services read
            // only the text.
            Icon(icon, null, tint = MaterialTheme.colorScheme.onSecondaryContainer)
            Spacer(Modifier.width(12.dp))
            Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            if (showAction) TextButton(onClick = onAction) { Text(actionText) }
        }
    }
}

@Composable
fun DestructiveButton(icon: ImageVector, text: String, onClick: () -> Unit) {
    // Error and onError colours mark the action as destructive. The button fills the row, and its
    // icon is decorative.
    Button(
        onClick, Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = MaterialTheme.colorScheme.onError,
        ),
    ) {
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text)
    }
}

/**
 * RowText and Placeholder both wrap a plain Text; they only give dialog text and field labels a
 * name of their own.
 */
@Composable
fun RowText(text: String) = Text(text)

/** A text field's label. */
@Composable
fun Placeholder(text: String) = Text(text)
