/*
 * Supplies the app's Material theme and a set of stateless Compose building blocks: bottom bar,
 * detail tabs, cards, badges, notes, a loading/empty/error placeholder, chips and a segmented
 * picker. FootMeshTheme replaces LocalDensity and then installs a light color scheme built from C,
 * so every component placed inside it inherits both. The selection widgets keep no state: the
 * caller passes the current key and gets the tapped key back through a callback, and an item is
 * highlighted only when its key equals the passed value. Most visible strings pass through L
 * before display.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.L

@Composable
fun FootMeshTheme(content: @Composable () -> Unit) {
    // Reads the density already in effect so only its font scale is changed below.
    val base = LocalDensity.current
    // 系统字体缩放为默认值时，整体字号略缩小
    val dens = if (base.fontScale == 1f) Density(base.density, 0.88f) else base
    // Providing the adjusted density outside MaterialTheme makes every sp value in content,
    // including theme typography, use it.
    CompositionLocalProvider(LocalDensity provides dens) {
    // Colors not listed here keep the lightColorScheme defaults. Text on both background and
    // surface maps to C.ink.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = C.primary,
            background = C.background,
            onBackground = C.ink,
            surface = C.surface,
            onSurface = C.ink
        ),
        content = content
    )
    }
}

/** 底部导航栏：白底 → 顶部细线 → 图标+文字，选中项用强调色。
 *  `items` 为 (key, 文字, 图标)，`onSelect` 回传 key。 */
@Composable
fun DirectorBottomBar(
    items: List<Triple<String, String, ImageVector>>,
    selected: String?,
    onSelect: (String) -> Unit
) {
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        // A 1dp divider drawn before the inset padding, so it sits on the bar's top edge.
        Box(
            Modifier.fillMaxWidth().height(1.dp).background(C.navLine)
        )
        // navigationBarsPadding lifts the items above the system navigation bar. The outer
        // Column's white background still extends under that inset.
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top
        ) {
            items.forEach { (key, label, icon) ->
                val sel = selected == key
                // A fixed 64dp width and at least 44dp height give each item a steady tap area.
                // clip comes before clickable, so the press ripple is rounded.
                Column(
                    Modifier
                        .width(64.dp)
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onSelect(key) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The icon has a null content description; the label below carries the
                    // meaning.
                    Icon(
                        icon, null,
                        Modifier.size(19.dp),
                        tint = if (sel) C.accent else C.navGrey
                    )
                    Spacer(Modifier.height(2.dp))
                    // maxLines = 1 stops a long label from making the item taller. No overflow is
                    // set, so the text is cut off rather than ellipsized.
                    Text(
                        L(label),
                        fontSize = 10.sp,
                        color = if (sel) C.accent else C.navGrey,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/** 二级 tab：选中强调色 + 底部小横线，未选中 tabInk 色，均分平铺。 */
@Composable
fun DetailTabs(
    tabs: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit
) {
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(C.hairline))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Every tab takes weight(1f), so n tabs share the width minus the 20dp side padding
            // equally. For example, four tabs in a 360dp row get 85dp each.
            tabs.forEach { (key, label) ->
                val sel = selected == key
                Box(
                    Modifier
                        .weight(1f)
                        .height(46.dp)
                        .clickable { onSelect(key) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        L(label),
                        fontSize = 13.sp,
                        color = if (sel) C.accent else C.tabInk,
                        fontWeight = if (sel) FontWeight.Bold else FontWeight.SemiBold,
                        maxLines = 1
                    )
                    // The indicator is emitted after the text and aligned to BottomCenter, so it
                    // overlays the bottom of the 46dp cell while the label stays centred.
                    if (sel) {
                        Box(
                            Modifier
                                .align(Alignment.BottomCenter)
                                .width(20.dp)
                                .height(3.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(C.accent)
                        )
                    }
                }
            }
        }
        // Together with the top hairline, this frames the tab strip above and below.
        Box(Modifier.fillMaxWidth().height(1.dp).background(C.hairline))
    }
}

/**
 * The caller's modifier is applied first, then fillMaxWidth. clip, background and border all share
 * the same 12dp shape, and padding comes last, so content sits 14dp inside the border. pro only
 * swaps the fill and border colors. Children are spaced 10dp apart.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    pro: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (pro) C.proSurface else C.surface)
            .border(1.dp, if (pro) C.proBorder else C.line, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content
    )
}

/** 带小标题（左）与小字副标题（右）的卡片。 */
@Composable
fun Block(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the remaining width, which pushes the subtitle to the
            // right edge.
            Text(L(title), Modifier.weight(1f), color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (subtitle != null) Text(L(subtitle), color = C.muted, fontSize = 12.sp)
        }
        // content runs in the same Card column, so it lands 10dp below the header row.
        content()
    }
}

/** Pro 角标。 */
@Composable
fun ProBadge() {
    // The literal "Pro" is not passed through L. RoundedCornerShape(50) means 50 percent corners,
    // which gives a pill outline that matches the clip.
    Text(
        "Pro",
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(C.proSelected)
            .border(1.dp, C.proBorder, RoundedCornerShape(50))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = C.proAccent,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

/** 小号说明/脚注文字。 */
@Composable
fun Note(text: String) {
    // Unlike StateBox text, note text goes through L.
    Text(L(text), color = C.muted, fontSize = 12.sp)
}

/** 列表态占位：加载 / 空 / 错误。 */
@Composable
fun StateBox(loading: Boolean = false, text: String? = null, action: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The three parts are independent, so any mix can show, such as a spinner together with
        // text. With all defaults the Column is empty but still takes 32dp padding on each side.
        if (loading) CircularProgressIndicator()
        // text is shown as given and is not passed through L, unlike the Retry label below.
        if (text != null) Text(text, color = C.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
        if (action != null) OutlinedButton(onClick = action) { Text(L("Retry")) }
    }
}

@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // The 50 percent corner radius makes pill ends at any chip width.
    val shape = RoundedCornerShape(50)
    // A selected chip drops its border and fills with C.primary, with white text. An unselected
    // chip keeps the surface fill and a 1dp C.line border.
    Surface(
        onClick = onClick,
        shape = shape,
        color = if (selected) C.primary else C.surface,
        border = if (selected) null else BorderStroke(1.dp, C.line)
    ) {
        Text(
            L(text),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            color = if (selected) Color.White else C.ink,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/** 分段选择器：浅色槽 + surface 色选中块；文字单行省略防溢出。value/onChange 用 key 字符串。 */
@Composable
fun Segmented(items: List<Pair<String, String>>, value: String, onChange: (String) -> Unit) {
    // A light grey track. The 4dp inner padding leaves a visible gap around the selected segment.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF4F6F9))
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        items.forEach { (key, label) ->
            val sel = key == value
            // Each segment gets weight(1f). Only the selected one gets a surface fill and a 1dp
            // shadow; the others are transparent over the track.
            Surface(
                onClick = { onChange(key) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                color = if (sel) C.surface else Color.Transparent,
                shadowElevation = if (sel) 1.dp else 0.dp
            ) {
                // Small horizontal padding, Ellipsis and maxLines = 1 trim long labels in narrow
                // equal-width segments instead of wrapping them.
                Text(
                    L(label),
                    modifier = Modifier.padding(horizontal = 2.dp, vertical = 8.dp),
                    color = if (sel) C.accent else C.tabInk,
                    fontSize = 13.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
