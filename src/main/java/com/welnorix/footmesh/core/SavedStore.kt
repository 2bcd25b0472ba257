package com.welnorix.footmesh.core

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** Memory and disk cache for fetched data. [disk] lives in the cache dir. */
object SavedStore {
    /**
     * Set by init. Before that, load with a revision throws, while index and cachedIndex swallow
     * the failure.
     */
    private lateinit var disk: File

    /** LRU capped at 64 entries so a long session can't grow without bound. */
    private val memory = object : LinkedHashMap<String, J>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, J>) = size > 64
    }

    fun init(c: Context) {
        disk = File(c.cacheDir, "saved").apply { mkdirs() }
    }

    /** Fetches the index and keeps a copy on disk for [cachedIndex]. */
    fun index(pro: Boolean, locale: String): J {
        val text = Net.getText("/data/index.json")
        val parsed = J.parse(text)
        runCatching { File(disk, "last-index.json").writeText(text) } // written only after the text parses
        return ProductIndex.localize(ProductIndex.expand(parsed), pro, locale)
    }

    /** Index from the last saved copy; null when none exists or it can't be read. */
    fun cachedIndex(pro: Boolean, locale: String): J? = runCatching {
        val f = File(disk, "last-index.json")
        if (!f.exists()) null else ProductIndex.localize(ProductIndex.expand(J.parse(f.readText())), pro, locale)
    }.getOrNull()

    /** Loads resource {url, revision}; with [identity], checks it and returns the "value" field. */
    fun load(resource: J, identity: J? = null): J {
        val url = resource["url"].str ?: throw ReadError(L("已保存资料暂时无法读取，请重试。"))
        val rev = resource["revision"].str
        // The revision is part of the key, so a new revision of the same url misses the old memory
        // entry.
        val key = "$url#${rev ?: ""}"
        var v = synchronized(memory) { memory[key] }
        if (v == null) {
            // A disk copy is reused only if it still hashes to the revision; otherwise the bytes
            // are fetched again.
            val bytes = (if (rev != null) File(disk, rev).takeIf { it.exists() }?.readBytes()?.takeIf { sha256(it) == rev } else null)
                ?: Net.get(url).also { b ->
                    if (rev != null) {
                        // Bytes that do not match are rejected before reaching disk or memory.
                        if (sha256(b) != rev) throw ReadError(L("资料版本已变化，请重新打开比赛。"))
                        runCatching { File(disk, rev).writeBytes(b) }
                    }
                }
            v = J.parse(bytes.toString(Charsets.UTF_8))
            // Concurrent misses on one key may each fetch, and the last put wins.
            synchronized(memory) { memory[key] = v }
        }
        // Checked on every call, including memory hits.
        if (identity != null) {
            if (!sameIdentity(v["identity"], identity)) throw ReadError(L("资料版本已变化，请重新打开比赛。"))
            return v["value"]
        }
        return v
    }

    /**
     * Lowercase hex, two digits per byte, so 64 characters, compared case-sensitively with the
     * revision.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(b: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Compares the identity fields and the kickoff instant of a loaded resource with the expected ones. */
    private fun sameIdentity(a: J, e: J): Boolean {
        for (k in listOf("fixture", "date", "publication", "event")) if (a[k].str != e[k].str) return false
        // A missing or unparseable kickoff on either side counts as a mismatch.
        val pa = Dates.parse(a["kickoff"].str) ?: return false
        val pe = Dates.parse(e["kickoff"].str) ?: return false
        return pa == pe
    }
}
