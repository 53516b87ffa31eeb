/*
 * The host's part, not a test: starts the app under Robolectric the way Android does (the StoreApp
 * Application, then MainActivity from the launcher intent) against the store server stand-in, with a
 * few packages installed on the device, waits until the store has loaded, prints what the screen
 * shows and saves target/launcher.png. Run it with the README's start command.
 */
package com.veldevan.store.stubs

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldevan.store.MainActivity
import com.veldevan.store.Prefs
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launch() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val server = StoreServer.start()
        Prefs(app).server = server.url
        // Installed at older versions than the catalogue's, so updates show.
        mapOf("com.example.notes" to 2L, "com.example.chess" to 30L).forEach { (pkg, code) ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg; versionName = "v$code"; longVersionCode = code
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
        }
        val scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Notes").fetchSemanticsNodes().isNotEmpty() }
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/launcher.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        println("screenshot: target/launcher.png")
        server.stop()
    }
}
