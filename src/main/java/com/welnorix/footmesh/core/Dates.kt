/*
 * Resolves the reader's time zone from the "fm-timezone" preference, or from the device when it is
 * unset or invalid. Timestamps are parsed with parse and then shown in that zone. Formatting
 * follows I18n.locale. Text that mentions Beijing time is relabelled whenever the active offset is
 * not +8.
 */
package com.welnorix.footmesh.core

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object Dates {
    val beijing: ZoneId = ZoneId.of("Asia/Shanghai")

    val zones: List<String> = listOf(
        "Asia/Shanghai", "Asia/Tokyo", "Asia/Seoul", "Asia/Singapore",
        "Asia/Bangkok", "Asia/Jakarta", "Asia/Kolkata", "Asia/Dubai", "Europe/Moscow", "Europe/Istanbul",
        "Europe/Berlin", "Europe/Paris", "Europe/Madrid", "Europe/Rome", "Europe/London", "Europe/Lisbon",
        "Africa/Lagos", "Africa/Johannesburg", "America/Sao_Paulo", "America/Argentina/Buenos_Aires",
        "America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles", "America/Vancouver",
        "America/Mexico_City", "Australia/Sydney", "Pacific/Auckland"
    )

    /** The saved time zone wins; falls back to the device zone. */
    val zone: ZoneId
        get() {
            val saved = Prefs.get("fm-timezone")
            // An invalid saved id throws inside runCatching and is swallowed, so it falls through
            // to the device zone.
            runCatching { if (!saved.isNullOrEmpty()) return ZoneId.of(saved) }
            return ZoneId.systemDefault()
        }

    val savedZone: String
        get() = Prefs.get("fm-timezone") ?: ""

    /** Empty string means "follow the device". */
    fun setZone(id: String) {
        // An empty id is passed as null rather than stored as an empty string.
        Prefs.put("fm-timezone", id.ifEmpty { null })
    }

    /**
     * The day the entry's kickoff falls on in the active zone; falls back to
     * the entry's identity date.
     */
    fun readerDay(entry: J): String {
        // A kickoff at 20:00 UTC viewed at +8 lands on the following calendar day. Without a
        // parseable kickoff, the identity date is used, or an empty string.
        parse(entry.get("kickoff").str)?.let { return it.atZone(zone).toLocalDate().toString() }
        return entry.get("identity").get("date").str ?: ""
    }

    /**
     * Read at the current instant, so the offset follows daylight-saving changes.
     */
    private val offsetSeconds: Int
        get() = zone.rules.getOffset(Instant.now()).totalSeconds

    /** Human zone label: Beijing time at GMT+8, otherwise a GMT offset. */
    val zoneLabel: String
        get() {
            val seconds = offsetSeconds
            // Any zone at exactly +8 gets the Beijing label, Asia/Singapore included.
            if (seconds == 8 * 3600) return L("北京时间")
            // Asia/Kolkata is +19800 s, which gives 330 minutes, 5 hours and 30 left over, so
            // "GMT+5:30". A whole-hour offset such as -18000 gives "GMT-5".
            val minutes = kotlin.math.abs(seconds) / 60
            val sign = if (seconds < 0) "-" else "+"
            val hours = minutes / 60
            val rem = minutes % 60
            return "GMT" + sign + hours + if (rem == 0) "" else String.format(":%02d", rem)
        }

    /** Swap the Beijing-time phrase for the active zone's label. */
    fun zoned(zh: String): String {
        val s = L(zh)
        if (offsetSeconds == 8 * 3600) return s
        // Both the localized phrase and the raw Chinese phrase are replaced, whichever one appears
        // in the translated text.
        return s.replace(L("北京时间"), zoneLabel).replace("北京时间", zoneLabel)
    }

    fun parse(s: String?): Instant? {
        if (s.isNullOrEmpty()) return null
        // Tries an offset timestamp, then a Z-suffixed instant, then a space-separated form with T
        // put in. A text with no offset matches none of these and yields null.
        return runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(s) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(s.replace(" ", "T")).toInstant() }.getOrNull()
    }

    /**
     * The zh-CN locale is mapped to the zh-Hans language tag.
     */
    private val locale: Locale get() = Locale.forLanguageTag(if (I18n.locale == "zh-CN") "zh-Hans" else I18n.locale)
    private fun local(i: Instant) = i.atZone(zone)

    fun time(s: String?): String {
        val i = parse(s) ?: return "--:--"
        return DateTimeFormatter.ofPattern("HH:mm", locale).format(local(i))
    }

    fun dateTime(s: String?): String {
        val i = parse(s) ?: return ""
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale).format(local(i))
    }

    /** "Sun, 28 Jun" / "6月28日 周日". */
    fun dayLabel(day: String): String = runCatching {
        // Any text that isn't an ISO local date is returned unchanged through getOrDefault.
        val d = LocalDate.parse(day)
        val pattern = if (I18n.locale.startsWith("zh") || I18n.locale == "ja") "M月d日 EEE" else "EEE, d MMM"
        DateTimeFormatter.ofPattern(pattern, locale).format(d)
    }.getOrDefault(day)
}
