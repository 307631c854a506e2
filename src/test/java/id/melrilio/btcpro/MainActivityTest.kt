/*
 * Robolectric tests that drive MainActivity as a user and the WebView would, then check its views,
 * the WebView shadow, started intents and the PushServer stub. Each test builds a fresh PushServer
 * and points NativePush.endpoint at it before the activity is set up, so any push request made
 * during launch reaches the stub. NativePush does its HTTP on a real background thread while the
 * main looper stays paused, so push tests poll with settle until the answer has been posted back
 * and run. Scroll and header values read as dp, which holds at Robolectric's default density of 1.
 */
package id.melrilio.btcpro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import dashboard.PushServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Registering the shadow here is what lets Shadow.extract return a RecordingWebView for the
 * activity's WebView.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.RecordingWebView::class])
class MainActivityTest {
    /** Keeps every script the activity evaluates, where ShadowWebView keeps only the last. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        /**
         * Kept in call order and never cleared by the shadow itself, so a test can clear it to
         * prove a later page added nothing.
         */
        val scripts = mutableListOf<String>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            // The super call keeps ShadowWebView's own record of the latest script and callback.
            super.evaluateJavascript(script, callback)
        }
    }

    private val site = "https://dashboard.example/pro"
    private val connecting = "Menghubungkan notifikasi ke server..."
    private lateinit var server: PushServer
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, not vals, so after controller.recreate() they find the new activity's
     * views rather than the old ones.
     */
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.web)
    private val client get() = shadowOf(web).webViewClient
    private val header get() = activity.findViewById<View>(R.id.nativeHeaderBar)
    private val state get() = activity.findViewById<TextView>(R.id.stateText)
    private val pushBtn get() = activity.findViewById<TextView>(R.id.pushButton)
    private val returnBtn get() = activity.findViewById<View>(R.id.returnToProButton)

    @Before
    fun start() {
        server = PushServer()
        // Set before setup() because the endpoint is a shared var on the NativePush object, and
        // later tests repoint it.
        NativePush.endpoint = server.url
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stop() = server.close()

    /**
     * Advances the paused main looper's clock by ms and runs whatever falls due; 0 runs only tasks
     * already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each step is 16 ms, so frames(5) moves the clock 80 ms.
     */
    private fun frames(count: Int) = repeat(count) { idle(16) }

    /** Runs the main looper until the condition holds, while NativePush's thread talks to the stub. */
    private fun settle(done: () -> Boolean) {
        // Up to 500 rounds of 10 ms sleep, about 5 seconds. The sleep gives NativePush's thread
        // time to finish, and the next idle() runs the result it posted to the main looper.
        repeat(500) { idle(); if (done()) return; Thread.sleep(10) }
        fail("condition never held")
    }

    private fun page(url: String) {
        // Calls the client directly, since the shadow WebView never loads pages or fires these
        // callbacks itself.
        client.onPageStarted(web, url, null)
        client.onPageFinished(web, url)
        idle()
    }

    /**
     * True means the activity handled the URL and the WebView must not load it.
     */
    private fun route(url: String): Boolean = client.shouldOverrideUrlLoading(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /**
     * nextStartedActivity removes the intent it returns, so each call sees only what was started
     * since the last one; gives null when nothing or a non-VIEW intent was started.
     */
    private fun viewed(): Uri? = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.data

    private fun grant() = shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * The stub files a token under the whole Cookie header it receives, which is why tests look
     * tokens up by "session=abc".
     */
    private fun login() = CookieManager.getInstance().setCookie("https://dashboard.example", "session=abc")

    /** Waits until an enable attempt has reported back on the banner and freed the button. */
    private fun awaitPushResult() = settle { state.text != connecting && pushBtn.isEnabled }

    private fun enable() {
        pushBtn.performClick()
        awaitPushResult()
    }

    @Test
    fun launchSetsUpFirebaseAndOpensTheDashboardLockedDown() {
        assertTrue(FirebaseApp.getApps(activity).isNotEmpty())
        assertEquals(site, shadowOf(web).lastLoadedUrl)
        val s = web.settings
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled)
        assertFalse(s.allowFileAccess || s.allowContentAccess)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.mixedContentMode)
        assertFalse(s.supportZoom() || s.builtInZoomControls || s.displayZoomControls)
        assertEquals("Aktifkan Notif", pushBtn.text)
    }

    @Test
    fun linksStayOnTheDashboardOrGoOutOrAreSwallowed() {
        // An upper-case host still counts as the dashboard: false, and no intent is started.
        assertFalse(route("https://DASHBOARD.example/pro/chart"))
        assertNull(viewed())
        assertTrue(route("https://news.example/a"))
        assertEquals("https://news.example/a", viewed().toString())
        assertTrue(route("mailto:help@dashboard.example"))
        assertEquals("mailto", viewed()?.scheme)
        // Plain http, intent: and javascript: URLs are consumed, yet nothing is opened.
        for (url in listOf("http://dashboard.example/pro", "intent://x#Intent;end", "javascript:alert(1)")) {
            assertTrue(url, route(url))
            assertNull(url, viewed())
        }
        // With checkActivities on, startActivity throws when no app handles the intent; the route
        // still returns true without crashing and records nothing.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(route("https://news.example/b"))
        assertNull(viewed())
    }

    @Test
    fun onlyHttpsDownloadsGoToAViewer() {
        val listener = shadowOf(web).downloadListener
        listener.onDownloadStart("https://files.example/report.pdf", "ua", "", "application/pdf", 1)
        assertEquals("https://files.example/report.pdf", viewed().toString())
        // Neither call starts anything, so one viewed() afterwards covers both the http and the
        // data URL.
        listener.onDownloadStart("http://files.example/report.pdf", "ua", "", "application/pdf", 1)
        listener.onDownloadStart("data:text/plain,hi", "ua", "", "text/plain", 1)
        assertNull(viewed())
    }

    @Test
    fun pageStartShowsSpinnerAndHeaderAtOnce() {
        // 60 then 200 is past the hide point; idle(300) lets the hide finish before the page
        // starts.
        web.scrollTo(0, 60)
        web.scrollTo(0, 200)
        idle(300)
        assertEquals(View.GONE, header.visibility)
        // No idle follows, so height 52 and alpha 1 show the header is restored at once, not
        // animated.
        client.onPageStarted(web, site, null)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loading).visibility)
        assertEquals(View.VISIBLE, header.visibility)
        assertEquals(52, header.layoutParams.height)
        assertEquals(1f, header.alpha)
    }

    @Test
    fun pageFinishInjectsOnProPagesAndShowsReturnOutsideThem() {
        // A page under the start path: the spinner goes, the return button stays hidden, and both
        // injected scripts appear.
        page("$site/chart")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
        assertEquals(View.GONE, returnBtn.visibility)
        val scripts = Shadow.extract<RecordingWebView>(web).scripts
        assertTrue(scripts.any { "btcAndroidCompactStyle" in it && "mt4NotifButton" in it })
        assertTrue(scripts.any { "__btcAndroidChartGesturesV103" in it })
        scripts.clear()
        // A dashboard page outside that path shows the return button and injects nothing; a
        // foreign host hides the button again.
        page("https://dashboard.example/news")
        assertEquals(View.VISIBLE, returnBtn.visibility)
        assertTrue(scripts.isEmpty())
        page("https://other.example/news")
        assertEquals(View.GONE, returnBtn.visibility)
    }

    @Test
    fun returnButtonGoesBackElseLoadsTheStartPage() {
        shadowOf(web).setCanGoBack(true)
        returnBtn.performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        web.loadUrl("https://dashboard.example/news")
        returnBtn.performClick()
        // Without history the start page is loaded, whatever page was open before.
        assertEquals(site, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun reloadHidesTheBannerAndBannerTapDismissesIt() {
        // Shown by hand, since nothing in this test would show the banner.
        state.visibility = View.VISIBLE
        activity.findViewById<View>(R.id.reloadButton).performClick()
        assertEquals(View.GONE, state.visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)
        state.visibility = View.VISIBLE
        state.performClick()
        assertEquals(View.GONE, state.visibility)
    }

    @Test
    fun headerHidesAfterAClearScrollDownAndShowsOnTheWayUp() {
        // Frames follow the clock, so the animation can be seen halfway.
        ShadowChoreographer.setPaused(true)
        web.scrollTo(0, 60)
        assertEquals(View.VISIBLE, header.visibility)
        // A downward run of 130 from the top, past 110, starts the hide.
        web.scrollTo(0, 130)
        // 80 ms in, the animation is halfway: height strictly between 0 and 52, with alpha
        // following it, so a height of 26 gives 0.5.
        frames(5)
        val height = header.layoutParams.height
        assertTrue(height in 1..51)
        assertEquals(height / 52f, header.alpha, 0.001f)
        frames(15)
        assertEquals(View.GONE, header.visibility)
        assertEquals(0, header.layoutParams.height)
        // An upward run of 20 keeps it hidden; the next step makes the run 30, which brings it
        // back.
        web.scrollTo(0, 110)
        assertEquals(View.GONE, header.visibility)
        web.scrollTo(0, 100)
        frames(15)
        assertEquals(View.VISIBLE, header.visibility)
        assertEquals(52, header.layoutParams.height)
        assertEquals(1f, header.alpha)
    }

    @Test
    fun headerThresholds() {
        // Enough travel but not yet past 110dp: no hide.
        web.scrollTo(0, 100)
        web.scrollTo(0, 110)
        assertEquals(52, header.layoutParams.height)
        // Past 110dp with too little travel in this direction: no hide.
        web.scrollTo(0, 90)
        web.scrollTo(0, 130)
        idle(300)
        assertEquals(View.VISIBLE, header.visibility)
        web.scrollTo(0, 140)
        idle(300)
        assertEquals(View.GONE, header.visibility)
        // Near the top the header always comes back.
        web.scrollTo(0, 12)
        idle(300)
        assertEquals(View.VISIBLE, header.visibility)
    }

    @Test
    fun backKeyUsesHistoryElseTheDefault() {
        shadowOf(web).setCanGoBack(true)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationRestoresTheWebViewInsteadOfLoading() {
        // The shadow's history is what gets saved; after recreate the last entry comes back
        // instead of a fresh load of site.
        shadowOf(web).pushEntryToHistory(site)
        shadowOf(web).pushEntryToHistory("https://dashboard.example/news")
        controller.recreate()
        assertEquals("https://dashboard.example/news", shadowOf(web).lastLoadedUrl)
        assertTrue(web.canGoBack())
    }

    @Test
    fun destroyCancelsTheHeaderAnimationAndTheWebView() {
        ShadowChoreographer.setPaused(true)
        // Held so wasDestroyCalled can still be checked on the old WebView after destroy.
        val webView = web
        web.scrollTo(0, 60)
        web.scrollTo(0, 130)
        frames(3)
        // Caught mid-hide; if the animation outlived destroy, the 15 frames below would change it.
        val height = header.layoutParams.height
        controller.pause().stop().destroy()
        frames(15)
        assertEquals(height, header.layoutParams.height)
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun enablingRegistersTheIssuedTokenWithTheSession() {
        grant()
        login()
        enable()
        assertEquals("Notifikasi aktif · cooldown 10 menit.", state.text)
        assertEquals("Matikan Notif", pushBtn.text)
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
        var issued: String? = null
        // The listener runs through the main looper even though the stub's task is already
        // complete, hence the idle().
        FirebaseMessaging.getInstance().token.addOnSuccessListener { issued = it }
        idle()
        // The stub keeps one token until deleteToken, so this is the same token that was
        // registered.
        assertEquals(issued, server.tokenFor("session=abc"))
    }

    @Test
    fun enablingShowsEachServerFailureAndTurnsTheSwitchBackOff() {
        grant()
        // No cookie yet, so the stub answers 401; the switch must fall back to off.
        enable()
        assertEquals("Login ke akun PRO dahulu untuk mengaktifkan notifikasi.", state.text)
        assertFalse(NativePush.enabled(activity))
        assertEquals("Aktifkan Notif", pushBtn.text)
        login()
        // An unknown path gets the stub's 404.
        NativePush.endpoint = server.url + "/missing"
        enable()
        assertEquals("Endpoint notifikasi belum aktif di Cloudflare (HTTP 404).", state.text)
        // A closed server makes the connection fail, which NativePush reports with status 0 and
        // the exception's message.
        server.close()
        NativePush.endpoint = server.url
        enable()
        assertTrue(state.text.startsWith("Notifikasi: "))
        assertFalse(NativePush.enabled(activity))
    }

    @Test
    fun enablingAsksForThePermissionAndTheAnswerResumesOrRefuses() {
        login()
        pushBtn.performClick()
        // 404 here is the permission request code, not an HTTP status.
        assertEquals(404, shadowOf(activity).lastRequestedPermission.requestCode)
        assertFalse(NativePush.enabled(activity))
        activity.onRequestPermissionsResult(404, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Izin notifikasi ditolak oleh perangkat.", state.text)
        state.text = ""
        // An empty answer, as from a cancelled request, counts as denied too.
        activity.onRequestPermissionsResult(404, arrayOf(), intArrayOf())
        assertEquals("Izin notifikasi ditolak oleh perangkat.", state.text)
        grant()
        // A grant resumes the enable by itself, with no second click.
        activity.onRequestPermissionsResult(404, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        awaitPushResult()
        assertEquals("Notifikasi aktif · cooldown 10 menit.", state.text)
    }

    @Test
    fun disablingUnregistersAndTheNextEnableSendsANewToken() {
        grant()
        login()
        enable()
        val first = server.tokenFor("session=abc")
        // Turning off takes effect synchronously, before the server answers; settle waits only for
        // the unregister reply.
        pushBtn.performClick()
        assertFalse(NativePush.enabled(activity))
        assertEquals("Aktifkan Notif", pushBtn.text)
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled)
        settle { state.text == "Notifikasi Android dimatikan." }
        assertNull(server.tokenFor("session=abc"))
        enable()
        // deleteToken in the stub forces a fresh token, so the re-registered one differs.
        assertNotEquals(first, server.tokenFor("session=abc"))
    }

    @Test
    fun finishedPagesReRegisterSilentlyOnlyWhileOn() {
        login()
        page(site)
        // Switch off: a finished page registers nothing.
        assertNull(server.tokenFor("session=abc"))
        NativePush.setEnabled(activity, true)
        page(site)
        // Switch on but no permission: the page neither asks for it nor registers.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertNull(server.tokenFor("session=abc"))
        grant()
        page(site)
        settle { server.tokenFor("session=abc") != null && pushBtn.isEnabled }
        assertTrue(NativePush.enabled(activity))
    }
}
