/*
 * Exposes HTTP and key-value storage to JavaScript in a WebView. Every network call goes through
 * buildRequest and the shared OkHttp client. request blocks the calling thread until one complete
 * JSON result exists. openStream returns at once and then delivers each response line, and finally
 * an end signal, by posting scripts through push onto the main thread. The streams map and the
 * shutdown flag link openStream, cancelStream and shutdown, so a running stream can be stopped by
 * its id or all together.
 */
package cn.selrito.superagent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Native 能力桥（供 WebView JS 调用）：
 *  - request()    同步 HTTP，绕开 WebView 的 CORS
 *  - openStream() 流式 SSE/NDJSON，逐行经 evaluateJavascript 回调 JS
 *  - cancelStream() 原生中止流
 *  - savePref/loadPref/clearPrefs 用 SharedPreferences 持久化键值
 *  - appVersionName/appVersionCode
 *
 * 注意 @JavascriptInterface 方法在 WebView 的后台线程被调用，长耗时请求在本类内阻塞等待即可。
 */
class NativeBridge(
    private val context: Context,
    private val webView: WebView
) {
    /**
     * Bound to the main looper because WebView calls such as evaluateJavascript must run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * The 300-second read timeout bounds the silence between reads, not the whole stream, so long
     * streamed replies are not cut off.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Keyed by the id JavaScript supplies; every end path removes the entry, and reusing an id
     * replaces the earlier entry.
     */
    private val streams = ConcurrentHashMap<String, Call>()
    /**
     * Read by openStream, the reader loop and push; once set, no further script reaches the page.
     */
    private var shutdown = false

    // request(method, url, headersJson, body) → 返回 {ok,status,headers,body} 或 {message}
    @JavascriptInterface
    fun request(method: String, url: String, headersJson: String, body: String): String {
        // The callback runs on an OkHttp thread, and this latch holds the JavaScript caller at
        // await until exactly one branch has set result.
        val done = CountDownLatch(1)
        var result = ""
        try {
            val request = buildRequest(method, url, headersJson, body)
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    result = errJson("网络错误: ${e.message ?: "unknown"}")
                    done.countDown()
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val text = try {
                            it.body?.string() ?: ""
                        } catch (e: IOException) {
                            result = errJson("读取响应失败: ${e.message ?: ""}")
                            done.countDown()
                            return
                        }
                        val headers = JSONObject()
                        for ((name, value) in it.headers) headers.put(name, value)
                        // JSONObject.put keeps one value per name, so for a repeated header such
                        // as two Set-Cookie lines only the last value is kept.
                        result = "{\"ok\":true,\"status\":${it.code},\"headers\":$headers,\"body\":${quote(text)}}"
                        done.countDown()
                    }
                }
            })
        } catch (e: Exception) {
            // Returns before await, because no callback was enqueued and the latch would never be
            // counted down.
            return errJson("请求构造失败: ${e.message ?: ""}")
        }
        done.await()
        return result
    }

    // openStream：Kotlin 开后台线程读行并逐条回调
    @JavascriptInterface
    fun openStream(id: String, method: String, url: String, headersJson: String, body: String): String {
        if (shutdown) return errJson("应用正在关闭")
        val request: Request = try {
            buildRequest(method, url, headersJson, body)
        } catch (e: Exception) {
            return errJson("请求构造失败: ${e.message ?: ""}")
        }

        val jsId = quote(id)
        val call = client.newCall(request)
        // Registered before enqueue, so cancelStream can reach the call as soon as openStream
        // returns.
        streams[id] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                streams.remove(id)
                push("window.__slszStreamEnd($jsId, false, ${errJson("网络错误: ${e.message ?: "unknown"}")})")
            }

            override fun onResponse(call: Call, response: Response) {
                // Any status other than 200, even another 2xx such as 204, ends the stream as a
                // failure and passes the status and body on.
                if (response.code != 200) {
                    val text = try { response.body?.string() ?: "" } catch (e: Exception) { "" }
                    streams.remove(id)
                    push("window.__slszStreamEnd($jsId, false, {\"status\":${response.code},\"body\":${quote(text)}})")
                    return
                }
                val bodyStream = response.body
                if (bodyStream == null) {
                    streams.remove(id)
                    push("window.__slszStreamEnd($jsId, false, ${errJson("空响应体")})")
                    return
                }
                Thread {
                    try {
                        val source = bodyStream.source()
                        // Cancel closes the source, so a read that is blocked throws and lands in
                        // the catch rather than being noticed here.
                        while (!shutdown && !call.isCanceled()) {
                            val line = source.readUtf8Line() ?: break
                            // Blank SSE separator lines are skipped: "data: a", "", "data: b"
                            // gives two __slszStream calls.
                            if (line.isEmpty()) continue
                            push("window.__slszStream($jsId, ${quote(line)})")
                        }
                        streams.remove(id)
                        // A cancelled stream gets no end callback; only a natural end of input
                        // reports success.
                        if (!call.isCanceled()) push("window.__slszStreamEnd($jsId, true, null)")
                    } catch (e: Exception) {
                        val canceled = call.isCanceled()
                        streams.remove(id)
                        // Failures caused by cancelStream or shutdown are silent; only unexpected
                        // breaks are reported.
                        if (!canceled && !shutdown) {
                            push("window.__slszStreamEnd($jsId, false, ${errJson("连接中断: ${e.message ?: ""}")})")
                        }
                    }
                }.start()
            }
        })
        // This only means the request was queued; outcomes arrive through the window callbacks.
        return "{\"ok\":true}"
    }

    @JavascriptInterface
    fun cancelStream(id: String) {
        // An unknown or already-finished id does nothing.
        streams.remove(id)?.cancel()
    }

    // SharedPreferences 存储
    @JavascriptInterface
    fun savePref(key: String, value: String) {
        // savePref, loadPref and clearPrefs share one private preferences file; a missing key
        // loads as an empty string.
        context.getSharedPreferences("slsz_superagent", Context.MODE_PRIVATE)
            .edit().putString(key, value).apply()
    }

    @JavascriptInterface
    fun loadPref(key: String): String {
        return context.getSharedPreferences("slsz_superagent", Context.MODE_PRIVATE)
            .getString(key, "") ?: ""
    }

    @JavascriptInterface
    fun clearPrefs() {
        context.getSharedPreferences("slsz_superagent", Context.MODE_PRIVATE).edit().clear().apply()
    }

    @JavascriptInterface
    fun appVersionName(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun appVersionCode(): Int = BuildConfig.VERSION_CODE

    private fun buildRequest(method: String, url: String, headersJson: String, body: String): Request {
        val builder = Request.Builder().url(url)
        // header() replaces existing values, so a User-Agent key in headersJson overrides this
        // default.
        builder.header("User-Agent", "senlan-super-ai-agent-android/${BuildConfig.VERSION_NAME} (Android)")
        if (headersJson.isNotBlank()) {
            // Invalid JSON throws here, and the caller turns it into a construction-failure
            // message.
            val headers = JSONObject(headersJson)
            val keys = headers.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                builder.header(key, headers.getString(key))
            }
        }
        val m = method.uppercase()
        // OkHttp requires a body for POST and PUT, so a blank body becomes an empty JSON body
        // there, while GET ignores the body entirely.
        val requestBody = if (body.isNotBlank()) body.toRequestBody(jsonMedia) else null
        when (m) {
            "GET" -> builder.get()
            "POST" -> builder.post(requestBody ?: "".toRequestBody(jsonMedia))
            "PUT" -> builder.put(requestBody ?: "".toRequestBody(jsonMedia))
            "DELETE" -> builder.delete(requestBody)
            else -> builder.method(m, requestBody)
        }
        return builder.build()
    }

    private fun push(js: String) {
        // shutdown is checked again when the posted script runs, so scripts queued before shutdown
        // are dropped.
        handler.post {
            if (!shutdown) {
                webView.evaluateJavascript(js, null)
            }
        }
    }

    /**
     * The same shape is returned to callers and passed as the error argument of __slszStreamEnd.
     */
    private fun errJson(message: String) = "{\"message\":${quote(message)}}"

    private fun quote(s: String): String {
        // Yields an escaped, double-quoted literal that is valid both as JSON and as JavaScript.
        return JSONObject.quote(s) ?: "\"\""
    }

    fun shutdown() {
        // Set before cancelling, so reader threads that wake from a cancelled read see the flag
        // and stay silent.
        shutdown = true
        for (call in streams.values) call.cancel()
        streams.clear()
    }
}
