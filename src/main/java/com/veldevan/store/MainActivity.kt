package com.veldevan.store

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Decorative logo, app name and spinner only; it takes no state or callbacks.
 */
@Composable
private fun Splash() {
    // 品牌闪屏：只显示图标 + 应用名 + 进度指示
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No content description because the app name is shown as text right below.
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
        // No progress value is given, so it spins until the splash leaves composition.
        CircularProgressIndicator(
            Modifier.size(26.dp),
            strokeWidth = 3.dp,
        )
    }
}
