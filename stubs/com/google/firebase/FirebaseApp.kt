/*
 * Stand-in for Firebase's FirebaseApp (Google's Firebase SDK, which needs Google Play services and
 * Google's servers, neither of which can be had here). It keeps the initialised apps in memory.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(private val options: FirebaseOptions) {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.toList() }

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp =
            FirebaseApp(options).also { synchronized(apps) { apps += it } }
    }
}
