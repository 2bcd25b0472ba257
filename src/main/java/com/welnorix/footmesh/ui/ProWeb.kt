/*
 * Shows a screen with a top bar above a WebView that loads one fixture's pro page, built from the
 * origin Net.origin gives, the current I18n.locale and a hash route made of page and id. Before
 * the WebView exists, the factory writes the Account token into the cookie store for that origin
 * and flushes it, so the first load already sends it. The WebViewClient keeps same-host navigation
 * in the view and hands the rest to an ACTION_VIEW intent.
 */
package com.welnorix.footmesh.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Net

/** 嵌入 Pro 分析网页（同域内容），通过 Cookie 共享原生登录态；站外链接交给系统打开。 */
@Composable
fun ProWebScreen(id: String, page: String) {
    // Page and fixture sit after '#', so they reach page script, not the server; only lang is in
    // the query. Example: page "stats", id "42" gives
    // "…/?lang=<locale>#stats?fixture=42&tier=pro".
    val url = Net.origin("https://h5.sportsapp.example") + "/?lang=${I18n.locale}#$page?fixture=$id&tier=pro"
    Column(Modifier.fillMaxSize()) {
        TopBar(L("Pro 分析"), showBack = true)
        AndroidView(
            factory = { ctx ->
                CookieManager.getInstance().apply {
                    setAcceptCookie(true)
                    // 把原生登录态预灌成同域 mf_np_session，WebView 自动携带。
                    Account.token?.let { setCookie(Net.origin("https://h5.sportsapp.example"), "mf_np_session=$it; Path=/; Secure; HttpOnly; SameSite=Lax") }
                    flush()
                }
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // Runs only for navigations started inside the page, not for the loadUrl
                        // call below.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            // Only this exact host stays in the WebView; subdomains and every
                            // other host open externally, and a link that no installed app takes
                            // opens nowhere.
                            if (request.url.host == Uri.parse(Net.origin("https://h5.sportsapp.example")).host) return false
                            try { ctx.startActivity(Intent(Intent.ACTION_VIEW, request.url)) } catch (_: ActivityNotFoundException) {}
                            return true
                        }
                    }
                    // The URL is loaded only once, when the view is created; with no update block,
                    // a later id or page does not reload it.
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Embeds the id in a route string, e.g. id "42" gives "pro/42?page=pro-chief".
 */
fun proPageUrl(id: String): String = "pro/$id?page=pro-chief"
