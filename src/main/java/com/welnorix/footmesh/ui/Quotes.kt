/*
 * Formats per-company odds, held as J trees, for display. A company object is indexed first by the
 * market's raw key, then by phase ("opening", "current"). movement, cell and hasQuotes all read
 * that layout. availabilityNotice scans the payload's companies array and uses the
 * market_availability state only when no company has quotes. line turns handicap numbers into
 * quarter-step names, and cell uses it for every key containing "line".
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L

import java.util.Locale

import kotlin.math.roundToInt

/** 多家公司盘口的显示辅助：返还率、开盘→即时盘变化、盘口名、单元格文案与空状态文案。 */
object Quotes {

    /** 1X2 返还率 = 100 / Σ(1/赔率)。3 个赔率都须为有限值且 ≥ 1 才算。 */
    fun returnRate(row: J): Double? {
        val odds = listOf("home_odds", "draw_odds", "away_odds")
            .mapNotNull { row[it].num }
        // A missing odd is dropped by mapNotNull, so the size check rejects it. Example: 2.0, 3.5,
        // 4.0 sum to 0.5+0.2857+0.25=1.0357, giving about 96.55.
        if (odds.size != 3 || odds.any { !it.isFinite() || it < 1.0 }) return null
        return 100.0 / odds.sumOf { 1.0 / it }
    }

    /** 单家的变化方向（开→滚盘主胜/让球）：1=升盘 -1=降盘 0=持平 */
    fun movement(c: J, m: OddsMarket, field: String): Int {
        val op = c[m.raw]["opening"]
        val cur = c[m.raw]["current"]
        val oV = op[field].num ?: return 0
        val cV = cur[field].num ?: return 0
        // Handicap rows keep their line in home_line; every other market uses line.
        val lineField = if (m == OddsMarket.Handicap) "home_line" else "line"
        // 盘口线本身变了时，水位的升降不可比
        if (m == OddsMarket.OneXTwo || field == lineField || op[lineField].num == cur[lineField].num) {
            when { cV > oV -> return 1; cV < oV -> return -1 }
        }
        return 0
    }

    /** 让球/盘口数字转成中文盘口名（取绝对值，受让时前缀"受让"）。 */
    private val handicapNames = listOf("平手","平/半","半球","半/一","一球","一/球半","球半","球半/两","两球","两/两球半","两球半","两球半/三","三球")

    fun line(v: J, m: OddsMarket): String {
        val x = v.num ?: return "—"
        if (m != OddsMarket.Handicap) return plain(x)
        // Times 4 maps quarter steps to indexes: 0.75 gives step 3, "半/一", with the "受让" prefix
        // because x > 0. Values that are not quarters, or above 3 (index ≥ 13), fall back to the
        // plain absolute number.
        val step = Math.abs(x) * 4
        val name = if (step == kotlin.math.round(step)) {
            val idx = step.roundToInt()
            if (idx < handicapNames.size) L(handicapNames[idx]) else plain(Math.abs(x))
        } else plain(Math.abs(x))
        return if (x > 0) L("受让") + name else name
    }

    /**
     * Whole values lose the decimal part (2.0 gives "2"); others drop trailing zeros, e.g. 2.25
     * stays "2.25".
     */
    fun plain(n: Double): String = if (n == kotlin.math.round(n)) n.toLong().toString() else n.toString().trimEnd('0')

    /** 取某家某列的显示值（盘口转中文,水位 %.2f,缺失 —） */
    fun cell(c: J, m: OddsMarket, phase: String, key: String): String {
        val v = c[m.raw][phase][key]
        if (v.isNull) return "—"
        // Numbers use Locale.US so the decimal mark is always '.'. A present value that is not a
        // number shows "—".
        return if (key.contains("line")) line(v, m) else v.num?.let { "%.2f".format(Locale.US, it) } ?: "—"
    }

    /** 是否有该玩法数据（开盘、即时盘或历史记录任一存在）。 */
    fun hasQuotes(c: J, m: OddsMarket): Boolean {
        val s = c[m.raw]
        return s["opening"].truthy || s["current"].truthy || s["history_count"].truthy
    }

    /** 没有任何公司提供该玩法报价时，按 market_availability 的状态给出 (标题, 说明)；
     *  有任一公司有报价或状态未知时返回 null。 */
    fun availabilityNotice(data: J, m: OddsMarket): Pair<String, String>? {
        // A null payload gives no notice at all, rather than a not-provided message.
        if (data.isNull) return null
        // A single company with quotes for this market is enough to suppress the notice.
        if (data["companies"].array.any { hasQuotes(it, m) }) return null
        return when (data["market_availability"][m.raw]["state"].str) {
            "not_provided" -> L("本场暂无可用赔率") to
                L("本场已完成赔率核查，已核查来源暂未提供本玩法的庄家报价。")
            "inactive" -> L("本玩法暂无有效报价") to
                L("已查到的盘口处于停盘状态，恢复有效报价后更新。")
            "failed" -> L("本玩法赔率暂未更新") to
                L("报价核查暂未完成，请稍后重试。")
            else -> null
        }
    }
}
