/*
 * Hosts the PRO dashboard in a locked-down WebView and surrounds it with a native header row, a
 * status banner and a push-notification toggle. Page loads drive most of the flow: onPageStarted
 * shows the spinner and header, and onPageFinished injects compact styling and chart touch
 * gestures into dashboard pages, then silently re-registers push if it was left on. Scroll events
 * feed onDashboardScrolled, which accumulates distance per direction and asks
 * setNativeHeaderVisible to animate the header's height; headerHidden and headerAnimator are the
 * shared state that keep those two in step. Enabling push runs through enablePush, the permission
 * callback and NativePush, with pushBusy blocking overlapping requests and updateButton reflecting
 * the outcome.
 */
package id.melrilio.btcpro

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.math.abs

class MainActivity : Activity() {
    /**
     * Start page. It is also used as a prefix: only URLs beginning with it get the injected styles
     * and chart gestures in onPageFinished.
     */
    private val site = "https://dashboard.example/pro"
    private lateinit var web: WebView
    private lateinit var nativeHeaderBar: View
    private lateinit var state: TextView
    private lateinit var pushBtn: TextView
    private lateinit var loading: ProgressBar
    /**
     * True from the moment a token request starts until NativePush.register reports back or the
     * token fetch fails. While true, the push button ignores taps and onPageFinished skips silent
     * re-registration, so requests never overlap.
     */
    private var pushBusy = false
    private var pageReady = false
    /**
     * Holds the target state, not the on-screen state: it flips as soon as a hide or show begins,
     * before any animation finishes.
     */
    private var headerHidden = false
    /**
     * Non-null only while a height animation runs. onDashboardScrolled ignores scroll deltas
     * during that time, so the header's changing height cannot feed back into the tracking.
     */
    private var headerAnimator: ValueAnimator? = null
    /**
     * 1 for downward, -1 for upward, 0 after a reset, so the next scroll always starts a fresh
     * count.
     */
    private var lastScrollDirection = 0
    private var scrollDistanceInDirection = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // From API 35 apps are drawn edge to edge, so the root is padded by the system-bar insets
        // to keep the header and WebView out from under the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val root = findViewById<View>(R.id.rootLayout)
            ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
            ViewCompat.requestApplyInsets(root)
        }
        nativeHeaderBar = findViewById(R.id.nativeHeaderBar)
        state = findViewById(R.id.stateText)
        pushBtn = findViewById(R.id.pushButton)
        loading = findViewById(R.id.loading)
        web = findViewById(R.id.web)
        val returnToProBtn = findViewById<TextView>(R.id.returnToProButton)
        // Steps back through WebView history when possible, otherwise reloads the start page.
        returnToProBtn.setOnClickListener { if (web.canGoBack()) web.goBack() else web.loadUrl(site) }
        val reloadBtn = findViewById<TextView>(R.id.reloadButton)
        // Tapping the status banner dismisses it.
        state.setOnClickListener { state.visibility = View.GONE }

        // Jangan izinkan cookie pihak ketiga; sesi PRO memakai cookie first-party.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        val settings = web.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Halaman remote tidak boleh membuka window baru atau membaca
        // file/konten lokal dari dalam WebView.
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false)
        @Suppress("DEPRECATION") settings.setAllowFileAccess(false)
        settings.setAllowContentAccess(false)
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.loadsImagesAutomatically = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.safeBrowsingEnabled = true

        // Event scroll diambil langsung dari WebView untuk menyembunyikan/menampilkan header.
        web.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            onDashboardScrolled(scrollY, oldScrollY)
        }

        // Hands the WebView's user-agent string to NativePush before any page loads. enablePush
        // passes the same string again at registration.
        NativePush.storeUserAgent(this, settings.userAgentString)
        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
                val uri = req?.url ?: return false
                // HTTPS links on the dashboard host stay in the WebView. Other HTTPS and mailto
                // links go to an external app, and every other scheme, including plain http to the
                // same host, is swallowed by returning true.
                if (uri.scheme.equals("https", true) && uri.host.equals("dashboard.example", true)) return false
                if (uri.scheme == "https" || uri.scheme == "mailto") {
                    // If no app can handle the link, the exception is dropped and the tap does
                    // nothing.
                    try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: ActivityNotFoundException) {}
                }
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                loading.visibility = View.VISIBLE
                pageReady = false
                // Each new page starts with fresh scroll tracking and an instantly shown header,
                // so a header hidden on the previous page never carries over.
                resetHeaderTracking()
                setNativeHeaderVisible(true, instant = true)
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                loading.visibility = View.GONE
                pageReady = true
                resetHeaderTracking()
                // Writes cookies to persistent storage after each load so the first-party session
                // survives the process being killed.
                CookieManager.getInstance().flush()
                val uri = if (url != null) Uri.parse(url) else null
                // Shows the return button only on dashboard-host pages outside /pro. A null URL
                // makes uri?.host null, the case-insensitive equals returns false, and the button
                // stays hidden.
                returnToProBtn.visibility = if (uri?.host.equals("dashboard.example", true) && uri?.path?.startsWith("/pro") != true) View.VISIBLE else View.GONE
                if (url?.startsWith(site) == true && view != null) {
                    // The style element is guarded by its id, so running this again on the same
                    // document adds no duplicate. The script also hides the in-page notification
                    // button and log, and rewrites the paragraph after the button to point at the
                    // native toggle.
                    view.evaluateJavascript("""(function(){
                       if(!document.getElementById('btcAndroidCompactStyle')){
                         var s=document.createElement('style');s.id='btcAndroidCompactStyle';
                         s.textContent='@media (max-width:700px){' +
                           '.wrap{padding:12px 12px 54px!important}' +
                           '.top{gap:8px!important;margin-bottom:16px!important}' +
                           '.top>.brand{display:none!important}' +
                           '.nav #refresh{display:none!important}' +
                           '.brand b{font-size:10px!important;padding:4px 7px!important}' +
                           '.nav{gap:6px!important}' +
                           '.nav button,.nav .button{font-size:11px!important;padding:8px 9px!important;border-radius:8px!important}' +
                           '.eyebrow{font-size:10px!important}' +
                           'h1{font-size:23px!important;margin:5px 0 8px!important;line-height:1.2!important}' +
                           '.lead{font-size:13px!important;line-height:1.55!important;margin-bottom:17px!important}' +
                           '.card{padding:14px!important;border-radius:14px!important}' +
                         '}';document.head.appendChild(s);
                       }
                       var b=document.getElementById('mt4NotifButton');
                       if(b){b.style.display='none';
                         var d=b.closest('.mt4alerttools');
                         var p=d&&d.nextElementSibling;
                         if(p&&p.tagName==='P')p.textContent='Notifikasi Android melalui tombol Aktifkan Notif di atas. Cooldown 10 menit.';
                       }
                       var log=document.getElementById('mt4NotifLog');
                       if(log)log.style.display='none';
                    })();""".trimIndent(), null)
                }
                if (url?.startsWith(site) == true) installChartTouchGestures(view)
                // Silent re-registration on every finished page while push is enabled.
                // registerOnly never prompts for permission and never changes the enabled flag.
                if (NativePush.enabled(this@MainActivity) && !pushBusy) enablePush(registerOnly = true)
                updateButton()
            }
        }
        // Only HTTPS download links are handed to an external viewer; any other scheme, or a
        // missing handler, is dropped.
        web.setDownloadListener { href, _, _, _, _ ->
            val uri = Uri.parse(href); if (uri.scheme == "https") try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
        }
        reloadBtn.setOnClickListener { state.visibility = View.GONE; web.reload() }
        pushBtn.setOnClickListener {
            if (pushBusy) return@setOnClickListener
            if (NativePush.enabled(this)) {
                // Unregistration reports back through this callback, which overwrites the status
                // text and refreshes the button once the result arrives.
                NativePush.unregister(this) { result ->
                    showStatus(if (result.ok) "Notifikasi Android dimatikan." else "Notifikasi dimatikan di APK. ${result.message}", !result.ok)
                    updateButton()
                }
                // Stops Firebase from creating a new token automatically and deletes the current
                // one, but only when Firebase has actually been initialised.
                if (FirebaseSetup.ready() && FirebaseApp.getApps(this).isNotEmpty()) {
                    FirebaseMessaging.getInstance().isAutoInitEnabled = false
                    FirebaseMessaging.getInstance().deleteToken()
                }
                // Refreshes the button right away, since the unregister callback runs later.
                updateButton()
            } else {
                enablePush(registerOnly = false)
            }
        }
        updateButton()
        // After recreation the WebView history and page come from the saved bundle instead of a
        // fresh load of the start page.
        if (savedInstanceState != null) web.restoreState(savedInstanceState) else web.loadUrl(site)
    }



    private fun installChartTouchGestures(view: WebView?) {
        // Turns touch on the price canvas into the mouse events and zoom clicks the chart already
        // handles. A window flag makes a second call on the same document a no-op; a new document
        // resets it. Two fingers count as a pinch: once the finger distance grows past 1.12 times
        // its last recorded value, one zoom-in click fires and the baseline moves, so 100px to
        // 113px zooms in once. Zoom-out fires below about 89px. One finger must move 8px before
        // anything happens. Mostly vertical movement is abandoned so the page scrolls, and mostly
        // horizontal movement becomes mousedown at the start point followed by mousemove.
        view?.evaluateJavascript("""(function(){
  if (window.__btcAndroidChartGesturesV103) return;
  var canvas = document.getElementById('mt4PriceCanvas');
  if (!canvas) return;
  window.__btcAndroidChartGesturesV103 = true;
  canvas.style.touchAction = 'pan-y';
  canvas.style.userSelect = 'none';
  var wrap = canvas.closest('.mt4canvaswrap');
  if (wrap) wrap.style.touchAction = 'pan-y';
  var start = null, dragging = false, pinching = false, previousDistance = 0;
  function distance(touches) {
    if (touches.length < 2) return 0;
    var dx = touches[0].clientX - touches[1].clientX;
    var dy = touches[0].clientY - touches[1].clientY;
    return Math.sqrt(dx * dx + dy * dy);
  }
  function mouse(type, x, y) {
    canvas.dispatchEvent(new MouseEvent(type, {
      bubbles: true, cancelable: true, button: 0,
      clientX: x, clientY: y
    }));
  }
  function releaseDrag() {
    if (!dragging) return;
    dragging = false;
    window.dispatchEvent(new MouseEvent('mouseup', { bubbles: true }));
  }
  canvas.addEventListener('touchstart', function(event) {
    if (event.touches.length >= 2) {
      releaseDrag();
      pinching = true;
      start = null;
      previousDistance = distance(event.touches);
      event.preventDefault();
      return;
    }
    var touch = event.touches[0];
    if (touch) {
      start = { x: touch.clientX, y: touch.clientY };
      pinching = false;
    }
  }, { passive: false });
  canvas.addEventListener('touchmove', function(event) {
    if (event.touches.length >= 2) {
      if (!pinching) {
        releaseDrag();
        pinching = true;
        start = null;
        previousDistance = distance(event.touches);
      }
      var next = distance(event.touches);
      if (next > previousDistance * 1.12) {
        var plus = document.getElementById('mt4ZoomIn');
        if (plus) plus.click();
        previousDistance = next;
      } else if (next < previousDistance / 1.12) {
        var minus = document.getElementById('mt4ZoomOut');
        if (minus) minus.click();
        previousDistance = next;
      }
      event.preventDefault();
      return;
    }
    if (!start || pinching || !event.touches.length) return;
    var touch = event.touches[0];
    if (!dragging) {
      var dx = touch.clientX - start.x;
      var dy = touch.clientY - start.y;
      if (Math.abs(dx) < 8 && Math.abs(dy) < 8) return;
      // Never steal normal vertical scrolling of the dashboard.
      if (Math.abs(dy) > Math.abs(dx)) {
        start = null;
        return;
      }
      dragging = true;
      mouse('mousedown', start.x, start.y);
    }
    event.preventDefault();
    mouse('mousemove', touch.clientX, touch.clientY);
  }, { passive: false });
  function touchDone(event) {
    var consumed = dragging || pinching;
    releaseDrag();
    if (event.touches.length < 2) {
      pinching = false;
      previousDistance = 0;
    }
    start = null;
    if (consumed) event.preventDefault();
  }
  canvas.addEventListener('touchend', touchDone, { passive: false });
  canvas.addEventListener('touchcancel', touchDone, { passive: false });
})();""", null)
    }

    /**
     * Converts dp to pixels, rounded to nearest: at density 2.625, 52dp gives 136.5 + 0.5, which
     * truncates to 137.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Zeroes the direction and accumulated distance, so the next scroll event starts a new count.
     */
    private fun resetHeaderTracking() {
        lastScrollDirection = 0
        scrollDistanceInDirection = 0
    }

    /**
     * Hides the native header row after a clear downward scroll and shows it
     * again after a clear upward gesture or when the page is near the top.
     */
    private fun onDashboardScrolled(scrollY: Int, oldScrollY: Int) {
        // Within 12dp of the top the header is always shown and any count is discarded, whatever
        // the scroll direction.
        if (scrollY <= dp(12)) {
            resetHeaderTracking()
            setNativeHeaderVisible(true)
            return
        }
        val delta = scrollY - oldScrollY
        if (delta == 0 || headerAnimator != null) return
        val direction = if (delta > 0) 1 else -1
        if (direction != lastScrollDirection) {
            lastScrollDirection = direction
            scrollDistanceInDirection = 0
        }
        // Each event adds at most 96dp, so one large jump counts as no more than that. At
        // density 2, three downward deltas of 30px add up to 90px, which meets 44dp (88px) and
        // hides the header once scrollY is past 110dp (220px).
        scrollDistanceInDirection += abs(delta).coerceAtMost(dp(96))
        // Hiding needs more travel (44dp) than showing (26dp), and it is only allowed below 110dp,
        // so small jitter near the top never collapses the header.
        if (direction > 0 && !headerHidden && scrollY > dp(110) && scrollDistanceInDirection >= dp(44)) {
            setNativeHeaderVisible(false)
            resetHeaderTracking()
        } else if (direction < 0 && headerHidden && scrollDistanceInDirection >= dp(26)) {
            setNativeHeaderVisible(true)
            resetHeaderTracking()
        }
    }

    private fun setNativeHeaderVisible(visible: Boolean, instant: Boolean = false) {
        val shouldHide = !visible
        // Nothing to do when the target already matches and no animation is running. An animation
        // in flight is always replaced, even if it heads toward the same target.
        if (headerHidden == shouldHide && headerAnimator == null) return
        // Cancelling still delivers onAnimationEnd to the old animator. The identity check there
        // then fails because headerAnimator is already null or a newer animator, so the stale
        // animator cannot change visibility.
        headerAnimator?.cancel()
        headerAnimator = null
        headerHidden = shouldHide

        val targetHeight = if (visible) dp(52) else 0
        // A GONE view counts as height 0. Negative layout heights such as MATCH_PARENT or
        // WRAP_CONTENT are clamped to 0, so the animation always starts from a real pixel value.
        val currentHeight = if (nativeHeaderBar.visibility == View.GONE) 0 else nativeHeaderBar.layoutParams.height.coerceAtLeast(0)
        // The view must be visible before it grows, otherwise the show animation would run unseen.
        if (visible) nativeHeaderBar.visibility = View.VISIBLE
        // Used for page starts, and whenever the height is already at its target and only
        // visibility and alpha need setting.
        if (instant || currentHeight == targetHeight) {
            nativeHeaderBar.layoutParams = nativeHeaderBar.layoutParams.apply { height = targetHeight }
            nativeHeaderBar.alpha = if (visible) 1f else 0f
            nativeHeaderBar.visibility = if (visible) View.VISIBLE else View.GONE
            return
        }

        val animator = ValueAnimator.ofInt(currentHeight, targetHeight).apply {
            duration = 185
            interpolator = DecelerateInterpolator()
            addUpdateListener { animation ->
                val value = animation.animatedValue as Int
                nativeHeaderBar.layoutParams = nativeHeaderBar.layoutParams.apply { height = value }
                // Alpha follows height as a fraction of 52dp: halfway through growing the header
                // is half opaque.
                nativeHeaderBar.alpha = (value.toFloat() / dp(52)).coerceIn(0f, 1f)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (headerAnimator === animation) {
                        // Only at the end does a hidden header become GONE; during the hide it
                        // shrinks while still VISIBLE.
                        nativeHeaderBar.visibility = if (headerHidden) View.GONE else View.VISIBLE
                        headerAnimator = null
                        resetHeaderTracking()
                    }
                }
                override fun onAnimationCancel(animation: Animator) {}
            })
        }
        headerAnimator = animator
        animator.start()
    }

    /**
     * The error flag switches between two text and background colour pairs, and the banner is
     * always made visible.
     */
    private fun showStatus(message: String, error: Boolean = false) { state.text = message; state.visibility = View.VISIBLE; state.setTextColor(Color.parseColor(if (error) "#FFE3AD" else "#B8F2DB")); state.setBackgroundColor(Color.parseColor(if (error) "#332819" else "#15302C")) }
    /**
     * While busy the button is disabled, dimmed and labelled as processing. Otherwise its label,
     * background and text colour follow NativePush.enabled, and the content description mirrors
     * the label for accessibility.
     */
    private fun updateButton() { pushBtn.isEnabled = !pushBusy; pushBtn.alpha = if (pushBusy) .75f else 1f; pushBtn.text = if (pushBusy) "Memproses..." else if (NativePush.enabled(this)) "Matikan Notif" else "Aktifkan Notif"; val enabled = NativePush.enabled(this); pushBtn.setBackgroundResource(if (enabled) R.drawable.btc_push_disable else R.drawable.btc_push_enable); pushBtn.setTextColor(Color.parseColor(if (enabled) "#DDF8EF" else "#06251D")); pushBtn.contentDescription = pushBtn.text }

    private fun enablePush(registerOnly: Boolean) {
        // Shows an error when Firebase is not set up or has no initialised app, even on silent
        // re-registration.
        if (!FirebaseSetup.ready() || FirebaseApp.getApps(this).isEmpty()) { showStatus("Firebase belum diatur pada APK. Hubungi pengelola.", true); return }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // On API 33 and up, notification permission is required. Silent re-registration gives
            // up quietly, while a user tap requests the permission with code 404, and
            // onRequestPermissionsResult resumes from there.
            if (registerOnly) return; requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 404); return
        }
        // The enabled flag is set before the token fetch and rolled back if either the token fetch
        // or the server registration fails.
        if (!registerOnly) NativePush.setEnabled(this, true)
        FirebaseMessaging.getInstance().isAutoInitEnabled = true; pushBusy = true; showStatus("Menghubungkan notifikasi ke server...", false); updateButton()
        // Any non-ok result turns the flag back off. The status codes 401, 404 and 503 get their
        // own messages, and anything else shows the server's message.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> NativePush.register(this, token, web.settings.userAgentString) { result -> if (!result.ok) NativePush.setEnabled(this, false); pushBusy = false; updateButton(); showStatus(if (result.ok) "Notifikasi aktif · cooldown 10 menit." else when { result.status == 401 -> "Login ke akun PRO dahulu untuk mengaktifkan notifikasi."; result.status == 404 -> "Endpoint notifikasi belum aktif di Cloudflare (HTTP 404)."; result.status == 503 -> "Notifikasi belum aktif: pengaturan Firebase di server belum lengkap."; else -> "Notifikasi: ${result.message}" }, !result.ok) } }
            .addOnFailureListener { NativePush.setEnabled(this, false); pushBusy = false; updateButton(); showStatus("Token Firebase belum tersedia. Periksa koneksi internet.", true) }
    }

    /**
     * An empty grant array, as when the request is interrupted, gives firstOrNull() null and is
     * treated as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) { super.onRequestPermissionsResult(requestCode, permissions, grantResults); if (requestCode == 404) if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) enablePush(registerOnly = false) else showStatus("Izin notifikasi ditolak oleh perangkat.", true) }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else super.onBackPressed() }
    override fun onSaveInstanceState(outState: Bundle) { web.saveState(outState); super.onSaveInstanceState(outState) }
    /**
     * The header animator is cancelled before the WebView is destroyed, so no update listener
     * touches the layout afterwards.
     */
    override fun onDestroy() { headerAnimator?.cancel(); headerAnimator = null; web.destroy(); super.onDestroy() }
}
