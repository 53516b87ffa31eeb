/*
 * Holds all store state as Compose snapshot state so screens recompose when it changes, and drives
 * it through coroutines in viewModelScope. Startup restores the installed-version cache, validates
 * any stored token and then calls loadAll, which fetches the catalog while fastScan reads
 * installed versions in parallel; update checks wait for the scan because they send installedCodes
 * to the server. Downloads are tracked per package in progress, which also keeps the same package
 * from starting twice, and errors become user-facing text in message.
 */
package com.veldevan.store

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

private const val TAG = "VeldevanStore"

/**
 * The JvmName is needed because this extension and the friendly(e) function below would otherwise
 * both compile to a static friendly(Throwable) in the same file class.
 */
@JvmName("friendlyOf")
fun Throwable.friendly(): String = when (this) {
    is ApiException -> message ?: "请求失败"
    is java.net.SocketTimeoutException -> "连接超时，检查服务器地址或网络"
    is java.net.ConnectException -> "无法连接服务器，确认已在同一网络"
    is java.net.UnknownHostException -> "找不到服务器地址"
    else -> message ?: javaClass.simpleName
}

/**
 * Calls written as friendly(e) in the view model resolve to this function rather than the
 * extension, so non-API errors other than SSL show the exception's simple class name and message.
 */
fun friendly(e: Throwable): String = when (e) {
    is ApiException -> e.message ?: "请求失败"
    is javax.net.ssl.SSLException -> "HTTPS 证书错误，换成 http:// 再试"
    else -> "无法连接商店（${e::class.java.simpleName}: ${e.message}）"
}

/** 整个应用的状态——离开详情页也不丢，旋转屏幕也不丢。 */
class StoreViewModel(app: Application) : AndroidViewModel(app) {

    val prefs = Prefs(app)

    // ---- 登录 ----
    var booting by mutableStateOf(true); private set
    var loggedIn by mutableStateOf(false); private set
    var user by mutableStateOf<UserInfo?>(null); private set
    var showLogin by mutableStateOf(false)

    // ---- 数据 ----
    var categories by mutableStateOf<List<Category>>(emptyList()); private set
    var apps by mutableStateOf<List<AppInfo>>(emptyList()); private set
    var updates by mutableStateOf<List<AppInfo>>(emptyList()); private set
    var storeUpdate by mutableStateOf<AppInfo?>(null); private set

    // ---- UI 状态 ----
    var loading by mutableStateOf(false); private set
    var refreshing by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null)
    var query by mutableStateOf("")
    var category by mutableStateOf<String?>(null); private set
    var tab by mutableStateOf(Tab.Store)
    var selected by mutableStateOf<AppInfo?>(null); private set

    /** pkg → (已下载,总大小) 用于卡片上的进度条。 */
    val progress = mutableStateMapOf<String, Progress>()

    /**
     * 本机已装应用：pkg → versionCode。
     *
     * 每次扫描后整体替换，并存进 prefs 作为下次启动的缓存；checkUpdates 读的也是它。
     */
    val installedCodes = mutableStateMapOf<String, Long>()

    /** 扫描结果（或缓存）可用之前为 false，避免误判 "未安装"。 */
    var installedReady by mutableStateOf(false); private set

    /** 上次扫描本机完成的时间（毫秒）；还没扫描过为 null。 */
    var lastScan by mutableStateOf<Long?>(null); private set

    /** 带名称的本机应用列表，ensureInstalledDetail 之后才有。 */
    var installedApps by mutableStateOf<List<InstalledApp>>(emptyList()); private set

    /** 安装器模式只在设置页读取，商店模式下始终为 false。 */
    var installerMode by mutableStateOf(false); private set

    /**
     * Api is configured before the coroutine starts, so the me() and catalog calls use the stored
     * server and token.
     */
    init {
        // 先把服务器地址和 token 推进 Api：后面任何请求都立刻能用上
        Api.base = prefs.server
        Api.token = prefs.token
        // ---- 秒开快照：进程被杀后新实例在这里直接拿回来扫描结果 ----
        prefs.loadInstalledCache().let { cached ->
            if (cached.isNotEmpty()) {
                installedCodes.putAll(cached)
                installedReady = true   // 不用等第一轮 fastScan, 用户立刻看到"已装"
                Log.i(TAG, "installed cache hit: ${cached.size}个")
            }
        }
        viewModelScope.launch {
            // Without a stored token the user stays logged out and the catalog loads anonymously.
            if (prefs.token.isNotBlank()) {
                runCatching { user = Api.me() }
                    .onSuccess { loggedIn = true }
                    // Only a 401 ends the session; an unreachable server keeps it.
                    .onFailure { if (it is ApiException && it.code == 401) { prefs.clearSession(); Api.token = ""; user = null } else loggedIn = true }
            }
            loadAll()
            // loadAll only launches its own coroutine and returns, so the splash ends as soon as
            // the token check finishes, not when the catalog arrives.
            booting = false
        }
    }

    // ---- 登录 ----
    fun signIn(server: String, username: String, password: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            loading = true
            try {
                // Api.login gets the server as typed, while prefs store it with trailing slashes
                // removed; if anything throws, nothing is persisted and onDone(false) runs.
                val (token, me) = Api.login(server, username, password)
                prefs.server = server.trimEnd('/')
                prefs.token = token
                prefs.username = username
                user = me; loggedIn = true; showLogin = false
                loadAll()
                UpdateWorker.schedule(getApplication(), prefs.autoCheck)
                // onDone(true) fires right after loadAll is launched, before the catalog has
                // loaded.
                onDone(true)
            } catch (e: Exception) {
                message = friendly(e); onDone(false)
            } finally {
                loading = false
            }
        }
    }

    fun signOut() {
        prefs.clearSession()
        Api.token = ""
        // Category and selection are reset before reloading so the anonymous catalog is not
        // filtered by the old category; the search query is kept.
        loggedIn = false; user = null; selected = null; category = null
        loadAll()
    }

    // ---- 数据加载 ----

    /**
     * 网络请求和本机扫描并行跑：
     *   - 网络完成就填 apps/categories
     *   - fastScan 跑完就把 installedCodes 填好、installedReady=true
     *   - 两者都结束后再检查更新和商店自身的更新
     */
    fun loadAll(showSpinner: Boolean = true) {
        viewModelScope.launch {
            if (showSpinner) loading = true else refreshing = true
            val t0 = System.currentTimeMillis()
            // 本机扫描与网络请求同时开始
            val scanJob = launch { fastScan() }
            // fastScan runs as a child of this coroutine, so it continues during the catalog
            // requests and is joined before updates are checked.
            try {
                categories = Api.categories()
                apps = Api.apps(query = query.ifBlank { null }, category = category)
                Log.i(TAG, "catalog ready in ${System.currentTimeMillis() - t0}ms")
            } catch (e: Exception) {
                // 401：会话已失效，退出登录。
                if (e is ApiException && e.code == 401) { signOut(); loading = false; return@launch }
                message = friendly(e)
            } finally {
                loading = false
            }
            // 等扫描完成后再检查更新
            scanJob.join()
            runCatching { refreshUpdates() }.onFailure { message = friendly(it) }
            // 商店自身的更新：版本号更高才提示
            val mine = runCatching { Api.selfUpdate() }.getOrNull()
            // With a server versionCode of 12 and this build at 11 the store update is offered;
            // 11, or a failed request, leaves storeUpdate null.
            storeUpdate = mine?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
            refreshing = false
            Log.i(TAG, "loadAll done in ${System.currentTimeMillis() - t0}ms")
        }
    }

    /**
     * Refetches only the app list with the current query and category; categories and updates are
     * left unchanged.
     */
    fun reloadApps() {
        viewModelScope.launch {
            loading = true
            try { apps = Api.apps(query = query.ifBlank { null }, category = category) }
            catch (e: Exception) { message = friendly(e) }
            finally { loading = false }
        }
    }

    fun selectCategory(key: String?) { category = key; reloadApps() }

    fun setServer(url: String) {
        val clean = url.trim().trimEnd('/')
        if (clean.isBlank() || clean == prefs.server) return
        prefs.server = clean
        Api.base = clean
        // 旧 token 在新服务器上可能无效，尝试一次 me；失败就退回未登录
        viewModelScope.launch {
            if (Api.token.isNotBlank()) {
                runCatching { user = Api.me() }
                    .onSuccess { loggedIn = true }
                    .onFailure {
                        // Unlike startup, any failure here drops the session, not only a 401.
                        prefs.clearSession(); Api.token = ""
                        user = null; loggedIn = false
                        message = "已切换服务器，原登录在新服务器上无效，已退回未登录"
                    }
            }
            // Runs whether or not a token existed, reloading with the refresh indicator instead of
            // the full spinner.
            loadAll(showSpinner = false)
        }
    }

    /** 切换 Beta 线：写入 prefs + 同步 Api，然后重载列表。 */
    fun setBetaChannel(enabled: Boolean) {
        prefs.betaChannel = enabled
        Api.beta = enabled
        loadAll(showSpinner = false)
    }

    /**
     * Each call starts a new app-list request with the updated query.
     */
    fun search(q: String) { query = q; reloadApps() }

    fun setAutoCheck(enabled: Boolean) {
        prefs.autoCheck = enabled
        UpdateWorker.schedule(getApplication(), enabled)
    }

    /**
     * Failures come back in the Result rather than being written to message.
     */
    suspend fun changePassword(old: String, new: String): Result<Unit> =
        runCatching { Api.changePassword(old, new) }

    /** 第一次需要时读取本机应用的名称和大小。 */
    suspend fun ensureInstalledDetail() {
        // An empty scan result leaves the list empty, so the next call scans again.
        if (installedApps.isEmpty()) installedApps = Installed.scan(getApplication())
    }

    // ---- 应用状态 ----

    /** 扫描本机已装的版本号，结果替换 installedCodes 并写入缓存。 */
    private suspend fun fastScan() {
        val t0 = System.currentTimeMillis()
        val scanned = Installed.scanVersions(getApplication())
        // Clearing before putAll replaces the map, so packages uninstalled since the last scan
        // disappear from it.
        installedCodes.clear()
        installedCodes.putAll(scanned)
        installedReady = true   // 扫描过一次，不管几个都标 true（空手机也算明确答案）
        // 存盘，下次启动直接用。
        prefs.saveInstalledCache(scanned)
        lastScan = System.currentTimeMillis()
        Log.i(TAG, "fastScan ${scanned.size}个用时${System.currentTimeMillis() - t0}ms")
    }

    /** 重新扫描本机后刷新可更新列表。 */
    fun refreshUpdatesAsync() {
        viewModelScope.launch {
            refreshing = true
            try {
                fastScan()
                refreshUpdates()
            } catch (e: Exception) {
                message = friendly(e)
            } finally {
                refreshing = false
            }
        }
    }

    private suspend fun refreshUpdates() {
        // Copied to a plain map so the request sends a fixed snapshot even if a scan replaces
        // installedCodes meanwhile.
        val installedNow = installedCodes.toMap()
        val device = Installed.deviceJson(getApplication(), prefs)
        updates = Api.checkUpdates(installedNow, device)
    }

    fun status(app: AppInfo): AppStatus {
        // 扫描还没跑完时 installedCodes 不可信，返回 Unknown，避免误判为未安装。
        if (!installedReady) return AppStatus.Unknown
        // With an installed code of 5 and a catalog code of 7 the app is Upgradable; 7 or higher
        // counts as Installed.
        val code = installedCodes[app.pkg]
        return when {
            code == null -> AppStatus.NotInstalled
            code < app.versionCode -> AppStatus.Upgradable
            else -> AppStatus.Installed
        }
    }

    fun open(app: AppInfo?) {
        selected = app
        // 拉一次详情；若仍在看同一个应用就替换
        if (app != null) viewModelScope.launch {
            // A late response is dropped if the user has moved to another app or closed the detail
            // in the meantime.
            runCatching { Api.detail(app.pkg) }
                .onSuccess { full -> if (selected?.pkg == full.pkg) selected = full }
        }
    }

    // ---- 下载 / 安装 ----

    fun install(app: AppInfo) {
        startInstall(app.pkg, app.versionCode, app.downloadPath, app.sha256, app.size)
    }

    fun installVersion(app: AppInfo, v: VersionInfo) {
        val current = installedCodes[app.pkg]
        // Only a strictly lower target version is blocked; reinstalling the same versionCode goes
        // through.
        if (current != null && current > v.versionCode) {
            message = "本机已装版本 $current，Android 不允许降级安装。要装 ${v.versionName} 需先卸载当前版本（应用数据会丢失）。"
            return
        }
        startInstall(app.pkg, v.versionCode, v.download, v.sha256, v.size)
    }

    private fun startInstall(pkg: String, versionCode: Long, download: String, sha256: String, size: Long) {
        // An entry in progress marks a package as in flight, so repeated taps or installAll skip
        // packages that are already downloading.
        if (progress.containsKey(pkg)) return
        viewModelScope.launch {
            // The total starts as the catalog size and is then replaced by the totals the download
            // callback reports.
            progress[pkg] = Progress(0, size)
            try {
                val file = Installer.download(
                    getApplication(), pkg, versionCode,
                    download, sha256, size,
                ) { done, total -> progress[pkg] = Progress(done, total) }
                // A full bar with installing=true marks the hand-off to the system installer.
                progress[pkg] = Progress(size, size, true)
                Installer.install(getApplication(), file)
            } catch (e: Exception) {
                message = friendly(e)
            } finally {
                // Removed on success and failure alike, so the package can be started again.
                progress.remove(pkg)
            }
        }
    }

    fun installAll() = updates.forEach { install(it) }

    /** 有下载、安装或刷新在进行。 */
    fun isBusy(): Boolean = progress.isNotEmpty() || refreshing

    fun syncAfterInstall() {
        // 装包后重新扫描本机、检查更新和商店自身的更新；失败时静默。
        viewModelScope.launch {
            // runCatching swallows every failure; if selfUpdate fails, storeUpdate keeps its
            // previous value.
            runCatching {
                fastScan()
                refreshUpdates()
                val mine = Api.selfUpdate()
                storeUpdate = mine?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
            }
        }
    }
}
