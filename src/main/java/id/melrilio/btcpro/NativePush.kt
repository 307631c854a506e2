package id.melrilio.btcpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Keeps the push switch and registers the FCM token with the dashboard's push endpoint, sending
 * the WebView's first-party session cookie and user agent so the server ties the token to the
 * logged-in PRO account. Network calls run on their own thread; results come back on the main
 * thread.
 */
object NativePush {
    class Result(val ok: Boolean, val status: Int, val message: String)

    private const val DASHBOARD = "https://dashboard.example"
    private const val PREFS = "native_push"

    /** Base address of the push endpoints: the dashboard's host unless pointed elsewhere. */
    @Volatile var endpoint = DASHBOARD

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean("enabled", false)

    fun setEnabled(context: Context, on: Boolean) = prefs(context).edit().putBoolean("enabled", on).apply()

    fun storeUserAgent(context: Context, userAgent: String) = prefs(context).edit().putString("user_agent", userAgent).apply()

    /** Sends the token and remembers it, so that unregister can name it later. */
    fun register(context: Context, token: String, userAgent: String, done: (Result) -> Unit) {
        prefs(context).edit().putString("token", token).putString("user_agent", userAgent).apply()
        post("/api/push/register", token, userAgent, done)
    }

    /** Turns the switch off at once, then asks the server to drop the remembered token. */
    fun unregister(context: Context, done: (Result) -> Unit) {
        val p = prefs(context)
        val token = p.getString("token", null).orEmpty()
        p.edit().putBoolean("enabled", false).remove("token").apply()
        post("/api/push/unregister", token, p.getString("user_agent", null).orEmpty(), done)
    }

    private fun post(path: String, token: String, userAgent: String, done: (Result) -> Unit) {
        val cookie = CookieManager.getInstance().getCookie(DASHBOARD)
        val main = Handler(Looper.getMainLooper())
        Thread {
            val result = try {
                val conn = URL(endpoint + path).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("User-Agent", userAgent)
                if (!cookie.isNullOrEmpty()) conn.setRequestProperty("Cookie", cookie)
                conn.outputStream.use { it.write(JSONObject().put("token", token).put("platform", "android").toString().toByteArray()) }
                val status = conn.responseCode
                val body = (if (status < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                val message = runCatching { JSONObject(body).optString("message") }.getOrNull()
                Result(status in 200..299, status, if (message.isNullOrEmpty()) "HTTP $status" else message)
            } catch (e: Exception) {
                Result(false, 0, e.message ?: e.toString())
            }
            main.post { done(result) }
        }.start()
    }
}
