/*
 * Robolectric tests for AuthTokenHelper and AuthTokenWebViewClient. A local MockWebServer receives
 * the forwarded requests. Each test queues a response, runs shouldInterceptRequest through load,
 * then checks both what the server got and what would go back to WebView.
 */
package com.calrenor.webview

import android.net.Uri
import android.webkit.WebResourceRequest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AuthTokenTest {
    private val server = MockWebServer()
    private val client = AuthTokenWebViewClient("tok")

    @After
    fun stop() = server.shutdown()

    /**
     * Targets the mock server's root as a main-frame request unless a test passes another Uri,
     * null or mainFrame = false.
     */
    private fun load(method: String, url: Uri? = Uri.parse(server.url("/").toString()), headers: Map<String, String> = mapOf(), mainFrame: Boolean = true) =
        client.shouldInterceptRequest(null, object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = headers
        })

    @Test
    fun tokenIsMadeOnceAndKept() {
        val context = RuntimeEnvironment.getApplication()
        ShadowBuild.setBrand("My Brand")
        ShadowBuild.setModel("Pixel 9")
        val token = AuthTokenHelper.getAuthToken(context)
        // Spaces in brand and model become underscores, between a 19-character digit/T/colon/dash
        // prefix and a 36-character hex-and-dash suffix.
        assertTrue(token, token.matches(Regex("""[\dT:-]{19}_My_Brand_Pixel_9_[-\da-f]{36}""")))
        // The second call must return the first token even after the model changes, so the value
        // is kept rather than rebuilt.
        ShadowBuild.setModel("Other")
        assertEquals(token, AuthTokenHelper.getAuthToken(context))
    }

    @Test
    fun getIsLoadedWithToken() {
        server.enqueue(MockResponse().setHeader("Content-Type", "text/plain; charset=ISO-8859-1").setBody("hi"))
        // Lowercase "get" and a page-supplied auth-token header: the checks below show the method
        // is uppercased and only the client's "tok" is sent.
        val response = load("get", headers = mapOf("X-Page" to "1", "auth-token" to "page"))!!
        val sent = server.takeRequest()
        assertEquals("GET", sent.method)
        assertEquals(listOf("tok"), sent.headers.values("Auth-Token"))
        assertEquals("1", sent.getHeader("X-Page"))
        // The Content-Type value is split into a MIME type and a charset.
        assertEquals("text/plain", response.mimeType)
        assertEquals("ISO-8859-1", response.encoding)
        assertEquals("hi", response.data.reader().readText())
    }

    @Test
    fun headIsSentAsHeadWithDefaultType() {
        server.enqueue(MockResponse())
        val response = load("HEAD")!!
        assertEquals("HEAD", server.takeRequest().method)
        // With no Content-Type, text/html and UTF-8 are used.
        assertEquals("text/html", response.mimeType)
        assertEquals("UTF-8", response.encoding)
    }

    @Test
    fun otherMethodOrHostNoUrlRedirectAndFailureAreLeftToWebView() {
        server.enqueue(MockResponse().setResponseCode(304))
        assertNull(load("POST", Uri.parse("http://app.test/")))
        assertNull(load("GET", null))
        assertNull(load("GET", mainFrame = false))
        // None of the three calls above reached the server.
        assertEquals(0, server.requestCount)
        // The 304 reaches the server but still yields null.
        assertNull(load("GET"))
        assertEquals(1, server.requestCount)
        server.shutdown()
        // After shutdown the connection fails, and null comes back instead of an exception.
        assertNull(load("GET"))
    }
}
