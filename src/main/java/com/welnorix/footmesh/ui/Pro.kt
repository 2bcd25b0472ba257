/*
 * Builds the Pro benefits screen and the website link card, button label and mascot box it uses.
 * ProBenefitsScreen reads the current account, the last-read or first listed match, and that
 * match's readable Pro roles. It then lays out a scrolling column: the mascot card, a three-column
 * comparison table, an optional open-access note, an account status section and the website link.
 * WebsiteProLink starts a browser view of WEBSITE_PRO_URL, and Lbl passes each button label
 * through L.
 */
package com.welnorix.footmesh.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.LocalNav
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Library

/**
 * Target of the website button in WebsiteProLink, its only use in this file.
 */
const val WEBSITE_PRO_URL = "https://h5.sportsdesk.example/#entitlements"

@Composable
fun ProBenefitsScreen() {
    val nav = LocalNav.current
    // Account.me is read once per composition; its open, personal, source and validUntil fields
    // drive every account-dependent branch below.
    val me = Account.me

    // Maps role ids to labels that go through L; a role id missing here is shown through L as the
    // id itself.
    val entNames = mapOf("football" to "足球解读", "market" to "市场解读", "chief" to "首席综合")
    // Prefers the last-read match, then the id of the first entry under "matches" in the index,
    // then an empty string.
    val lastId = Library.lastRead ?: AppModel.index.get("matches").get(0).get("id").str ?: ""
    val entry = AppModel.entry(lastId)
    // A missing contentAvailability or readableProRoles gives an empty list, and mapNotNull drops
    // entries with no string value.
    val roles = entry?.get("contentAvailability")?.get("readableProRoles")?.array?.mapNotNull { r -> r.str } ?: emptyList()
    // For roles ["football", "chief"] in an English locale this gives the two localized labels
    // joined by " / ", then a space, then L("可读"); zh and ja locales get no space.
    val proScope =
        if (roles.isEmpty()) L("暂无已保存分析")
        else roles.joinToString(" / ") { L(entNames[it] ?: it) } + (if (I18n.locale.startsWith("zh") || I18n.locale == "ja") "" else " ") + L("可读")

    // Row label and basic tier are localized when shown; the Pro column is already localized.
    val rows = listOf(
        Triple("数据 / 阵容 / 赔率", "完整", L("完整")),
        Triple("新闻与来源", "可读", L("可读")),
        Triple("基础 AI 概率", "有快照可读", L("有快照可读")),
        Triple("本场已保存Pro", "预览", proScope),
        Triple("足球与市场联动", "基础预测", L("对位 / 购买倾向 / 三玩法")),
        Triple("赛后复盘", "结果与事实", L("条件与证据链")),
    )

    Column(Modifier.fillMaxSize()) {
        TopBar(L("Pro 权益"), true)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Card(pro = true) {
                PixelMascot(full = true, modifier = Modifier.fillMaxWidth().height(144.dp))
            }

            // Header and rows share the 1.2 / 1 / 1.2 weights, so the three columns line up.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.surface)
                    .border(1.dp, C.line, RoundedCornerShape(12.dp)).padding(14.dp),
            ) {
                Row(Modifier.padding(bottom = 8.dp)) {
                    Text(L("阅读能力"), Modifier.weight(1.2f), color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(L("基础"), Modifier.weight(1f), color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text("Pro", Modifier.weight(1.2f), color = C.proAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                // The divider is drawn before each row, so the first one also separates the header
                // from the body.
                rows.forEach { r ->
                    HorizontalDivider(color = C.lineSoft)
                    Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
                        Text(L(r.first), Modifier.weight(1.2f), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text(L(r.second), Modifier.weight(1f), color = C.muted, fontSize = 14.sp)
                        // The third value is shown as-is because it was already passed through L
                        // or built by proScope.
                        Text(r.third, Modifier.weight(1.2f), color = C.proInk, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }

            // The open-access note is shown only when content is open and the account has no
            // personal Pro.
            if (me.open && !me.personal) {
                Text(
                    L("Pro 内容当前对所有读者开放，无需订阅即可阅读。订阅状态以登录账号为准。"),
                    color = C.muted, fontSize = 14.sp,
                )
            }

            // Account section
            if (me.personal) {
                // An unrecognized or missing source adds no suffix.
                val src = when (me.source) {
                    "STRIPE" -> " · " + L("官网订阅")
                    "APPLE" -> " · " + L("App Store 订阅")
                    "GRANT" -> " · " + L("运营授予")
                    else -> ""
                }
                // take(10) keeps the first ten characters, which trims an ISO timestamp to its
                // date part.
                val until = me.validUntil?.let { " · " + L("有效至") + " " + it.take(10) } ?: ""
                Text(L("已开通 Pro") + src + until, color = C.proAccent, fontWeight = FontWeight.SemiBold)
            } else if (!Account.signedIn) {
                Button(onClick = { nav.navigate("signin") }, modifier = Modifier.fillMaxWidth().height(48.dp)) { Lbl("登录账号") }
            } else {
                Text(L("当前账号未开通 Pro"), color = C.muted, fontWeight = FontWeight.SemiBold)
            }

            // The website link is offered only to accounts without personal Pro.
            if (!me.personal) {
                WebsiteProLink()
            }
            Text(
                if (me.personal) L("感谢支持。") else L("已开通 Pro 的账号，登录后即可阅读本场 Pro 分析。"),
                color = C.muted, fontSize = 12.sp,
            )
        }
    }
}

/** Card with a button that opens the website Pro page in the browser. */
@Composable
fun WebsiteProLink() {
    // The context comes from the composition and is captured by the click lambda below.
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(C.proSurface)
            .border(1.dp, C.proBorder, RoundedCornerShape(10.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(L("登录官网成为 Pro 会员"), color = C.proInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(L("在官网用同一账号登录并开通后，回到 App 即可阅读 Pro 分析。"), color = C.muted, fontSize = 12.sp)
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
        Button(
            onClick = {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_PRO_URL))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            colors = ButtonDefaults.buttonColors(containerColor = C.proAccent),
        ) { Lbl("登录官网成为 Pro 会员") }
        // A plain, non-clickable host label shown under the button.
        Text("sportsdesk.example", color = C.faint, fontSize = 11.sp)
    }
}

/** A button's label: the text through L. */
@Composable
fun Lbl(text: String) {
    // Every button on this screen uses this, so label text is written as the untranslated key.
    Text(L(text))
}

/** Placeholder for the mascot art: one solid rounded square, larger when [full]. */
@Composable
fun PixelMascot(full: Boolean, modifier: Modifier = Modifier) {
    // The outer box takes the caller's modifier, so the square stays centered within whatever size
    // the caller gives.
    Box(modifier, contentAlignment = Alignment.Center) {
        // The full variant is 96 dp and the compact one 48 dp, with the same 16 dp corner radius.
        Box(Modifier.size(if (full) 96.dp else 48.dp).clip(RoundedCornerShape(16.dp)).background(C.proAccent))
    }
}
