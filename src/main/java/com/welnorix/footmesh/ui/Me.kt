/*
 * Builds the personal screen and the language picker in Compose, reading state held by the
 * Account, Library, AppModel, Dates and I18n objects and changing it through their calls such as
 * refreshTier, logout, setZone and set. MeScreen stacks an identity card, a stats band, account
 * and tool rows, a time-zone dropdown, a resume row, external links, the favorites list and the
 * version line inside one vertical scroll. When signed in, it refreshes the account tier once on
 * entering composition. Stat, FlatRow, SectionHead and Group are private building blocks for these
 * screens, and LanguageScreen applies a locale and navigates back in a single click.
 */
package com.welnorix.footmesh.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.BuildConfig
import com.welnorix.footmesh.LocalNav
import com.welnorix.footmesh.openMatch
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Library
import java.time.ZoneId
import kotlinx.coroutines.launch

@Composable
fun MeScreen() {
    // Opens a URL in an external browser
    fun web(context: Context, url: String) {
        // Uri.parse does not check the string, and the system picks whichever activity handles
        // ACTION_VIEW for the resulting URI.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Favorites are stored as ids, and mapNotNull drops any id for which AppModel.entry returns
    // null. This resolved list drives the section count and the rows below, while the stats band
    // counts raw ids, so the two numbers differ when an id has no entry. The list is rebuilt on
    // every recomposition.
    val favoriteEntries = Library.favorites.mapNotNull { AppModel.entry(it) }

    // Keyed on Unit, so the effect runs once each time the screen enters composition, not on
    // recomposition, and signed-out users skip the refresh.
    LaunchedEffect(Unit) { if (Account.signedIn) Account.refreshTier() }

    Column(Modifier.fillMaxSize()) {
        TopBar(
            L("关注与继续阅读"), false, true,
            subtitle = AppModel.currentDate + " · " + L("已保存赛程"))
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // Identity card
            Row(
                Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                AvatarEditor()
                Column(Modifier.weight(1f)) {
                    // Falls back to a default title when the account has no display name.
                    Text(
                        Account.me.displayName ?: L("我的比赛手册"),
                        color = C.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold
                    )
                    Text(
                        if (Account.signedIn) {
                            // For a signed-in user, the line is the tier label followed by a
                            // middle dot and the email when one is known; without an email it is
                            // the tier label alone.
                            val tier = L(if (Account.me.personal) "已开通 Pro" else "已登录")
                            tier + (Account.email?.let { " · $it" } ?: "")
                        } else L("未登录 · 登录后同步账户权益"),
                        color = if (Account.me.personal) C.proAccent else C.muted,
                        fontSize = 13.sp
                    )
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(C.hairline))
            Row(
                Modifier.fillMaxWidth().background(C.band).padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The first stat shows the raw number of favorite ids, and the second shows
                // whether Pro is active and takes the pro accent when it is.
                Stat(Library.favorites.size.toString(), L("关注比赛"), Modifier.weight(1f))
                Stat(
                    L(if (Account.me.personal) "已开通" else "未开通"),
                    "Pro", Modifier.weight(1f),
                    isPro = Account.me.personal
                )
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(C.hairline))

            // Account / tools rows
            if (Account.signedIn) FlatRow(L("退出登录")) {
                // logout runs in the screen's coroutine scope, so it is cancelled if the screen
                // leaves composition first.
                scope.launch { Account.logout() }
            } else FlatRow(L("登录 / 注册")) { nav.navigate("signin") }
            // Both rows only navigate by route name and hold no state of their own.
            FlatRow(L("回看复盘记录")) { nav.navigate("reviews") }
            FlatRow(L("Pro 权益"), isPro = true) { nav.navigate("pro-benefits") }

            Box {
                // The flag lives inside this Box so the DropdownMenu anchors to the time-zone row,
                // and it starts closed whenever the screen re-enters composition.
                var showZonePicker by remember { mutableStateOf(false) }
                // An empty saved zone means automatic, so the row then shows Dates.zoneLabel
                // instead.
                FlatRow(L("时区") + " · " + (Dates.savedZone.ifEmpty { Dates.zoneLabel })) { showZonePicker = true }
                DropdownMenu(expanded = showZonePicker, onDismissRequest = { showZonePicker = false }) {
                    // The empty string prepended to the list is the Auto option, labelled with the
                    // system default zone id. The check mark goes on the entry equal to
                    // Dates.savedZone, so Auto is checked when nothing is saved.
                    for (z in listOf("") + Dates.zones) {
                        // The click closes the menu and stores the zone before launching
                        // loadMeModel, so the refresh always starts after the new zone
                        // is set.
                        DropdownMenuItem(
                            text = {
                                Text((if (Dates.savedZone == z) "✓ " else "") +
                                    if (z.isEmpty()) "Auto · ${ZoneId.systemDefault().id}" else z)
                            },
                            onClick = {
                                showZonePicker = false
                                Dates.setZone(z)
                                scope.launch { loadMeModel() }
                            }
                        )
                    }
                }
            }

            Box(Modifier.fillMaxWidth().height(10.dp).background(C.band))
            // The resume row uses the last read match id, falling back to the id of the first item
            // under "matches" in the app index. The row is left out only when that expression
            // yields null.
            SectionHead(L("继续阅读"))
            (Library.lastRead ?: AppModel.index.get("matches").get(0).get("id").str)?.let { last ->
                FlatRow(L("返回上一次阅读位置")) { nav.openMatch(last) }
            }
            // Both links leave the app through web, which sends them to an external browser.
            FlatRow(L("在网页版打开 FootMesh")) { web(context, "https://h5.sample-app.example/") }
            FlatRow(L("关于 FootMesh")) { web(context, "https://sample-app.example/") }

            Box(Modifier.fillMaxWidth().height(10.dp).background(C.band))
            // The count here is the number of favorites that resolved to entries, not the stored
            // id count.
            SectionHead(L("我的关注") + " · " + favoriteEntries.size)
            // The hint appears only when no favorite resolves; the loop below then renders
            // nothing.
            if (favoriteEntries.isEmpty()) {
                Text(
                    L("在比赛列表点星标关注比赛，会显示在这里。"),
                    color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(16.dp)
                )
            }
            // Each favorite row is followed by its own one-pixel hairline.
            for (m in favoriteEntries) {
                ScoreRow(m)
                Box(Modifier.fillMaxWidth().height(1.dp).background(C.hairline))
            }

            // fillMaxWidth followed by wrapContentWidth centers the version text in the full row
            // width.
            Text(
                L("版本") + " ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                color = C.faint, fontSize = 11.sp,
                modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp).wrapContentWidth()
            )
        }
    }
}

/**
 * Shows a bold value above a small muted label; isPro swaps the value color from the fixed blue to
 * the pro accent, and maxLines keeps the value on one line.
 */
@Composable
private fun Stat(value: String, label: String, modifier: Modifier, isPro: Boolean = false) {
    Column(
        modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            value,
            color = if (isPro) C.proAccent else Color(0xFF1F5FAE),
            fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1
        )
        Text(label, color = C.muted, fontSize = 11.sp)
    }
}

/**
 * clickable comes before padding, so the whole padded row responds to taps. The weighted Spacer
 * pushes the chevron to the right edge, and each row draws its own hairline beneath, so stacked
 * rows need no extra dividers.
 */
@Composable
private fun FlatRow(title: String, isPro: Boolean = false, onClick: () -> Unit) {
    Column {
        Row(
            Modifier.fillMaxWidth().background(C.surface).clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, color = C.ink, fontSize = 14.sp)
            if (isPro) ProBadge()
            Spacer(Modifier.weight(1f))
            Text("›", color = C.faint, fontSize = 18.sp)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(C.hairline))
    }
}

/**
 * The accent stripe uses fillMaxHeight, so it spans the fixed 44 dp height of the header row.
 */
@Composable
private fun SectionHead(title: String) {
    Row(
        Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 6.dp)
            .fillMaxWidth().height(44.dp).background(Color(0xFFF4F6F9)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(C.accent))
        Text(
            title, modifier = Modifier.padding(start = 14.dp),
            color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * clip comes before background so the fill follows the 12 dp rounded corners, and the border is
 * drawn on the same shape to match.
 */
@Composable
private fun Group(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(C.surface)
            .border(1.dp, C.line, RoundedCornerShape(12.dp))
    ) { content() }
}

@Composable
fun LanguageScreen() {
    val nav = LocalNav.current
    Column(Modifier.fillMaxSize()) {
        TopBar(title = L("语言"), showBack = true)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Group {
                // Tapping a row sets the locale and then pops this screen, so the user lands back
                // where they were in the new language.
                I18n.locales.forEach { loc ->
                    Row(
                        Modifier.fillMaxWidth().clickable { I18n.set(loc); nav.popBackStack() }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Falls back to the raw locale code when no display name is registered for
                        // it.
                        Text(I18n.names[loc] ?: loc, Modifier.weight(1f), color = C.ink, fontSize = 15.sp)
                        if (loc == I18n.locale) Icon(Icons.Filled.Check, null, tint = C.primary)
                    }
                    // Dividers go between rows only; the comparison is by value against the last
                    // locale, so no divider follows the final row.
                    if (loc != I18n.locales.last()) HorizontalDivider(color = C.lineSoft)
                }
            }
            Spacer(Modifier.height(10.dp))
            Note("比赛资料保存时的语言不受影响；界面文字与已翻译的分析随语言切换。")
        }
    }
}
