/*
 * Builds the store's Compose screens around one StoreViewModel. StoreShell picks a bottom bar or a
 * navigation rail and routes the current tab to the store pane, the updates pane or the settings
 * pane. The first two are wrapped in a list-detail layout that shows list and detail side by side
 * or swaps the detail over the list. Every screen reads view-model fields such as tab, selected,
 * apps, updates and progress, and sends taps back through its methods. App cards and update rows
 * share ActionButton, which checks the per-package progress map before falling back to vm.status.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.veldevan.store.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldevan.store.AppInfo
import com.veldevan.store.AppStatus
import com.veldevan.store.Installed
import com.veldevan.store.StoreViewModel
import com.veldevan.store.Tab
import com.veldevan.store.formatSize

/** Top-level shell: bottom bar on phones, navigation rail on larger windows. */
@Composable
fun StoreShell(vm: StoreViewModel) {
    // rail and twoPane are separate flags, and the code below branches on each on its own, so the
    // rail can appear with one pane or the bottom bar with two.
    val rail = useNavRail()
    val twoPane = useTwoPane()
    // Remembered so the same snackbar host and its queue survive recomposition.
    val snackbar = remember { SnackbarHostState() }

    // Keyed on vm.message: each new non-null message restarts the effect, which suspends in
    // showSnackbar until it is dismissed or times out. If a different message arrives meanwhile,
    // the running effect is cancelled and the new text is shown instead.
    LaunchedEffect(vm.message) {
        vm.message?.let {
            snackbar.showSnackbar(it)
            // Cleared only after showSnackbar returns; clearing it first would change the effect
            // key and cancel this coroutine before the snackbar is seen. The null then restarts
            // the effect, which does nothing.
            vm.message = null
        }
    }

    // Back out of the detail pane before backing out of the app.
    BackHandler(enabled = vm.selected != null && !twoPane) { vm.open(null) }

    // Each Triple is (tab, icon, label); both the bottom bar and the rail iterate this one list,
    // so the two always show the same tabs in the same order.
    val destinations = listOf(
        Triple(Tab.Store, Icons.Filled.Storefront, "商店"),
        Triple(Tab.Updates, Icons.Filled.SystemUpdate, "更新"),
        Triple(Tab.Me, Icons.Filled.Person, "我的"),
    )
    // Badge count for the updates tab, counting the store's own update as one more app, e.g. 3 app
    // updates plus a store update gives 4.
    val updateCount = vm.updates.size + if (vm.storeUpdate != null) 1 else 0

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            if (!rail) {
                // Composed only when the rail is off, so exactly one of the two navigation widgets
                // is on screen.
                NavigationBar {
                    // With two panes, the tab is highlighted only while no app is selected; with
                    // one pane, it follows vm.tab alone. A tap on a single pane also calls
                    // vm.open(null), so the new tab opens on its list, not on the previous detail
                    // page.
                    destinations.forEach { (tab, icon, label) ->
                        NavigationBarItem(
                            selected = vm.tab == tab && (!twoPane || vm.selected == null),
                            onClick = {
                                vm.tab = tab
                                if (!twoPane) vm.open(null)
                            },
                            icon = { TabIcon(icon, label, tab, updateCount) },
                            label = { Text(label) },
                        )
                    }
                }
            }
        },
    ) { inner ->
        Row(Modifier.padding(inner).fillMaxSize()) {
            if (rail) {
                // Unlike the bottom bar, rail items highlight purely by vm.tab and never touch the
                // selection when tapped.
                NavigationRail(
                    header = {
                        Surface(
                            color = MaterialTheme.colorScheme.primaryContainer,
                            shape = RoundedCornerShape(14.dp),
                            modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
                        ) {
                            Text(
                                "M",
                                modifier = Modifier.padding(horizontal = 13.dp, vertical = 7.dp),
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    },
                ) {
                    destinations.forEach { (tab, icon, label) ->
                        NavigationRailItem(
                            selected = vm.tab == tab,
                            onClick = { vm.tab = tab },
                            icon = { TabIcon(icon, label, tab, updateCount) },
                            label = { Text(label) },
                        )
                    }
                }
                // Separates the rail from the content; drawn only together with the rail.
                VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }

            // Only the store and updates tabs get the list-detail layout; on the Me tab any
            // selected app is simply not shown.
            when (vm.tab) {
                Tab.Store -> ListDetailPane(vm, twoPane) { StorePane(vm) }
                Tab.Updates -> ListDetailPane(vm, twoPane) { UpdatesPane(vm) }
                Tab.Me -> SettingsPane(vm)
            }
        }
    }
}

/** Navigation icon; the updates tab carries a badge with the pending update count. */
@Composable
internal fun TabIcon(icon: ImageVector, label: String, tab: Tab, updateCount: Int) {
    // The badge is drawn only on the updates tab and only when the count is above zero; every
    // other case gets a bare icon, even though all tabs receive the count.
    if (tab == Tab.Updates && updateCount > 0) {
        BadgedBox(badge = { Badge { Text(updateCount.toString()) } }) {
            Icon(icon, contentDescription = label)
        }
    } else {
        Icon(icon, contentDescription = label)
    }
}

/**
 * The list-detail layout. Wide windows show both panes side by side; narrow
 * windows swap the detail page over the list.
 */
@Composable
private fun ListDetailPane(
    model: StoreViewModel,
    twoPane: Boolean,
    list: @Composable () -> Unit,
) {
    // In two-pane mode the list is always visible, and the detail side shows a hint until an app
    // is selected.
    if (twoPane) {
        Row(Modifier.fillMaxSize()) {
            // Weights split the width left after the divider 42 to 58, e.g. about 1000 dp leaves
            // roughly 420 dp for the list and 580 dp for the detail.
            Box(Modifier.weight(0.42f).fillMaxHeight()) { list() }
            VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Box(
                Modifier.weight(0.58f).fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surface),
            ) {
                val selected = model.selected
                if (selected == null) {
                    EmptyDetailHint()
                } else {
                    // No back button here because the list stays visible beside the detail.
                    AppDetailPane(model, selected, showBack = false)
                }
            }
        }
    } else {
        // Single pane: a selection replaces the list completely and the detail gets a back button;
        // the system back key is handled by StoreShell's BackHandler.
        val selected = model.selected
        if (selected == null) {
            list()
        } else {
            AppDetailPane(model, selected, showBack = true)
        }
    }
}

/**
 * Placeholder for the detail side in two-pane mode before any app is chosen: a centred icon and
 * prompt that fill the pane.
 */
@Composable
private fun EmptyDetailHint() {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Filled.Apps,
            null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.outlineVariant,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "从左侧选择一个应用查看详情",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// -------------------------------------------------------- store
@Composable
internal fun StorePane(model: StoreViewModel) {
    val pad = contentPadding()
    // Local to this pane: it only decides whether the title is a text field. The query text itself
    // lives in model.query.
    var searching by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                if (searching) {
                    // Typing only writes model.query; no search runs until the search icon is
                    // tapped.
                    TextField(
                        value = model.query,
                        onValueChange = { model.query = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("搜索应用") },
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                        ),
                    )
                } else {
                    Text("商店")
                }
            },
            actions = {
                if (searching) {
                    IconButton(onClick = { model.search(model.query) }) {
                        Icon(Icons.Filled.Search, "搜索")
                    }
                    // Leaving search mode also calls model.search with an empty string; this
                    // lambda does not clear model.query itself.
                    IconButton(onClick = { searching = false; model.search("") }) {
                        Icon(Icons.Filled.Close, "关闭")
                    }
                } else {
                    IconButton(onClick = { searching = true }) {
                        Icon(Icons.Filled.Search, "搜索")
                    }
                    // Refresh is offered only outside search mode and calls model.loadAll(false).
                    IconButton(onClick = { model.loadAll(false) }) {
                        Icon(Icons.Filled.Refresh, "刷新")
                    }
                }
            },
        )

        // Category rail
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = pad, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The all chip is selected when model.category is null. Each category chip below
            // compares model.category with its own key, so at most one chip is highlighted as long
            // as keys are distinct.
            FilterChip(
                selected = model.category == null,
                onClick = { model.selectCategory(null) },
                label = { Text("全部") },
            )
            // Each label is the display name, a space and the count, e.g. display X with count 5
            // reads "X 5". A private category only changes the selected colour to tertiary;
            // unselected, it looks like any other chip.
            model.categories.forEach { c ->
                FilterChip(
                    selected = model.category == c.key,
                    onClick = { model.selectCategory(c.key) },
                    label = { Text("${c.display} ${c.count}") },
                    colors = if (c.isPrivate) FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.tertiary,
                    ) else FilterChipDefaults.filterChipColors(),
                )
            }
        }

        when {
            // The spinner shows only while loading with nothing to display; a reload over an
            // existing list keeps the grid on screen. An empty list with no load running gets the
            // empty state.
            model.loading && model.apps.isEmpty() -> Loading()
            model.apps.isEmpty() -> Empty(
                title = "这里还没有应用",
                sub = "在管理后台上传 APK 后即可看到",
            )
            else -> AppGrid(model, model.apps)
        }
    }
}

/**
 * Adaptive columns fit as many columns of at least gridMinWidth() as the width allows, each gap 12
 * dp, with extra bottom padding so the last row clears the edge.
 */
@Composable
private fun AppGrid(
    model: StoreViewModel,
    list: List<AppInfo>,
    header: (@Composable () -> Unit)? = null,
) {
    val pad = contentPadding()
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = gridMinWidth()),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = pad, top = 8.dp, end = pad, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Items are keyed by package name; two apps with the same pkg in one list would make the
        // lazy grid throw on the duplicate key.
        items(list, key = { it.pkg }) { app ->
            AppCard(model, app)
        }
    }
}

/**
 * Highlighting applies only in two-pane mode, where the list and the open detail are visible
 * together; the match is by package name, not object identity.
 */
@Composable
fun AppCard(vm: StoreViewModel, app: AppInfo) {
    // The card whose detail is open in the side pane is highlighted.
    val highlighted = vm.selected?.pkg == app.pkg && useTwoPane()
    // A tap anywhere on the card opens its detail; the highlighted card drops its elevation to 0
    // dp and switches to the primary container colour.
    Card(
        onClick = { vm.open(app) },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (highlighted) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surface,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = if (highlighted) 0.dp else 1.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StoreIcon(app.pkg, 54.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // fill = false lets a short name take only its own width, so the beta tag
                        // sits right after it, while a long name shrinks and ellipsizes to leave
                        // room for the tag.
                        Text(
                            app.name,
                            modifier = Modifier.weight(1f, fill = false),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        if (app.beta) {
                            Spacer(Modifier.width(6.dp))
                            Tag(
                                "内测",
                                MaterialTheme.colorScheme.tertiary,
                                MaterialTheme.colorScheme.onTertiary,
                            )
                        }
                    }
                    // A blank summary falls back to the package name, so this line is never empty.
                    Text(
                        app.summary.ifBlank { app.pkg },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "v${app.versionName} · ${formatSize(app.size)}",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.width(8.dp))
                ActionButton(vm, app)
            }
            // Read from the per-package progress map on every recomposition. The bar animates in
            // while an entry exists and out once it is removed; the 0f fallback covers the exit
            // animation, which still draws after progress has become null.
            val progress = vm.progress[app.pkg]
            AnimatedVisibility(visible = progress != null) {
                LinearProgressIndicator(
                    progress = { progress?.fraction ?: 0f },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                )
            }
        }
    }
}

@Composable
fun ActionButton(vm: StoreViewModel, app: AppInfo, wide: Boolean = false) {
    // A progress entry always wins over install status: while one exists, the button is disabled
    // and only reports progress.
    val p = vm.progress[app.pkg]
    var modifier: Modifier = Modifier
    // wide stretches the button to full width at 46 dp high; otherwise it keeps its intrinsic
    // size.
    if (wide) {
        modifier = modifier.fillMaxWidth().height(46.dp)
    }
    if (p != null) {
        // A running download or install shows its state in a disabled button.
        OutlinedButton(onClick = {}, modifier = modifier, enabled = false) {
            if (p.installing) {
                Text("安装中")
            } else {
                CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(6.dp))
                // fraction is taken as 0..1 and truncated, e.g. 0.456 shows 45% and 0.999 shows
                // 99%.
                Text("${(p.fraction * 100).toInt()}%")
            }
        }
    } else {
        // With no progress, the status picks the button: Unknown is disabled, Upgradable and
        // NotInstalled both call vm.install, and Installed opens the package through
        // Installed.launch with the application from vm.getApplication().
        when (vm.status(app)) {
            AppStatus.Unknown -> OutlinedButton(onClick = {}, modifier = modifier, enabled = false) {
                Text("未知")
            }
            AppStatus.Upgradable -> Button(onClick = { vm.install(app) }, modifier = modifier) {
                Text("更新")
            }
            AppStatus.Installed -> OutlinedButton(
                onClick = { Installed.launch(vm.getApplication(), app.pkg) },
                modifier = modifier,
            ) {
                Text("打开")
            }
            AppStatus.NotInstalled -> Button(onClick = { vm.install(app) }, modifier = modifier) {
                Text("安装")
            }
        }
    }
}

// -------------------------------------------------------- updates
@Composable
internal fun UpdatesPane(model: StoreViewModel) {
    // The refresh action in the app bar and the check button in the header row both call
    // refreshUpdatesAsync.
    val pad = contentPadding()
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("更新") },
            actions = {
                IconButton(onClick = { model.refreshUpdatesAsync() }) {
                    Icon(Icons.Filled.Refresh, "检查更新")
                }
            },
        )

        // The full-screen scanning spinner appears only while refreshing with no known updates;
        // otherwise the list stays and updates in place.
        if (model.refreshing && model.updates.isEmpty()) {
            Loading("正在扫描本机应用…")
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = pad, top = 8.dp, end = pad, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // When the store itself has a new version, its card is always the first item,
                // whether or not other apps have updates.
                model.storeUpdate?.let { u ->
                    item { StoreUpdateCard(model, u) }
                }
                // With no app updates, a single card says everything is current and adds the last
                // scan time, formatted by Installed.formatRelative, when lastScan is set.
                if (model.updates.isEmpty()) {
                    item {
                        ElevatedCard(
                            colors = CardDefaults.elevatedCardColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                            ),
                            shape = RoundedCornerShape(16.dp),
                        ) {
                            Row(
                                Modifier.padding(20.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    Icons.Filled.TaskAlt,
                                    null,
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                                Spacer(Modifier.width(10.dp))
                                Column {
                                    Text("所有应用都是最新的", fontWeight = FontWeight.Medium)
                                    Text(
                                        model.lastScan?.let {
                                            "上次检查 ${Installed.formatRelative(it)}"
                                        } ?: "商店内所有安装的应用都是最新版本",
                                        color = MaterialTheme.colorScheme.outline,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // The header row exists only when there are updates: the count, update all,
                    // and a rescan button.
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "${model.updates.size} 个可更新",
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.weight(1f))
                            // Update all is disabled while model.isBusy() is true; the rescan
                            // button next to it has no such guard.
                            TextButton(
                                onClick = { model.installAll() },
                                enabled = !model.isBusy(),
                            ) { Text("全部更新") }
                            Spacer(Modifier.width(10.dp))
                            Button(
                                onClick = { model.refreshUpdatesAsync() },
                                contentPadding = PaddingValues(
                                    horizontal = 16.dp,
                                    vertical = 8.dp,
                                ),
                            ) {
                                Icon(
                                    Icons.Filled.Refresh,
                                    null,
                                    modifier = Modifier.size(18.dp),
                                )
                                Spacer(Modifier.width(6.dp))
                                Text("立即检查", style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                    // Keyed by package name like the store grid, so each pkg may appear only once
                    // among the updates.
                    items(model.updates, key = { it.pkg }) { info ->
                        UpdateRow(model, info)
                    }
                }
            }
        }
    }
}

/** One upgradable app: installed -> new version, size, changelog and its button; a tap opens it. */
@Composable
fun UpdateRow(model: StoreViewModel, info: AppInfo) {
    // A tap on the card opens the detail, while ActionButton inside handles its own click.
    Card(
        onClick = { model.open(info) },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StoreIcon(info.pkg, 48.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(info.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall)
                    // Reads installed code → new name (new code) · size, e.g. installed 12 and new
                    // 1.3 (13) gives "12 → 1.3 (13) · …". A package missing from installedCodes
                    // shows "?".
                    Text(
                        "${model.installedCodes[info.pkg] ?: "?"} → ${info.versionName} (${info.versionCode}) · ${formatSize(info.size)}",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.width(8.dp))
                ActionButton(model, info)
            }
            // The changelog appears only when non-blank and is cut to three lines with an
            // ellipsis.
            if (info.changelog.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(info.changelog, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3,
                    overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The store's own new version, installed like any app. */
@Composable
fun StoreUpdateCard(model: StoreViewModel, u: AppInfo) {
    // This card reads progress itself rather than using ActionButton. Its single button is enabled
    // only with no progress and otherwise shows the installing label or the truncated percentage.
    // The progress bar below appears without animation.
    val p = model.progress[u.pkg]
    ElevatedCard(
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("商店有新版本 v${u.versionName}", fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onPrimaryContainer)
            if (u.changelog.isNotBlank()) {
                Text(u.changelog, color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(10.dp))
            Button(onClick = { model.install(u) }, enabled = p == null) {
                Text(if (p == null) "更新商店" else if (p.installing) "安装中" else "${(p.fraction * 100).toInt()}%")
            }
            if (p != null) {
                LinearProgressIndicator(
                    progress = { p.fraction },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                )
            }
        }
    }
}

// ================================================================
// Reusable components
// ================================================================

@Composable
fun Tag(text: String, container: Color, fg: Color) {
    // Pill-shaped label in which the caller supplies both the container and the text colour, e.g.
    // AppCard's beta tag uses tertiary and onTertiary.
    Surface(color = container, shape = RoundedCornerShape(20.dp)) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = fg,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Fills all available space and centres a spinner above the text, so callers use it to replace a
 * whole pane; the default text is the general loading message.
 */
@Composable
fun Loading(text: String = "加载中…") {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.height(12.dp))
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Full-size centred empty state: a fixed apps icon in the outline-variant tint, then the title and
 * a smaller subtitle in the muted colour.
 */
@Composable
fun Empty(title: String, sub: String) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Apps, null, modifier = Modifier.size(52.dp),
            tint = MaterialTheme.colorScheme.outlineVariant)
        Spacer(Modifier.height(10.dp))
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}
