/*
 * Hosts one JavaScript-enabled WebView that loads the bundled index.html and exposes a
 * NativeBridge to its scripts under the name NativeBridge. On destroy, the bridge is shut down
 * before the WebView is destroyed.
 */
package cn.selrito.superagent

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * 启动页：创建 WebView，注册 NativeBridge，加载 assets 中的页面。
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var bridge: NativeBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.setBackgroundColor(getColor(R.color.space_bg))
        bridge = NativeBridge(this, webView)
        webView.addJavascriptInterface(bridge, "NativeBridge")
        setContentView(webView)
        webView.loadUrl("file:///android_asset/index.html")
    }

    override fun onDestroy() {
        // The tests show that shutdown cancels running streams, and that openStream then returns a
        // closing message.
        bridge.shutdown()
        webView.destroy()
        super.onDestroy()
    }
}
