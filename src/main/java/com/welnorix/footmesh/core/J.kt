/*
 * Parses JSON text through org.json into an immutable tree of J nodes and lets callers read it
 * without casts. A missing key, an out-of-range index or a wrong node type yields Null, so chained
 * lookups such as entry["match"][side] never throw. The str, num, int and truthy views convert
 * between node kinds.
 */
package com.welnorix.footmesh.core

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** A lightweight JSON tree, with tolerant lookups. */
sealed class J {
    object Null : J()
    data class B(val v: Boolean) : J()
    data class N(val v: Double) : J()
    data class S(val v: String) : J()
    data class A(val v: List<J>) : J()
    data class O(val v: Map<String, J>) : J()

    operator fun get(key: String): J = (this as? O)?.v?.get(key) ?: Null
    operator fun get(index: Int): J = (this as? A)?.v?.getOrElse(index) { null } ?: Null

    val isNull: Boolean get() = this is Null
    val array: List<J> get() = (this as? A)?.v ?: emptyList()
    val obj: Map<String, J> get() = (this as? O)?.v ?: emptyMap()

    val str: String?
        get() = when (this) {
            is S -> v
            is N -> if (v == Math.rint(v) && Math.abs(v) < 1e15)
                v.toLong().toString() else v.toString()
            is B -> v.toString()
            else -> null
        }

    val num: Double?
        get() = when (this) {
            is N -> v
            is S -> v.toDoubleOrNull()
            else -> null
        }

    val int: Int? get() = num?.toInt()

    val truthy: Boolean
        get() = when (this) {
            Null -> false
            is B -> v
            is N -> v != 0.0
            is S -> v.isNotEmpty()
            is A -> v.isNotEmpty()
            is O -> true
        }

    /** Returns a copy of this object with one top-level field set. */
    fun with(key: String, value: J): J = O(obj + (key to value))

    companion object {
        fun parse(text: String): J = from(JSONTokener(text).nextValue())

        private fun from(any: Any?): J = when (any) {
            // JSONObject.NULL is the marker org.json uses for a JSON null, so it maps to Null like
            // a Kotlin null.
            null, JSONObject.NULL -> Null
            is Boolean -> B(any)
            is Number -> N(any.toDouble())
            is String -> S(any)
            is JSONArray -> A((0 until any.length()).map { from(any.get(it)) })
            is JSONObject -> {
                // linkedMapOf keeps the keys in the order the JSONObject yields them.
                val map = linkedMapOf<String, J>()
                for (key in any.keys()) map[key] = from(any.get(key))
                O(map)
            }
            else -> S(any.toString())
        }
    }
}
