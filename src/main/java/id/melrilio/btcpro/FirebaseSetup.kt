package id.melrilio.btcpro

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/** Builds the default FirebaseApp from the four Firebase values in BuildConfig. */
object FirebaseSetup {
    /** True when all four BuildConfig Firebase values are filled in. */
    fun ready(): Boolean = listOf(
        BuildConfig.FIREBASE_API_KEY, BuildConfig.FIREBASE_SENDER_ID,
        BuildConfig.FIREBASE_APP_ID, BuildConfig.FIREBASE_PROJECT_ID,
    ).none { it.isBlank() }

    /** Initialises the default FirebaseApp when the values are set and no app exists yet. */
    fun init(context: Context) {
        if (!ready() || FirebaseApp.getApps(context).isNotEmpty()) return
        val options = FirebaseOptions.Builder()
            .setApiKey(BuildConfig.FIREBASE_API_KEY)
            .setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID)
            .setApplicationId(BuildConfig.FIREBASE_APP_ID)
            .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
            .build()
        FirebaseApp.initializeApp(context, options)
    }
}
