/*
 * Renders the settings account card and the sign-in dialog, both reading and writing shared state
 * on StoreViewModel. AccountCard shows the user's name, role and visible category count when
 * model.loggedIn is true, and otherwise a button that sets model.showLogin. LoginDialog keeps its
 * three fields in local remembered state seeded from model.prefs and passes them to model.signIn
 * on confirm. Dismissing or cancelling only clears model.showLogin.
 */
package com.veldevan.store.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.veldevan.store.StoreViewModel

@Composable
internal fun AccountCard(model: StoreViewModel) {
    Card(modifier = Modifier.widthIn(max = 720.dp), shape = RoundedCornerShape(18.dp)) {
        Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // The display name falls back to the saved prefs username when user is null or has
                // no display name.
                Text(if (model.loggedIn) (model.user?.displayName ?: model.prefs.username) else "未登录", style = MaterialTheme.typography.titleMedium)
                // The role suffix depends only on isAdmin being exactly true, so a null user
                // counts as a regular user while the username part becomes empty.
                if (model.loggedIn) { Text((model.user?.username ?: "") + (if (model.user?.isAdmin == true) " · 管理员" else " · 普通用户"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall); Spacer(Modifier.height(4.dp)); Text("可见分类 ${model.categories.size} 个", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall) }
            }
            // When logged in, admins get an icon and others get nothing; when logged out, the
            // button opens the login dialog through the shared flag.
            if (model.loggedIn) { if (model.user?.isAdmin == true) { Icon(Icons.Default.AdminPanelSettings, null, tint = MaterialTheme.colorScheme.primary) } } else { Button(onClick = { model.showLogin = true }) { Text("登录") } }
        }
    }
}

/** 登录框：失败时留在框里，服务器的提示经 snackbar 显示。 */
@Composable
fun LoginDialog(model: StoreViewModel) {
    // remember seeds server and username once while the dialog stays in composition, so later
    // prefs changes don't refresh fields already shown.
    var server by remember { mutableStateOf(model.prefs.server) }
    var username by remember { mutableStateOf(model.prefs.username) }
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { model.showLogin = false },
        confirmButton = {
            TextButton(
                onClick = { model.signIn(server, username, password) {} },
                enabled = !model.loading,
            ) { Text("登录") }
        },
        dismissButton = { TextButton(onClick = { model.showLogin = false }) { Text("取消") } },
        title = { Text("登录商店") },
        text = {
            Column {
                OutlinedTextField(server, { server = it }, label = { Text("服务器地址") }, singleLine = true)
                OutlinedTextField(username, { username = it }, label = { Text("用户名") }, singleLine = true)
                OutlinedTextField(password, { password = it }, label = { Text("密码") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
            }
        },
    )
}
