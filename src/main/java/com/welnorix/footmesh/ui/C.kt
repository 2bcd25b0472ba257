/*
 * Defines the app's fixed colours as opaque ARGB Compose Color constants in one object, so each
 * value is built once and shared by all callers.
 */
package com.welnorix.footmesh.ui

import androidx.compose.ui.graphics.Color

/** App colour palette. */
object C {
    val ink = Color(0xFF18334D)
    val muted = Color(0xFF52677D)
    val faint = Color(0xFF9AA8B8)
    val primary = Color(0xFF246CC2)
    /**
     * Background and surface are both plain white.
     */
    val background = Color.White
    val surface = Color.White
    val band = Color(0xFFF4F7FB)
    val accent = Color(0xFF2166BB)
    val tabInk = Color(0xFF53687E)
    val hairline = Color(0xFFE2E8F0)
    // Bottom navigation
    val navGrey = Color(0xFF8B99AA)
    val navLine = Color(0xFFDBE5F1)
    val subtitle = Color(0xFFC5D7EB)
    val navy = Color(0xFF132E4E); val onNavy = Color(0xFFD7E6F6)
    val line = Color(0xFFDFE7F0); val lineSoft = Color(0xFFE7EDF4)
    val proSurface = Color(0xFFFBF7EF); val proSelected = Color(0xFFF6EEDF)
    val proBorder = Color(0xFFE5D8C1); val proEdge = Color(0xFFBAA171)
    val proInk = Color(0xFF5D4828); val proAccent = Color(0xFF936E33)
    /**
     * Up has the same red value as live, but each is its own constant, so changing one leaves the
     * other unchanged.
     */
    val up = Color(0xFFC64755); val down = Color(0xFF258463)
    val live = Color(0xFFC64755); val warn = Color(0xFFC07A1E)
}
