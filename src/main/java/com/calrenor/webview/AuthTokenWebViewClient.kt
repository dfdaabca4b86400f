/*
 * Reloads same-host GET and HEAD requests from a WebView through OkHttp with an added Auth-Token
 * header, and returns the result as the WebView's response. The host comes from the latest
 * main-frame request. Other hosts, other methods, network failures and redirects return null, so
 * the WebView loads them itself.
 */
package com.calrenor.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

class AuthTokenWebViewClient(private val authToken: String) : WebViewClient() {

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Set by each main-frame request and null until the first one arrives.
     */
    private var pageHost: String? = null

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (request?.url == null)
            return null

        if (request.isForMainFrame)
            pageHost = request.url.host

        if (request.url.host != pageHost)
            return null

        // 只拦截 GET 和 HEAD 请求
        if (request.method?.uppercase() !in listOf("GET", "HEAD"))
            return null

        val url = request.url.toString()

        // 构造 OkHttpClient 请求，带上认证 Token 和 WebView 请求头
        val requestBuilder = Request.Builder()
            .url(url)
            .method(request.method.uppercase(), null)
            .addHeader("Auth-Token", authToken)

        // Copied headers skip any Auth-Token, in any letter case, so the injected value is the
        // only one sent.
        request.requestHeaders?.forEach {
            if (it.key.equals("Auth-Token", ignoreCase = true))
                return@forEach
            requestBuilder.addHeader(it.key, it.value)
        }

        val okRequest = requestBuilder.build()
        val response = try { client.newCall(okRequest).execute() } catch (e: IOException) { return null }

        // Redirect responses are dropped, so the WebView requests the URL itself.
        if (response.code in 300..399) {
            response.close()
            return null
        }

        val body = response.body
        val type = response.header("Content-Type") ?: "text/html"
        // The text after "charset=" becomes the charset, e.g. "text/html; charset=utf-8" gives
        // mime "text/html" and charset "utf-8"; without it, UTF-8 is assumed.
        val charset = type.split("charset=").getOrNull(1)?.trim()?.trimEnd(';') ?: "UTF-8"
        val stream = body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))

        return WebResourceResponse(
            type.split(";").firstOrNull()?.trim() ?: "text/html",
            charset,
            stream
        )
    }
}
