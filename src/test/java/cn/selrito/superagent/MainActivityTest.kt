/*
 * Robolectric tests that start MainActivity, take its WebView and the registered NativeBridge from
 * the shadow, and call bridge methods directly against a MockWebServer. Stream output reaches the
 * page as JavaScript posted to the main looper. The nextPush helper waits for one such task, runs
 * it and returns the script it evaluated. Every test gets a fresh activity and server from the
 * field initializers.
 */
package cn.selrito.superagent

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    /**
     * Calling setup() runs onCreate, so the WebView and bridge exist before the fields below read
     * them.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The WebView is the content frame's only child because MainActivity passes it straight to
     * setContentView.
     */
    private val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * This is the same bridge instance the page scripts call.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("NativeBridge") as NativeBridge
    /**
     * Tasks that the bridge posts to the main thread stay queued until the test runs them with
     * runOneTask or idle.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() = server.shutdown()

    // 等待桥推给页面的下一条 JS
    private fun nextPush(): String {
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 10 ms until background work has posted a task, and fails with "no push"
        // after five seconds.
        while (looper.isIdle) {
            assertTrue("no push", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
        // Runs exactly one queued task, so successive calls return successive pushes in order.
        looper.runOneTask()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    // 等待片刻后确认页面没再收到任何 JS
    private fun assertNoMorePushes() {
        val last = shadowOf(webView).lastEvaluatedJavascript
        // Gives background streams a second to post more work, then runs all of it; an unchanged
        // last script means nothing new arrived.
        Thread.sleep(1000)
        looper.idle()
        assertEquals(last, shadowOf(webView).lastEvaluatedJavascript)
    }

    /**
     * The body is the lines "1\n" to "100000\n", long enough that the stream is still running when
     * it is cancelled or closed.
     */
    private fun manyLines() = MockResponse().setBody((1..100000).joinToString("") { "$it\n" })

    @Test
    fun startShowsThePageWithTheBridge() {
        assertTrue(webView.settings.javaScriptEnabled)
        // This is the opaque colour that onCreate reads from R.color.space_bg.
        assertEquals(0xFF0B1026.toInt(), shadowOf(webView).backgroundColor)
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertEquals("SuperAgent", activity.title)
        assertTrue(activity.assets.open("index.html").reader().readText().contains("window.__slszStreamEnd ="))
    }

    @Test
    fun requestSendsAndReturnsHeadersAndBody() {
        server.enqueue(MockResponse().setResponseCode(201).setHeader("X-Reply", "yes").setBody("pong"))
        // The lower-case method "post" goes out as POST, the headers come as a JSON object string
        // and the body as raw text.
        val result = JSONObject(bridge.request("post", server.url("/chat").toString(), """{"X-Key":"k1"}""", """{"q":1}"""))
        assertTrue(result.getBoolean("ok"))
        assertEquals(201, result.getInt("status"))
        assertEquals("yes", result.getJSONObject("headers").getString("X-Reply"))
        assertEquals("pong", result.getString("body"))
        val sent = server.takeRequest()
        assertEquals("POST /chat", "${sent.method} ${sent.path}")
        assertEquals("k1", sent.getHeader("X-Key"))
        assertEquals("""{"q":1}""", sent.body.readUtf8())
    }

    @Test
    fun requestReportsBuildAndNetworkErrors() {
        // A malformed URL and headers that are not valid JSON both fail before anything is sent.
        assertTrue(bridge.request("GET", "not a url", "", "").contains("请求构造失败: "))
        assertTrue(bridge.request("GET", server.url("/").toString(), "{bad", "").contains("请求构造失败: "))
        val url = server.url("/").toString()
        // With the server stopped, the connection fails and the bridge reports it in the message
        // field.
        server.shutdown()
        assertTrue(JSONObject(bridge.request("GET", url, "", "")).getString("message").startsWith("网络错误: "))
    }

    @Test
    fun streamPushesEachLineThenEnd() {
        // The blank line between a and b produces no push.
        server.enqueue(MockResponse().setBody("a\n\nb\n"))
        // The call returns at once; lines arrive later through posted JavaScript.
        assertEquals("""{"ok":true}""", bridge.openStream("s1", "GET", server.url("/").toString(), "", ""))
        assertEquals("""window.__slszStream("s1", "a")""", nextPush())
        assertEquals("""window.__slszStream("s1", "b")""", nextPush())
        assertEquals("window.__slszStreamEnd(\"s1\", true, null)", nextPush())
    }

    @Test
    fun streamReportsBadStatusAndBadUrl() {
        server.enqueue(MockResponse().setResponseCode(500).setBody("boom"))
        bridge.openStream("s2", "POST", server.url("/").toString(), "", "{}")
        // A status of 500 pushes no lines and ends the stream with false and an object holding the
        // status and body.
        assertEquals("""window.__slszStreamEnd("s2", false, {"status":500,"body":"boom"})""", nextPush())
        assertTrue(bridge.openStream("s3", "GET", "::", "", "").contains("请求构造失败: "))
    }

    @Test
    fun cancelStopsTheStreamWithoutEnd() {
        server.enqueue(manyLines())
        bridge.openStream("s4", "GET", server.url("/").toString(), "", "")
        assertEquals("""window.__slszStream("s4", "1")""", nextPush())
        bridge.cancelStream("s4")
        // Cancelling an id that was never opened must not throw.
        bridge.cancelStream("unknown")
        Thread.sleep(1000)
        looper.idle()
        // Lines pushed before the cancel may still arrive, so the test only checks that no end
        // call followed.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("""window.__slszStream("s4", """))
        assertNoMorePushes()
    }

    @Test
    fun prefsLastAcrossActivities() {
        bridge.savePref("token", "t1")
        assertEquals("t1", bridge.loadPref("token"))
        // A missing key gives an empty string, not null.
        assertEquals("", bridge.loadPref("missing"))
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A second activity reads the same preferences file, so saved values outlive the bridge
        // instance.
        assertEquals("t1", again.getSharedPreferences("slsz_superagent", Context.MODE_PRIVATE).getString("token", null))
        bridge.clearPrefs()
        assertEquals("", bridge.loadPref("token"))
    }

    @Test
    fun versionMatchesTheApp() {
        assertEquals("1.2.2", bridge.appVersionName())
        assertEquals(8, bridge.appVersionCode())
    }

    @Test
    fun closeCancelsStreamsAndRefusesNewOnes() {
        server.enqueue(manyLines())
        bridge.openStream("s5", "GET", server.url("/").toString(), "", "")
        assertEquals("""window.__slszStream("s5", "1")""", nextPush())
        // Destroying the activity runs onDestroy, which shuts the bridge down.
        controller.destroy()
        assertNoMorePushes()
        assertEquals("""{"message":"应用正在关闭"}""", bridge.openStream("s6", "GET", server.url("/").toString(), "", ""))
    }
}
