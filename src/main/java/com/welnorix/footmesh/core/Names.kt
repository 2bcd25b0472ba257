/*
 * Resolves display names for teams and competitions. Each reader takes the first non-null field it
 * finds in an entry, then localized swaps that value for a name from the index's i18nNames table
 * for the current locale.
 */
package com.welnorix.footmesh.core

object Names {
    /**
     * Reads a team name from whichever field exists: `side`, then
     * `${side}_name`, then `match.side`; the result is localized by team id.
     */
    fun team(entry: J, side: String): String {
        val direct = entry[side].str
            ?: entry["${side}_name"].str
            ?: entry["match"][side].str
            ?: ""
        return localized(direct, "teams", entry["${side}_team_id"].str)
    }

    fun competition(entry: J): String {
        val direct = entry["competition_label"].str
            ?: entry["league"].str
            ?: entry["competition"].str
            ?: ""
        return localized(direct, "competitions", entry["competition_id"].str)
    }

    /**
     * Lookup order is by id under kind, then by id alone, then by raw text under kind, then raw
     * alone. For zh-CN only, the labels table is tried next, and raw is the final fallback.
     */
    fun localized(raw: String, kind: String, id: String?): String {
        val index = AppModel.index
        val names = index["i18nNames"][I18n.locale]
        if (id != null) {
            names[kind][id].str?.let { return it }
            names[id].str?.let { return it }
        }
        names[kind][raw].str?.let { return it }
        names[raw].str?.let { return it }
        if (I18n.locale == "zh-CN") {
            index["labels"][raw].str?.let { return it }
        }
        return raw
    }
}
