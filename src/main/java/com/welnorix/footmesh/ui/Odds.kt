/*
 * Renders a bookmaker odds table for the selected market, plus any further markets from the extras
 * document. OddsView keeps only companies with quotes for the current market and shows the first
 * seven, with a toggle that reveals the rest. The one-x-two market gets two rows per company,
 * opening and current, with a return-rate column. Other markets get one row per company, with
 * opening and current cells side by side under a two-tier header. Head, CompanyName and Value draw
 * the cells, and weights shared by header and rows keep the columns aligned.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.SourceTerms
import java.util.Locale

@Composable
fun OddsView(companies: List<J>, current: J, market: OddsMarket, onMarket: (OddsMarket) -> Unit) {
    // Keyed on market, so switching tabs rebuilds this state and collapses the list back to seven.
    var expanded by remember(market) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.0.dp)) {
        // Tabs are identified by enum name, so valueOf maps the selected id straight back to the
        // market.
        Segmented(OddsMarket.entries.map { it.name to it.tab }, market.name) { onMarket(OddsMarket.valueOf(it)) }
        // Companies without quotes for this market are dropped before the seven-row cut, so they
        // never take a visible slot.
        val visibleCompanies = companies.filter { Quotes.hasQuotes(it, market) }
        if (visibleCompanies.isEmpty()) Card {
            // The notice is a title/body pair worked out from the current match; null falls back
            // to a generic no-records line.
            val notice = Quotes.availabilityNotice(current, market)
            if (notice != null) {
                Text(notice.first, color = C.ink, fontWeight = FontWeight.SemiBold)
                Text(notice.second, color = C.muted, fontSize = 14.sp)
            } else {
                Text(L("暂无本场此玩法的赔率记录。"), color = C.muted, fontSize = 14.sp)
            }
        }
        else {
            // With 10 visible companies, 7 are drawn until expanded is set.
            val displayCompanies = if (expanded) visibleCompanies else visibleCompanies.take(7)
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.0.dp)).background(C.surface).border(1.0.dp, C.line, RoundedCornerShape(10.0.dp)).padding(horizontal = 8.0.dp, vertical = 4.0.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Header weights are 1.5, 1.1, 1.0 per header and 1.2, and each row below repeats
                // the same weights so columns line up.
                if (market == OddsMarket.OneXTwo) {
                    Row(verticalAlignment = Alignment.Top) {
                        Head(L("公司"), 1.5f, TextAlign.Start)
                        Head("", 1.1f)
                        market.headers.forEach { Head(L(it), 1.0f) }
                        Head(L("返还率"), 1.2f)
                    }
                    displayCompanies.forEach { company ->
                        HorizontalDivider(color = C.lineSoft)
                        // Each company takes two rows, opening then current, under one divider.
                        listOf("opening", "current").forEach { phase ->
                            Row(
                                modifier = Modifier.padding(vertical = 6.0.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The name is drawn only in the opening row; the empty Box still
                                // holds the 1.5 weight in the current row.
                                Box(modifier = Modifier.weight(1.5f)) { if (phase == "opening") CompanyName(company) }
                                Text(phaseLabel(phase, company), modifier = Modifier.weight(1.1f), color = C.muted, fontSize = 10.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                market.keys.forEach { Value(company, market, phase, it, Modifier.weight(1.0f)) }
                                // Uses the one_x_two quote for the phase, e.g. 94.5 gives
                                // "94.50%"; Locale.US keeps the decimal point, and null shows a
                                // dash.
                                Text(
                                    Quotes.returnRate(company["one_x_two"][phase])?.let { String.format(Locale.US, "%.2f%%", it) } ?: "—",
                                    modifier = Modifier.weight(1.2f),
                                    color = C.muted,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                } else {
                    // The top row spans two groups of weight 3.0, matching the three 1.0 cells per
                    // phase below (1.4 + 6 × 1.0 = 7.4).
                    Row(verticalAlignment = Alignment.Top) {
                        Head("", 1.4f)
                        Head(L("初始"), 3.0f)
                        Head(L("当前报价"), 3.0f)
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        Head(L("公司"), 1.4f, TextAlign.Start)
                        // it % 3 walks headers 0,1,2,0,1,2, once for opening and once for current.
                        repeat(6) { Head(L(market.headers[it % 3]), 1.0f) }
                    }
                    displayCompanies.forEach { company ->
                        HorizontalDivider(color = C.lineSoft)
                        Row(modifier = Modifier.padding(vertical = 8.0.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(modifier = Modifier.weight(1.4f)) { CompanyName(company) }
                            // Opening cells come first, then current, in the same key order as the
                            // header row.
                            listOf("opening", "current").forEach { phase ->
                                market.keys.forEach { Value(company, market, phase, it, Modifier.weight(1.0f)) }
                            }
                        }
                    }
                }
            }
            // The toggle appears only when there are more than seven companies; its label shows
            // the full count, e.g. 12.
            if (visibleCompanies.size > 7) {
                TextButton(onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        if (expanded) L("收起 · 显示前7家")
                        else "${L("展开全部")} ${visibleCompanies.size} ${L("组报价")}"
                    )
                }
            }
        }
    }
}

/**
 * Drawn in a RowScope so the weight sets the header's share of the row width.
 */
@Composable
private fun RowScope.Head(text: String, weight: Float, align: TextAlign = TextAlign.Center) = Text(text, modifier = Modifier.weight(weight).padding(vertical = 6.0.dp), color = C.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, textAlign = align)

@Composable
private fun CompanyName(company: J) {
    // A missing bookmaker shows as a dash.
    val name = company["bookmaker"].str ?: "—"
    // Only the aggregated "机构平均" label is localized; bookmaker names stay as-is.
    val label = if (name == "机构平均") L(name) else name
    Text(
        text = label,
        color = C.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}

@Composable
private fun Value(company: J, market: OddsMarket, phase: String, key: String, modifier: Modifier) {
    // Opening cells never show movement; only current cells compare against the opening value.
    val movement = if (phase == "current") Quotes.movement(company, market, key) else 0
    // Handicap line cells use a smaller font than price cells.
    val fontSize = if (key.contains("line") && market == OddsMarket.Handicap) 10 else 12
    Text(
        text = Quotes.cell(company, market, phase, key),
        modifier = modifier,
        color = when (movement) { -1 -> C.down; 1 -> C.up; else -> C.ink },
        fontSize = fontSize.sp,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}

/**
 * Chinese locales get one-character labels; the current label depends on whether the company is
 * flagged as recorded.
 */
private fun phaseLabel(phase: String, company: J): String = if (I18n.locale.startsWith("zh")) {
    if (phase == "opening") "初" else if (company["recorded"].truthy) "现" else "即"
} else {
    if (phase == "opening") L("初始") else L("当前")
}

/** The extras document's further markets, below the odds: `markets[{name, values[{value, odd, handicap}]}]`. */
@Composable
fun MoreMarkets(extras: J) {
    // An empty markets list returns before Block, so no empty section is drawn.
    val markets = extras["markets"].array
    if (markets.isEmpty()) return
    Block("更多玩法") {
        // Each market adds its name and value rows to the same block, in array order.
        markets.forEach { MarketRows(it) }
    }
}

/** One market: its name, then a row per value with the label, its line and the price. */
@Composable
fun MarketRows(market: J) {
    Text(SourceTerms.market(market["name"].str), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    market["values"].array.forEach { v ->
        val label = SourceTerms.label(v["value"].str)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The handicap text is appended to the label through SourceTerms.lineAfter, which is
            // given the label as well.
            Text(label + SourceTerms.lineAfter(label, v["handicap"].str), Modifier.weight(1f), color = C.muted, fontSize = 12.sp)
            // Prices are shown to two decimals, e.g. 1.9 becomes "1.90"; a missing odd shows a
            // dash.
            Text(v["odd"].num?.let { "%.2f".format(Locale.US, it) } ?: "—", color = C.ink, fontSize = 12.sp)
        }
    }
}
