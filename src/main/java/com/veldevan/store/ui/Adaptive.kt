package com.veldevan.store.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veldevan.store.Api
import com.veldevan.store.Installed
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Responsive helpers. */

enum class WidthClass { Compact, Medium, Expanded }

/** Store icons loaded in this process, by package. */
object IconCache {
    private val icons = ConcurrentHashMap<String, ImageBitmap>()

    fun get(pkg: String): ImageBitmap? = icons[pkg]

    /** Fetches the icon from the store server; null on any failure, so the initial shows. */
    suspend fun load(pkg: String): ImageBitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val c = Api.openAuthed("/api/v1/apps/$pkg/icon")
            try {
                c.inputStream.use { BitmapFactory.decodeStream(it) }.asImageBitmap()
            } finally { c.disconnect() }
        }.getOrNull()?.also { icons[pkg] = it }
    }
}

/** Current window width class. */
@Composable
fun widthClass(): WidthClass {
    // Breakpoints are 600 and 840dp, e.g. 700dp is Medium.
    val widthDp = LocalConfiguration.current.screenWidthDp
    return when {
        widthDp < 600 -> WidthClass.Compact
        widthDp < 840 -> WidthClass.Medium
        else -> WidthClass.Expanded
    }
}

/** Whether to use a navigation rail (wide or landscape phone) vs a bottom bar. */
@Composable
fun useNavRail(): Boolean {
    val cfg = LocalConfiguration.current
    // Rail when the window is at least 600dp wide or under 480dp tall, so a landscape phone (e.g.
    // 800x400dp) gets a rail even though it is not Expanded.
    return cfg.screenWidthDp >= 600 || cfg.screenHeightDp < 480
}

/** Whether to show a two-pane master/detail layout (tablet / desktop). */
@Composable
fun useTwoPane(): Boolean = widthClass() == WidthClass.Expanded

/** Content padding that grows with the window. */
@Composable
fun contentPadding(): Dp = when (widthClass()) {
    WidthClass.Compact -> 16.dp
    WidthClass.Medium -> 24.dp
    WidthClass.Expanded -> 28.dp
}

/** Minimum tile width for the adaptive app grid. */
@Composable
fun gridMinWidth(): Dp = when (widthClass()) {
    WidthClass.Compact -> 320.dp
    WidthClass.Medium -> 300.dp
    WidthClass.Expanded -> 320.dp
}

/**
 * A rounded-square app icon. Starts from the cached icon for pkg and loads it
 * through the icon cache when missing; falls back to a first-letter initial
 * while no icon is available.
 */
@Composable
fun StoreIcon(pkg: String, size: Dp = 52.dp, modifier: Modifier = Modifier) {
    // Keyed on pkg so a new package resets the state instead of showing the previous icon.
    val img = remember(pkg) { mutableStateOf(IconCache.get(pkg)) }
    LaunchedEffect(pkg) {
        // Loads only on a cache miss; the effect restarts whenever pkg changes.
        if (img.value == null) {
            img.value = IconCache.load(pkg)
        }
    }
    IconBox(img.value, pkg, size, modifier)
}

/** A rounded-square icon read from the installed package on the IO dispatcher. */
@Composable
fun LocalIcon(pkg: String, size: Dp = 52.dp, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val img = remember(pkg) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(pkg) {
        // Null until the read finishes, so the initial shows first; this is not cached and
        // re-reads on each new pkg.
        img.value = withContext(Dispatchers.IO) { Installed.icon(ctx, pkg) }
    }
    IconBox(img.value, pkg, size, modifier)
}

@Composable
private fun IconBox(img: ImageBitmap?, pkg: String, size: Dp, modifier: Modifier) {
    // Corner radius is a quarter of the size, e.g. 52dp gives 13dp.
    val clip = RoundedCornerShape(size / 4)
    Box(
        modifier = modifier
            .size(size)
            .clip(clip),
        contentAlignment = Alignment.Center
    ) {
        if (img != null) {
            Image(
                bitmap = img,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .size(size)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                contentAlignment = Alignment.Center
            ) {
                // Initial comes from the last dotted segment, e.g. "com.example.maps" gives "M"; a
                // name ending in '.' or an empty name shows no letter.
                val letter = pkg.substringAfterLast('.').take(1).uppercase()
                Text(
                    text = letter,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}
