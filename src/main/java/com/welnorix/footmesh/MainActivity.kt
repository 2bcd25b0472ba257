/*
 * Hosts the single activity, whose content is Root. Root draws a Scaffold with a five-tab bottom
 * bar, a NavHost holding every route, and a PromoLaunch layer stacked above both. At start, and
 * again whenever the locale changes, Root refreshes the dictionary, restores the session and loads
 * match data. The nav controller and the layout direction reach screens through composition
 * locals, so any screen can navigate through LocalNav. In debuggable builds, an intent extra can
 * make the app jump to a given page automatically.
 */
package com.welnorix.footmesh

import android.content.pm.ApplicationInfo
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import com.welnorix.footmesh.ui.FootMeshTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.compose.runtime.getValue
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.ui.C
import com.welnorix.footmesh.ui.DirectorBottomBar
import com.welnorix.footmesh.ui.PromoLaunch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.graphics.vector.ImageVector

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge with a transparent, dark-style status bar.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT))
        // The "fmShot" intent extra is only read in debuggable builds and handed to Root.
        val shot = if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            // In non-debuggable builds shot stays null, so Root skips its auto-jump block
            // entirely.
            intent?.getStringExtra("fmShot") else null
        setContent { FootMeshTheme { Root(shot) } }
    }
}

/** 路由容器。 */
val LocalNav = staticCompositionLocalOf<NavHostController> { error("no nav") }

/** 打开比赛详情页，page 为要显示的子页。 */
fun NavHostController.openMatch(id: String, page: String = "analysis") {
    // For example, id "123" with the default page gives "match/123?page=analysis". The string must
    // fit the "match/{id}?page={page}" pattern that Root registers.
    navigate("match/$id?page=$page")
}

/** A bottom bar entry. */
private data class Tab(val route: String, val label: String, val icon: ImageVector)

/**
 * The list order is the order shown in the bottom bar. Each route must name a destination
 * registered in the NavHost below.
 */
private val tabs = listOf(
    Tab("home", "首页", Icons.Outlined.Home),
    Tab("matches", "比赛", Icons.AutoMirrored.Outlined.FormatListBulleted),
    Tab("news", "资讯", Icons.Outlined.Description),
    Tab("reviews", "复盘", Icons.Outlined.BarChart),
    Tab("me", "我的", Icons.Outlined.Person),
)

/**
 * shot is either a plain route such as "news", or "match:" followed by the page to open on the
 * first match of the current date.
 */
@Composable
fun Root(shot: String? = null) {
    val nav = rememberNavController()
    // 给定 shot 时：延时 4 秒后自动跳到指定页。
    if (shot != null) {
        // Because idx is passed as a key, the effect restarts, along with its four-second wait,
        // whenever this value changes between recompositions.
        val idx = AppModel.index
        LaunchedEffect(shot, idx) {
            delay(4000)
            // For example, "match:lineup" opens the first entry for AppModel.currentDate on page
            // "lineup". If there are no entries or the entry has no id string, nothing happens.
            if (shot.startsWith("match:")) {
                val m = AppModel.entries(
                    AppModel.currentDate,
                ).firstOrNull()
                if (m != null) {
                    m["id"].str?.let { mid -> nav.openMatch(mid, shot.removePrefix("match:")) }
                }
            } else if (shot != "home") {
                // launchSingleTop stops a second copy from being stacked when the route is already
                // on top.
                nav.navigate(shot) { launchSingleTop = true }
            }
        }
    }
    val scope = rememberCoroutineScope()
    // 先按当前语种刷新字典，恢复登录会话，再拉赛事。语言变化时重走一遍。
    val lang = I18n.locale
    LaunchedEffect(lang) {
        // Only the refresh moves to the IO dispatcher. Account.restore and AppModel.load start
        // only after it returns, so they run with the new dictionary in place.
        withContext(Dispatchers.IO) { I18n.refresh() }
        Account.restore()
        AppModel.load(true)
    }
    I18n.revision  // 读取 revision，语言变化时整树重组
    // RTL 语种：布局方向跟着语言反过来，bottomBar 等布局会自动镜像。
    CompositionLocalProvider(
        LocalNav provides nav,
        LocalLayoutDirection provides if (I18n.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        // cur is null until the graph has an entry. The bottom bar receives it to tell which tab
        // is current.
        val backStack by nav.currentBackStackEntryAsState()
        val cur = backStack?.destination?.route
        // PromoLaunch 叠在 Scaffold 之上，所以两者放在同一个 Box 里。
        Box(contentAlignment = Alignment.TopStart) {
        Scaffold(
            // 去掉 Scaffold 默认的系统栏内边距。
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = {
                DirectorBottomBar(
                    tabs.map { Triple(it.route, it.label, it.icon) },
                    cur,
                    { route ->
                        nav.navigate(route) {
                            // Popping to the start destination with saveState, then restoring on
                            // return, gives each tab its own saved stack. For example, a match
                            // opened from the matches tab is still open after switching to news
                            // and back.
                            popUpTo(nav.graph.startDestinationId) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                        // Only these two tabs reload match data. They reload on every tap,
                        // including a tap on the tab that is already current.
                        if (route == "home" || route == "matches") {
                            scope.launch { AppModel.load(true) }
                        }
                    },
                )
            },
            containerColor = C.background,
        ) { pad ->
            NavHost(nav, startDestination = "home", modifier = Modifier.padding(pad)) {
                // Each destination reuses the same lambda instance from ComposableSingletons.
                composable("home", content = ComposableSingletons.homeScreenLambda)
                composable("matches", content = ComposableSingletons.matchesScreenLambda)
                composable("news", content = ComposableSingletons.newsScreenLambda)
                composable("reviews", content = ComposableSingletons.reviewsScreenLambda)
                composable("me", content = ComposableSingletons.meScreenLambda)
                composable("language", content = ComposableSingletons.languageScreenLambda)
                composable("signin", content = ComposableSingletons.signInScreenLambda)
                composable("pro-benefits", content = ComposableSingletons.proBenefitsScreenLambda)
                // page is an optional query argument, so "pro/7" also matches and receives
                // "pro-chief".
                composable(
                    "pro/{id}?page={page}",
                    listOf(navArgument("id") { type = NavType.StringType },
                        navArgument("page") { type = NavType.StringType; defaultValue = "pro-chief" }),
                    content = ComposableSingletons.proWebScreenLambda,
                )
                composable(
                    "match/{id}?page={page}",
                    listOf(navArgument("id") { type = NavType.StringType },
                        navArgument("page") { type = NavType.StringType; defaultValue = "analysis" }),
                    content = ComposableSingletons.matchScreenLambda,
                )
                // key is a required path segment, so "review/" with nothing after it does not
                // match this destination.
                composable("review/{key}", listOf(navArgument("key") { type = NavType.StringType }),
                    content = ComposableSingletons.reviewDetailScreenLambda)
            }
        }
        // 全局开屏层。
        PromoLaunch()
        }
    }
}
