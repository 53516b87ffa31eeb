package com.veldevan.store

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.veldevan.store.stubs.StoreServer
import com.veldevan.store.ui.IconCache
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Robolectric freezes a dialog with a text field on a screen given by size (its issue 8460). */
const val DIALOG_SCREEN = "xhdpi"

/** One test a job, through the app as it starts and joins itself, against the store server stand-in. */
class JobsTest : StoreTestBase() {

    @Test fun startShowsSplashThenShell() {
        // A server that accepts but never answers keeps the session check, and so the splash, waiting.
        val silent = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        prefs.server = "http://127.0.0.1:${silent.localPort}"
        prefs.token = "old"
        scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        compose.onNodeWithText("VeldevanStore").assertIsDisplayed()
        silent.close()
        waitUntil { !vm.booting }
        // A session check that cannot reach the server keeps the session.
        assertEquals("old", prefs.token)
        listOf("商店", "更新", "我的").forEach { compose.onNodeWithContentDescription(it, useUnmergedTree = true).assertExists() }
        assertNotNull(app.getSystemService(NotificationManager::class.java)?.getNotificationChannel(CHANNEL_UPDATES))
    }

    @Test fun browseShowsCardsWithTheButtonOfTheirInstallState() {
        installPackage("com.example.notes", 2)
        installPackage("com.example.chess", 30)
        launch("Weather")
        mapOf("Notes" to "更新", "Chess" to "打开", "Weather" to "安装").forEach { (name, text) -> button(text, name).assertExists() }
        compose.onNodeWithText("Future").assertDoesNotExist()    // needs a newer SDK
        compose.onNodeWithText("Intranet").assertDoesNotExist()  // private category
        waitUntil { IconCache.get("com.example.notes") != null }
    }

    @Test fun categoryChipsFilterTheList() {
        launch()
        click("游戏 1")
        waitUntil { vm.apps.map { it.pkg } == listOf("com.example.chess") }
        compose.onNodeWithText("Notes").assertDoesNotExist()
        click("全部")
        waitFor("Notes")
    }

    @Test fun searchFiltersAndCloseClearsIt() {
        launch()
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("象棋")
        compose.onNodeWithContentDescription("搜索").performClick()
        waitUntil { vm.apps.map { it.pkg } == listOf("com.example.chess") }
        compose.onNodeWithContentDescription("关闭").performClick()
        waitFor("Notes")
        assertEquals("", vm.query)
    }

    @Test fun refreshRescansAndReloads() {
        launch("Weather")
        button("安装", "Weather").assertExists()
        installPackage("com.example.weather", 4)
        compose.onNodeWithContentDescription("刷新").performClick()
        waitUntil { hasButton("打开", "Weather") }
    }

    @Test fun detailOpensOverTheListWithItsVersionsAndBackReturns() {
        launch()
        click("Notes")
        waitUntil { vm.selected?.versions?.map { it.versionName } == listOf("1.2", "1.1", "1.0") }
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("Weather")
        assertNull(vm.selected)
    }

    @Config(qualifiers = "w900dp-h600dp")
    @Test fun wideWindowShowsTheDetailBesideTheList() {
        launch()
        waitFor("从左侧选择一个应用查看详情")
        click("Notes")
        waitFor("一个简单的笔记应用。")
        compose.onNodeWithText("Weather").assertExists()
        compose.onNodeWithContentDescription("返回").assertDoesNotExist()
    }

    @Test fun updateDownloadsChecksAndHandsOverThenRescansOnResume() {
        installPackage("com.example.notes", 2)
        launch()
        button("更新", "Notes").performClick()
        val intent = started { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.veldevan.store.fileprovider", intent.data?.authority)
        val apk = File(app.cacheDir, "apks/com.example.notes-3.apk")
        assertEquals(vm.apps.single { it.pkg == "com.example.notes" }.sha256, StoreServer.sha256(apk.readBytes()))
        installPackage("com.example.notes", 3)   // what the system installer does
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitUntil { hasButton("打开", "Notes") }
    }

    @Test fun chosenVersionInstallsAndADowngradeIsRefused() {
        installPackage("com.example.notes", 2)
        launch()
        click("Notes")
        waitUntil { vm.selected?.versions?.size == 3 }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("降级到此版本"))
        click("降级到此版本")
        waitFor("Android 不允许降级安装")
        click("安装此版本")
        assertTrue(started { it.action == Intent.ACTION_VIEW }.data.toString().endsWith("com.example.notes-3.apk"))
    }

    @Test fun openLaunchesTheInstalledAppAndTheDetailUninstallsIt() {
        installPackage("com.example.chess", 30)
        val main = ComponentName("com.example.chess", "com.example.chess.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        launch("Chess")
        button("打开", "Chess").performClick()
        started { it.component == main }
        click("Chess")
        click("卸载")
        assertEquals("package:com.example.chess", started { it.action == Intent.ACTION_DELETE }.dataString)
    }

    @Test fun updatesTabListsUpdatesTheStoreCardAndTheBadge() {
        installPackage("com.example.notes", 2)
        launch()
        waitUntil { vm.storeUpdate != null && vm.updates.size == 1 }
        tab("更新")
        waitFor("商店有新版本 v1.6.0")
        compose.onNodeWithText("1 个可更新").assertExists()
        compose.onNodeWithText("2", useUnmergedTree = true).assertExists()   // badge: one app and the store
        click("全部更新")
        assertTrue(started { it.action == Intent.ACTION_VIEW }.data.toString().endsWith("com.example.notes-3.apk"))
        installPackage("com.example.notes", 3)
        waitUntil { vm.progress.isEmpty() }
        click("立即检查")
        waitFor("所有应用都是最新的")
        compose.onNodeWithText("上次检查 刚刚").assertExists()
    }

    @Config(qualifiers = DIALOG_SCREEN)
    @Test fun signInFromTheAccountCardAndAWrongPasswordKeepsTheDialog() {
        launch()
        tab("我的")
        click("登录")
        input("服务器地址", "http://127.0.0.1:1")
        input("用户名", "admin")
        input("密码", "admin123")
        dialogClick("登录")
        waitFor("ConnectException")
        assertEquals(server.url, Api.base)
        input("服务器地址", server.url)
        input("密码", "wrong")
        dialogClick("登录")
        waitFor("用户名或密码错误")
        assertTrue(vm.showLogin)
        input("密码", "admin123")
        dialogClick("登录")
        waitFor("admin · 管理员")
        assertFalse(vm.showLogin)
        assertTrue(prefs.token.isNotBlank())
        tab("商店")
        waitFor("内部 1")
    }

    @Test fun sessionIsRestoredAndA401SignsOut() {
        login()
        launch()
        tab("我的")
        waitFor("admin · 管理员")
        server.revokeTokens()
        tab("商店")
        compose.onNodeWithContentDescription("刷新").performClick()
        waitUntil { !vm.loggedIn }
        assertEquals("", prefs.token)
    }

    @Test fun signOutAfterConfirming() {
        login()
        launch()
        tab("我的")
        click("退出登录")
        dialogClick("退出登录")
        waitFor("未登录")
        assertEquals("", prefs.token)
    }

    @Config(qualifiers = DIALOG_SCREEN)
    @Test fun changeServerChecksReachabilityAndRechecksTheToken() {
        login()
        launch()
        tab("我的")
        click("服务器地址")
        input("服务器地址", "http://127.0.0.1:1")
        dialogClick("保存")
        waitFor("ConnectException")
        input("服务器地址", "")
        dialogClick("保存")
        waitFor("MalformedURLException")
        assertEquals(server.url, prefs.server)
        val other = StoreServer.start()
        try {
            input("服务器地址", other.url)
            dialogClick("保存")
            waitFor("原登录在新服务器上无效")
            assertEquals(other.url, prefs.server)
            assertFalse(vm.loggedIn)
        } finally { other.stop() }
    }

    @Config(qualifiers = DIALOG_SCREEN)
    @Test fun changePasswordReportsSuccessAndAWrongOldPassword() {
        login("alice", "alice123")
        launch()
        tab("我的")
        click("修改密码")
        input("原密码", "nope")
        input("新密码", "secret1")
        dialogClick("保存")
        waitFor("原密码不正确")
        click("修改密码")
        input("原密码", "alice123")
        input("新密码", "secret1")
        dialogClick("保存")
        waitFor("密码已修改")
        login("alice", "secret1")
    }

    @Test fun autoCheckSwitchSchedulesAndTheDailyCheckNotifies() {
        installPackage("com.example.notes", 2)
        launch()
        fun state() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WORK_CHECK).get().singleOrNull()?.state
        waitUntil { state() == WorkInfo.State.ENQUEUED }
        tab("我的")
        click("每天自动检查更新")
        assertFalse(prefs.autoCheck)
        waitUntil { state() == WorkInfo.State.CANCELLED }
        val result = runBlocking { TestListenableWorkerBuilder<UpdateWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("1 个应用可以更新", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(CHANNEL_UPDATES, n.channelId)
    }

    @Test fun betaChannelReloadsWithBetaVersions() {
        launch()
        tab("我的")
        click("接收内测版本")
        assertTrue(prefs.betaChannel)
        tab("商店")
        waitFor("v2.0-beta")
        compose.onNodeWithText("内测").assertExists()
        button("安装", "Notes").performClick()
        started { it.action == Intent.ACTION_VIEW }
        val apk = File(app.cacheDir, "apks/com.example.notes-5.apk")
        assertEquals(vm.apps.single { it.pkg == "com.example.notes" }.sha256, StoreServer.sha256(apk.readBytes()))
    }

    @Test fun installPermissionNoticeOpensTheSystemSetting() {
        launch()
        tab("我的")
        click("去设置")
        val intent = started { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        assertEquals("package:com.veldevan.store", intent.dataString)
        // Allowed in the system setting, then back in the app: the notice goes.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitUntil { compose.onAllNodesWithText("去设置").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun failuresReachTheUserAsASnackbar() {
        launch()
        server.stop()
        compose.onNodeWithContentDescription("刷新").performClick()
        waitFor("无法连接商店")
    }

    @Test fun installedAppsCarryTheirLabels() {
        installPackage("com.example.notes", 2, label = "我的笔记")
        launch()
        runBlocking { vm.ensureInstalledDetail() }
        val notes = vm.installedApps.single { it.pkg == "com.example.notes" }
        assertEquals("我的笔记" to "v2", notes.label to notes.versionName)
    }
}
