package id.melrilio.btcpro

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import dashboard.PushServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start, not a test (surefire's default run skips this name): `mvn test -Dtest=Start`.
 * Robolectric hosts the app: BtcProApplication first, then MainActivity, with NativePush pointed
 * at the stub push server. The WebView's part is played by firing onPageStarted and
 * onPageFinished for the URL the activity loaded; then it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() = PushServer().use { server ->
        NativePush.endpoint = server.url
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.web)
        val url = shadowOf(web).lastLoadedUrl
        shadowOf(web).webViewClient.run { onPageStarted(web, url, null); onPageFinished(web, url) }
        shadowOf(Looper.getMainLooper()).idle()
        val state = activity.findViewById<TextView>(R.id.stateText)
        println("Loaded URL:  $url")
        println("Header:      " + if (activity.findViewById<View>(R.id.nativeHeaderBar).visibility == View.VISIBLE) "shown" else "hidden")
        println("Banner:      " + if (state.visibility == View.VISIBLE) state.text else "(hidden)")
        println("Push button: " + activity.findViewById<TextView>(R.id.pushButton).text)
        println("Push server: ${server.url}")
    }
}
