/*
 * Shows server-configured promotional images in two Compose forms: a rotating banner for one slot
 * and a full-screen launch splash. Both get their data from Promos (load for the banner,
 * cachedLaunch for the splash). They report "view" through hit when an image becomes visible, pass
 * taps to open, and report closes through dismiss. The banner keeps its list in local state that
 * is reloaded on key changes. The splash shows only a file that was already cached, then asks for
 * a refresh once that choice is made.
 */
package com.welnorix.footmesh.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.welnorix.footmesh.LocalNav
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 推广配图轮播：按 slot（可选 fixture/league）拉取，多张自动轮播。
 * 点击交给 Promos.open；linkType 为 NONE 时不可点。
 */
@Composable
fun PromoBanner(slot: String, fixture: String? = null, league: String? = null) {
    val nav = LocalNav.current
    val ctx = LocalContext.current
    // Keyed by slot, fixture and league, so a change of any clears the list until the new load
    // returns.
    var items by remember(slot, fixture, league) { mutableStateOf<List<PromoItem>>(emptyList()) }
    // 取回版位配置；登录或换语言后重取
    LaunchedEffect(slot, fixture, league, Account.token, I18n.locale) {
        // A change to the login token or locale reruns this load and replaces the whole list,
        // including any items removed locally by the close button.
        items = Promos.load(slot, fixture, league)
    }
    // Returning here, before rememberPagerState, means the pager and its effects exist only once
    // there is at least one item.
    if (items.isEmpty()) return

    // pageCount is a lambda, so the pager follows the current list size after a dismissal shrinks
    // it.
    val pager = rememberPagerState(pageCount = { items.size })
    // 展示上报：每次成为当前页时记一次 view
    LaunchedEffect(pager.currentPage, items) { items.getOrNull(pager.currentPage)?.let { Promos.hit(it, "view") } }
    // 多图自动轮播（5s 一换，单张不转）
    LaunchedEffect(items.size) {
        while (items.size > 1) {
            delay(5000)
            // The effect is keyed on size, so a dismissal restarts the loop with a fresh 5s wait,
            // and the loop stops once one item is left. With 3 items on page 2, (2+1)%3 = 0, so it
            // wraps back to the first page.
            pager.animateScrollToPage((pager.currentPage + 1) % items.size)
        }
    }

    Box(
        Modifier.fillMaxWidth().aspectRatio(3f)
            .clip(RoundedCornerShape(12.dp)).background(C.lineSoft),
    ) {
        HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
            val promo = items[page]
            Box(Modifier.fillMaxSize()) {
                AsyncImage(
                    model = promo.imageUrl, contentDescription = promo.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().clickable(enabled = promo.linkType != "NONE") {
                        // Taps reach here only when linkType is not "NONE", because clickable is
                        // disabled otherwise.
                        Promos.open(promo, nav, ctx)
                    },
                )
                // 可关闭 → 右上角 ×，关闭后从列表移除
                if (promo.dismissible) {
                    // The close button reports the dismissal and filters the item out by id. The
                    // new list reruns the view effect, so whichever page is now current gets a
                    // fresh "view".
                    Box(
                        Modifier.align(Alignment.TopEnd).padding(6.dp).size(26.dp)
                            .clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
                            .clickable { Promos.dismiss(promo); items = items.filter { p -> p.id != promo.id } }
                            .semantics { contentDescription = L("关闭") },
                        contentAlignment = Alignment.Center,
                    ) { Text("×", color = Color.White, fontSize = 16.sp) }
                }
            }
        }
        // 多张则底部小圆点指示（当前页拉长）
        if (items.size > 1) {
            Row(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (i in items.indices) {
                    // The current page's dot is drawn 14dp wide and fully opaque. Every other dot
                    // is 6dp wide at 55% opacity.
                    val on = i == pager.currentPage
                    Box(
                        Modifier
                            .size(width = if (on) 14.dp else 6.dp, height = 6.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = if (on) 1f else 0.55f)),
                    )
                }
            }
        }
    }
}

/**
 * 开屏推广：展示已缓存的开屏图（无图则不显示），并在后台刷新下一次。
 * 倒计时结束或点击即关闭；有链接才可点。
 */
@Composable
fun PromoLaunch() {
    val nav = LocalNav.current
    val ctx = LocalContext.current
    var shown by remember { mutableStateOf<Pair<PromoItem, File>?>(null) }
    // 在 IO 线程取缓存的开屏图，再后台刷新下一次
    LaunchedEffect(Unit) {
        // The cached read runs off the main thread. If it yields null, shown stays null and the
        // splash draws nothing.
        shown = withContext(Dispatchers.IO) { Promos.cachedLaunch(ctx) }
        // The refresh starts only after shown is set, so it cannot change what this launch
        // displays.
        Promos.refreshLaunch(ctx)
    }
    // Returning here, before the countdown state, means no timer or view report exists when there
    // is no image.
    val (promo, file) = shown ?: return

    // 秒级倒计时；归零关闭。每次换图重置为 3
    var left by remember(promo.id) { mutableIntStateOf(3) }
    LaunchedEffect(promo.id) {
        Promos.hit(promo, "view") // 埋点：展示记一次
        // Starting from 3, the loop runs three one-second steps (3→2→1→0), so the splash closes
        // about 3 seconds after it appears.
        while (left > 0) { delay(1000); left-- }
        shown = null
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AsyncImage(
            model = file, contentDescription = promo.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().clickable(enabled = promo.linkType != "NONE") {
                // shown is cleared before open so the splash leaves the screen whether or not open
                // navigates.
                shown = null
                Promos.open(promo, nav, ctx)
            },
        )
        // 右上角 跳过 N；可关闭的开屏同时记下 dismiss
        Box(
            Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(14.dp)
                .clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.5f))
                .clickable { if (promo.dismissible) Promos.dismiss(promo); shown = null }
                .padding(horizontal = 14.dp, vertical = 6.dp),
        ) { Text(L("跳过") + " $left", color = Color.White, fontSize = 14.sp) }
    }
}
