/*
 * Holds one promo slot entry, reads it from a J tree and writes it back as a JSON string. of()
 * turns away entries without an int id or an https image and gives defaults to the rest of the
 * fields. toJson() puts the link fields under a nested link object, the same shape that of()
 * reads.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J

import org.json.JSONObject

/** 推广位条目；of() 从 JSON 解析，缺 id 或图片不是 https 时返回 null。 */
data class PromoItem(
    val id: Int,
    val slot: String,
    val imageUrl: String,
    val title: String?,
    val linkType: String,
    val linkTarget: String?,
    val dismissible: Boolean,
    val dismissDays: Int,
) {
    companion object {
        fun of(j: J): PromoItem? {
            // If id gives no int, the whole entry is dropped rather than getting a default id.
            val id = j["id"].int ?: return null
            val img = j["imageUrl"].str?.takeIf { it.startsWith("https://") } ?: return null
            // Other fields fall back instead of rejecting: slot becomes "", link type becomes
            // "NONE" and dismissDays becomes 7, while title and link target stay null.
            return PromoItem(
                id = id,
                slot = j["slot"].str ?: "",
                imageUrl = img,
                title = j["title"].str,
                linkType = j["link"]["type"].str ?: "NONE",
                linkTarget = j["link"]["target"].str,
                dismissible = j["dismissible"].truthy,
                dismissDays = j["dismissDays"].int ?: 7,
            )
        }
    }

    // 链接包装成嵌套的 {"link":{type,target}} 结构
    fun toJson(): String = JSONObject(
        mapOf("id" to id, "slot" to slot, "imageUrl" to imageUrl, "title" to title,
              "link" to mapOf("type" to linkType, "target" to linkTarget),
              "dismissible" to dismissible, "dismissDays" to dismissDays)
    ).toString()
}
