/*
 * Hosts the whole UI in one Compose tree driven by a single StoreViewModel: a splash while the
 * view model is booting, the store shell afterwards, and the login dialog layered on top whenever
 * showLogin is true. Because those fields are Compose state, changing them from the view model's
 * coroutines swaps the screen with no explicit navigation. Every resume asks the view model to
 * rescan installed packages, so returning from the system installer refreshes app statuses.
 */
package com.veldevan.store

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.veldevan.store.ui.LoginDialog
import com.veldevan.store.ui.StoreShell

/** 启动页：启动中显示闪屏，之后是商店外壳；需要时弹出登录框。 */
class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity through viewModels(), so a rotation reuses the same instance and its
     * loaded catalog.
     */
    private val vm: StoreViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 每日检查的通知在 Android 13 起需要用户允许。
        if (Build.VERSION.SDK_INT >= 33 && vm.prefs.autoCheck &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    if (vm.booting) Splash() else StoreShell(vm)
                    // Both branches sit in the same Surface, so the login dialog can appear over
                    // either the splash or the shell.
                    if (vm.showLogin) LoginDialog(vm)
                }
            }
        }
    }

    /** 从系统安装器回来时重新扫描本机并检查更新。 */
    override fun onResume() {
        super.onResume()
        // This also runs on the first resume right after onCreate, so a cold start scans installed
        // apps both here and through loadAll in the view model's init.
        vm.syncAfterInstall()
    }
}

/**
 * A static centred column of logo, app name and spinner; it reads no state and is replaced once
 * booting turns false.
 */
@Composable
private fun Splash() {
    // 品牌闪屏：只显示图标 + 应用名 + 进度指示
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_logo),
            contentDescription = null,
            modifier = Modifier.size(84.dp).clip(RoundedCornerShape(20.dp)),
        )
        Spacer(Modifier.height(18.dp))
        Text(
            "VeldevanStore",
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(18.dp))
        CircularProgressIndicator(
            Modifier.size(26.dp),
            strokeWidth = 3.dp,
        )
    }
}
