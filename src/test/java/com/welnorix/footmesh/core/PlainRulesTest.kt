/*
 * Checks rules in core that run on the plain JVM without Robolectric: J's parsing and
 * Null-tolerant lookups, Fmt's formatters, and Account.normalized. The tests share no state.
 */
package com.welnorix.footmesh.core

import org.json.JSONException
import org.junit.Assert.*
import org.junit.Test

/** Rules of core/ that need no Android: J, Fmt, Account.normalized. */
class PlainRulesTest {
    @Test
    fun jParsingAndTolerantLookups() {
        val j = J.parse("""{"b": true, "n": 7.0, "f": -7.9, "s": "2.5", "e": "", "nil": null, "a": [1, "x"], "o": {"k": {"z": 0}}}""")
        // Keys keep the order in which they appear in the document.
        assertEquals(listOf("b", "n", "f", "s", "e", "nil", "a", "o"), j.obj.keys.toList()) // document order
        // A whole-number double renders without ".0", so 7.0 gives "7", and an object has no str.
        assertEquals(listOf("true", "7", "-7.9", "2.5", null), listOf("b", "n", "f", "s", "o").map { j[it].str })
        // num parses a numeric string such as "2.5", and an empty string gives null.
        assertEquals(listOf(2.5, null), listOf(j["s"].num, j["e"].num))
        // int truncates toward zero: -7.9 gives -7, and "2.5" gives 2.
        assertEquals(listOf(-7, 2, 0), listOf(j["f"].int, j["s"].int, j["o"]["k"]["z"].int))
        assertEquals("x", j["a"][1].str)
        // Missing keys, wrong receivers and bad indices give Null, so lookups chain.
        for (miss in listOf(j["nil"], j["none"]["deeper"][3], j["a"][2], j["a"][-1], j["s"]["k"], j["o"][0])) assertSame(J.Null, miss)
        // Asking an object for array, or an array for obj, gives an empty collection and not Null.
        assertEquals(listOf(emptyList<J>(), emptyMap<String, J>()), listOf(j["o"].array, j["a"].obj))
        // false, null, 0, "" and an empty array are not truthy; true, 7 and a non-empty object
        // are.
        assertEquals(
            listOf(true, true, false, false, true, false, false),
            listOf(j["b"], j["n"], j["e"], j["nil"], j["o"], J.A(emptyList()), j["o"]["k"]["z"]).map { it.truthy },
        )
        // Truncated JSON throws and does not fall back to Null.
        assertThrows(JSONException::class.java) { J.parse("""{"a":""") }
    }

    @Test
    fun fmtNumbersIdsPositionsAndReasons() {
        // Trailing zeros are dropped, so 2.50 at 2 places gives "2.5", and null gives a dash.
        assertEquals(listOf("2.5", "3", "100", "—"), listOf(Fmt.n(2.50, 2), Fmt.n(3.0), Fmt.n(100.0, 0), Fmt.n(null)))
        assertEquals(
            listOf("123", "player:9", "7", "", "coach:1"),
            listOf(J.S("player:123"), J.S("team:player:9"), J.N(7.0), J.O(emptyMap()), J.S("coach:1")).map(Fmt::clean),
        )
        // Codes and English names map to Chinese labels, null gives the placeholder, and an
        // unknown value passes through.
        assertEquals(listOf("门将", "前锋", "位置未提供", "X"), listOf("G", "Attacker", null, "X").map(Fmt::position))
        // Known reasons are trimmed and translated, and null gives an empty string.
        assertEquals(listOf("疝气", "", "Sprain"), listOf("  Hernia ", null, " Sprain ").map(Fmt::reason))
    }

    @Test
    fun accountNormalizedTrimsLowercasesAndRejectsMalformedAddresses() {
        assertEquals("fan@example.com", Account.normalized("  Fan@Example.COM\n"))
        // The longest case is 250 + 6 = 256 characters; each of the others has exactly one defect.
        for (raw in listOf("a b@x.com", "@x.com", "a@x", "a@.x.com", "a@x.com.", "a@b@x.com", "", "a".repeat(250) + "@x.com"))
            assertEquals("EMAIL_INVALID", assertThrows(raw, AuthError::class.java) { Account.normalized(raw) }.code)
    }
}
