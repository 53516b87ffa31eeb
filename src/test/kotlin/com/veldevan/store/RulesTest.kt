package com.veldevan.store

import android.content.Context
import com.veldevan.store.stubs.StoreServer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.robolectric.annotation.Config

/** The rules that the jobs rest on. */
class RulesTest : StoreTestBase() {
    private val store = ViewModelStore()

    /** A view model outside an activity, cleared with the test. */
    private fun model() = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[StoreViewModel::class.java]

    @After fun clearModels() = store.clear()

    @Test fun apiParsingFillsDefaultsAndKeepsNullSdks() {
        val parse = Class.forName("com.veldevan.store.ApiKt").getDeclaredMethod("appInfo", JSONObject::class.java)
            .apply { isAccessible = true }
        val a = parse.invoke(null, JSONObject("""{"package":"p","category":" ","target_sdk":0,"versions":[{"version_code":3},7]}""")) as AppInfo
        assertEquals("" to 0L, a.name to a.versionCode)
        assertNull(a.category)
        assertNull(a.minSdk)
        assertEquals(0, a.targetSdk)
        assertNull(a.installedVersionCode)
        val v = a.versions.single()
        assertEquals(3L, v.versionCode)
        assertFalse(v.yanked || v.beta)
    }

    @Test fun statusComesFromTheInstalledVersionAfterTheScan() {
        installPackage("com.example.notes", 3)
        val model = model()
        val notes = AppInfo("com.example.notes", "Notes", versionCode = 3)
        waitUntil { model.installedReady }
        assertEquals(AppStatus.Installed, model.status(notes))
        assertEquals(AppStatus.Installed, model.status(notes.copy(versionCode = 2)))
        assertEquals(AppStatus.Upgradable, model.status(notes.copy(versionCode = 4)))
        assertEquals(AppStatus.NotInstalled, model.status(notes.copy(pkg = "com.example.chess")))
    }

    @Test fun prefsKeepTheInstalledCacheAndTheSessionRules() {
        prefs.saveInstalledCache(mapOf("a b" to 3L, "c" to 4L))
        assertEquals(mapOf("a b" to 3L, "c" to 4L), prefs.loadInstalledCache())
        app.getSharedPreferences("monderstore", Context.MODE_PRIVATE).edit()
            .putString("installed_cache", "x 1\nbad\n 5\ny z\nx 2").commit()
        assertEquals(mapOf("x" to 2L), prefs.loadInstalledCache())
        prefs.server = "http://host:1//"
        assertEquals("http://host:1", prefs.server)
        prefs.token = "t"; prefs.username = "u"
        prefs.clearSession()
        assertEquals("" to "u", prefs.token to prefs.username)
    }

    @Test fun progressAndCategoryDisplay() {
        assertEquals(1f, Progress(150, 100).fraction)
        assertEquals(0f, Progress(5, 0).fraction)
        assertEquals(0.25f, Progress(1, 4).fraction)
        assertEquals("游戏", Category("g", "游戏", " ", "public", 1).display)
        assertEquals("🔒 内部", Category("i", "内部", "🔒", "private", 1).display)
        assertTrue(Category("i", "内部", "🔒", "private", 1).isPrivate)
    }

    @Test fun downloadReportsProgressAndRefusesABadChecksumOrHttpError() {
        Api.base = server.url
        val v = runBlocking { Api.detail("com.example.notes") }.versions.first()
        val seen = mutableListOf<Pair<Long, Long>>()
        val apk = runBlocking { Installer.download(app, "p", 3, v.download, v.sha256, 0) { d, t -> seen += d to t } }
        assertEquals(v.size to v.size, seen.last())
        assertEquals(v.sha256, StoreServer.sha256(apk.readBytes()))
        for ((path, sha, code) in listOf(Triple(v.download, "00", 200), Triple("/api/v1/download/none", "", 404))) {
            try {
                runBlocking { Installer.download(app, "q", 1, path, sha, 0) { _, _ -> } }
                fail()
            } catch (e: ApiException) {
                assertEquals(code, e.code)
            }
            assertFalse(File(app.cacheDir, "apks/q-1.apk").exists())
        }
    }

    @Config(qualifiers = "w700dp-h800dp-xhdpi")
    @Test fun mediumWindowHasTheRailButOnePane() {
        launch()
        compose.onNodeWithText("M").assertExists()
        click("Notes")
        compose.onNodeWithContentDescription("返回").assertExists()
    }
}
