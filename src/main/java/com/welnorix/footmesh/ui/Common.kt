/*
 * Shared Compose pieces for screens: a navy top bar whose title and left-side button change with
 * its parameters, round images for crests and player faces loaded through Coil's AsyncImage, and a
 * tappable entry row. TopBar reads the navigation controller from LocalNav and uses it to pop the
 * back stack or open the "language" route. It also shows BackIcon and LanguageLabel in its left
 * slot. PlayerFace first looks for the player's image in AppModel.index and otherwise falls back
 * to the player's own photo path.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.welnorix.footmesh.LocalNav
import com.welnorix.footmesh.R
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.Fmt
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Net

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar(
    title: String,
    showBack: Boolean = false,
    showLanguage: Boolean = false,
    showLogo: Boolean = false,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The controller is read during composition so the click lambdas below can use it.
    val controller = LocalNav.current
    Column(Modifier.background(C.navy)) {
        // Title precedence is subtitle, then logo, then plain text. For example, subtitle = "x"
        // with showLogo = true shows the two-line title without the logo.
        CenterAlignedTopAppBar(
            title = {
                if (subtitle != null) {
                    // Both lines are single-line with ellipsis so that a long name and subtitle
                    // stay within the 49 dp bar height.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            title,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.W600,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            subtitle,
                            fontSize = 11.sp,
                            color = C.subtitle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                } else if (showLogo) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(id = R.drawable.footmesh_mark),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                        )
                        Spacer(Modifier.width(7.dp))
                        // No overflow is set here, so Text's default clipping applies to a long
                        // title instead of an ellipsis.
                        Text(title, fontSize = 17.sp, fontWeight = FontWeight.W700, maxLines = 1)
                    }
                } else {
                    Text(
                        title,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.W600,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            },
            navigationIcon = {
                if (showBack) {
                    // showBack wins over showLanguage. When both are false, the navigation slot
                    // stays empty.
                    IconButton(onClick = { controller.popBackStack() }) { BackIcon() }
                } else if (showLanguage) {
                    // The content colour is set explicitly so the label matches the onNavy colour
                    // given to the icons below.
                    TextButton(
                        onClick = { controller.navigate("language") },
                        colors = ButtonDefaults.textButtonColors(contentColor = C.onNavy),
                    ) {
                        LanguageLabel()
                    }
                }
            },
            actions = actions,
            expandedHeight = 49.dp,
            windowInsets = TopAppBarDefaults.windowInsets,
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = C.navy,
                navigationIconContentColor = C.onNavy,
                actionIconContentColor = C.onNavy,
                titleContentColor = Color.White,
            ),
        )
    }
}

/** 球队队徽（圆形）。 */
@Composable
fun Crest(url: String?, size: Dp = 28.dp) {
    // With a null url, nothing is loaded and only the soft background circle shows.
    AsyncImage(model = url, contentDescription = null, modifier = Modifier.size(size).clip(CircleShape).background(C.lineSoft))
}

/** 球员圆头像：优先 assetMaps.players 球员图，其次 /players/ 开头的 photo。 */
@Composable
fun PlayerFace(player: J, size: Dp = 30.dp) {
    // Falls back to the "id" key only when "player_id" is null. Removing the ".0" suffix turns a
    // cleaned value like "123.0" into "123" before the lookup.
    val pid = Fmt.clean(player[if (player["player_id"].isNull) "id" else "player_id"]).removeSuffix(".0")
    val assetPath = AppModel.index["assetMaps"]["players"][pid].str
    // The asset map entry wins. A photo is used only if it starts with "/players/"; any other
    // photo leaves raw null, so the face shows just the background circle.
    val raw = assetPath ?: player["photo"].str?.takeIf { it.startsWith("/players/") }
    // The "http" prefix check also matches "https". A relative path such as "/players/9.png"
    // becomes Net.BASE + "/players/9.png".
    val url = raw?.let { if (it.startsWith("http")) it else Net.BASE + it }
    AsyncImage(model = url, contentDescription = null, modifier = Modifier.size(size).clip(CircleShape).background(C.lineSoft))
}

/** 可点击的入口行（可带 Pro 徽标）。 */
@Composable
fun LinkRow(text: String, pro: Boolean = false, onClick: () -> Unit) {
    // clip comes before background and clickable so the fill and the press ripple are both
    // rounded. padding comes after clickable, so the whole padded area responds to taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(C.surface).clickable(onClick = onClick).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val label = L(text)
        // weight(1f) lets the label take the remaining width, which pushes the optional badge and
        // the chevron to the right edge.
        Text(label, fontSize = 14.sp, color = C.primary, modifier = Modifier.weight(1f))
        if (pro) ProBadge()
        Text("›", fontSize = 18.sp, color = C.faint)
    }
}

/** 顶栏返回箭头（RTL 下自动镜像）。 */
@Composable
fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = L("返回"))
}

/** 顶栏语言按钮：当前语言的本言名称。 */
@Composable
fun LanguageLabel() {
    // If the current locale has no entry in names, the raw locale value is shown instead.
    Text(I18n.names[I18n.locale] ?: I18n.locale, fontSize = 13.sp, maxLines = 1)
}
