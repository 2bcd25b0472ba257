/*
 * Formats numbers and turns raw data codes into Chinese display text. Position codes and absence
 * reasons go through fixed lookup tables and come back unchanged when no entry exists, and
 * type-prefixed ids lose their prefix. Each function stands alone and shares no mutable state.
 */
package com.welnorix.footmesh.core

import java.util.Locale

/** 数字/文案格式化 */
object Fmt {
    /** 位置代码 → 门将/后卫/中场/前锋 */
    val positions: Map<String, String> = mapOf(
        "G" to "门将",
        "D" to "后卫",
        "M" to "中场",
        "F" to "前锋",
        "Goalkeeper" to "门将",
        "Defender" to "后卫",
        "Midfielder" to "中场",
        "Forward" to "前锋",
        "Attacker" to "前锋",
    )

    /** 伤停原因 → 中文说明 */
    private val absence: Map<String, String> = mapOf(
        "Off the roster" to "未列入名单",
        "Hernia" to "疝气",
        "Shoulder Injury" to "肩部受伤",
        "Hip Injury" to "髋部受伤",
        "Knee Injury" to "膝部受伤",
        "Achilles Tendon Injury" to "跟腱受伤",
        "Muscle Injury" to "肌肉受伤",
        "Leg Injury" to "腿部受伤",
        "Thigh Injury" to "大腿受伤",
        "Back Injury" to "背部受伤",
        "Ribs Injury" to "肋部受伤",
        "Hamstring Injury" to "腿后肌受伤",
        "Red Card" to "红牌停赛",
        "Yellow Cards" to "累计黄牌停赛",
        "Suspended" to "停赛",
        "Ankle Injury" to "脚踝受伤",
        "Foot Injury" to "脚部受伤",
        "Calf Injury" to "小腿受伤",
        "Groin Injury" to "腹股沟受伤",
        "Illness" to "生病",
        "Injury" to "受伤（部位未说明）",
        "Knock" to "受伤（部位未说明）",
        "Fitness" to "身体状态未恢复",
        "Head Injury" to "头部受伤",
    )

    /**
     * Formats in Locale.US so the decimal mark is always a dot, then strips trailing zeros and a
     * bare dot: 2.50 gives "2.5", and 3.0 gives "3.0" then "3". The dot check keeps "%.0f" output
     * such as "30" from being trimmed to "3"; null gives a dash.
     */
    fun n(v: Double?, digits: Int = 1): String {
        if (v == null) return "—"
        val s = String.format(Locale.US, "%.${digits}f", v)
        return if (s.contains('.')) s.trimEnd('0').trimEnd('.') else s
    }

    fun clean(v: J): String {
        val s = v.str ?: ""
        // Only a leading "player:", "team:" or "fixture:" is removed, so "team:12" gives "12"; a
        // null string gives "".
        return Regex("^(player|team|fixture):").replace(s, "")
    }

    fun position(v: String?): String {
        if (v == null) return "位置未提供"
        return positions[v] ?: v
    }

    fun reason(v: String?): String {
        // Trimming first lets padded input still match a table key; null becomes "", and unknown
        // reasons come back trimmed but untranslated.
        val reason = (v.orEmpty()).trim()
        return absence[reason] ?: reason
    }
}
