package id.melrilio.btcpro

import android.app.Application

/** Named in the manifest, so it runs before any activity: sets Firebase up once per process. */
class BtcProApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseSetup.init(this)
    }
}
