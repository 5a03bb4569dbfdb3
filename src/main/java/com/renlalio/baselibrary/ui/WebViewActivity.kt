/*
 * Shows a web page in a full-screen WebView, with the title and URL taken from the Intent.
 * gotoProtocolText and goToPrivacyPolicy open the fixed agreement pages.
 */
package com.renlalio.baselibrary.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {

    /**
     * Each entry pairs the screen title with the page address.
     */
    enum class ProtocolEnum(val title: String, val url: String) {
        ua("用户服务协议", "https://api.example/protocol/ua.html"),
        pp("隐私政策", "https://api.example/protocol/pp.html")
    }

    companion object {
        fun getIntent(context: Context, url: String) =
            Intent(context, WebViewActivity::class.java).putExtra("url", url)

        fun gotoProtocolText(context: Context, protocol: ProtocolEnum) =
            context.startActivity(getIntent(context, protocol.url).putExtra("title", protocol.title))

        fun goToPrivacyPolicy(activity: Activity) = gotoProtocolText(activity, ProtocolEnum.pp)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // null when the screen is started from getIntent alone, which puts no "title".
        title = intent.getStringExtra("title")
        setContentView(WebView(this).apply {
            // Without a WebViewClient, tapped links would leave this view for an external browser.
            webViewClient = WebViewClient()
            // A missing "url" loads "".
            loadUrl(intent.getStringExtra("url") ?: "")
        })
    }
}
