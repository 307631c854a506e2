/*
 * Stand-in for Firebase's FirebaseOptions (see FirebaseApp.kt): holds the values the Builder is
 * given.
 */
package com.google.firebase

class FirebaseOptions private constructor(
    private val apiKey: String,
    private val gcmSenderId: String,
    private val applicationId: String,
    private val projectId: String,
) {
    class Builder {
        private var apiKey = ""
        private var gcmSenderId = ""
        private var applicationId = ""
        private var projectId = ""

        fun setApiKey(value: String) = apply { apiKey = value }
        fun setGcmSenderId(value: String) = apply { gcmSenderId = value }
        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setProjectId(value: String) = apply { projectId = value }
        /**
         * Builds even with a blank application ID, which Firebase's real build rejects.
         */
        fun build() = FirebaseOptions(apiKey, gcmSenderId, applicationId, projectId)
    }
}
