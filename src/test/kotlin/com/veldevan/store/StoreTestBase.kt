package com.veldevan.store

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.veldevan.store.stubs.StoreServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Starts the store server stand-in, points the app's server setting at it and launches the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
abstract class StoreTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var server: StoreServer
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: StoreApp get() = ApplicationProvider.getApplicationContext()
    val prefs get() = Prefs(app)
    val vm: StoreViewModel get() {
        lateinit var v: StoreViewModel
        scenario.onActivity { v = ViewModelProvider(it)[StoreViewModel::class.java] }
        return v
    }

    @Before fun startServer() {
        server = StoreServer.start()
        prefs.server = server.url
    }

    @After fun stopServer() {
        if (::scenario.isInitialized) scenario.close()
        // The daily check runs in the background from the app's start and reads the settings cleared below.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        server.stop()
        // A device runs the app in a process of its own; Robolectric runs every test in one JVM, where
        // these statics, and the settings, would outlive the test.
        fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
        field(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance").set(null, null)
        field(WorkManagerImpl::class.java, "sDefaultInstance").set(null, null)
        field(WorkManagerImpl::class.java, "sDelegatedInstance").set(null, null)
        (field(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
        app.getSharedPreferences("monderstore", Context.MODE_PRIVATE).edit().clear().commit()
    }

    fun installPackage(pkg: String, code: Long, label: String = pkg) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; versionName = "v$code"; longVersionCode = code
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })

    /** Starts the app from its launcher intent and waits until the store has loaded. */
    fun launch(loaded: String = "Notes") {
        scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        waitFor(loaded)
    }

    fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits while the main looper runs what the app posts to it. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun tab(label: String) = compose.onNodeWithContentDescription(label, useUnmergedTree = true).performClick()

    fun input(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    fun dialogClick(text: String) =
        compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    /** The button of the card or row that shows [name]. */
    fun button(text: String, name: String) = compose.onNode(hasText(text) and hasAnyAncestor(hasText(name)))

    fun hasButton(text: String, name: String) =
        compose.onAllNodes(hasText(text) and hasAnyAncestor(hasText(name))).fetchSemanticsNodes().isNotEmpty()

    /** The next activity the app started that matches. */
    fun started(match: (Intent) -> Boolean): Intent {
        var hit: Intent? = null
        waitUntil {
            hit = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(match)
            hit != null
        }
        return hit!!
    }

    fun login(user: String = "admin", password: String = "admin123") {
        kotlinx.coroutines.runBlocking { prefs.token = Api.login(server.url, user, password).first }
    }
}
