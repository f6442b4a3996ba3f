package com.renrilin.advantage.jsondata

/**
 * The release parameters the version check downloads: the release set, and a test set for the
 * app version named testAndroidAppVersion.
 */
class ReleaseInfo {
    @JvmField var testAndroidAppVersion: String? = null
    @JvmField var testSet: PlatformVersions? = null
    @JvmField var releaseSet: PlatformVersions? = null

    /** The versions that need or suggest an update, and the message shown for each case. */
    class PlatformVersions {
        @JvmField var androidVersionBeforeNewFeatures: String? = null
        @JvmField var androidVersionWithNewFeatures: String? = null
        @JvmField var androidSuggestedVersion: String? = null
        @JvmField var tspSuggestedVersion: String? = null
        @JvmField var tspNeedUpdate: UpdateMessage? = null
        @JvmField var phoneNeedUpdate: UpdateMessage? = null
        @JvmField var phoneUpdateAvailable: UpdateMessage? = null
        @JvmField var tspUpdateAvailable: UpdateMessage? = null
    }

    class UpdateMessage {
        @JvmField var message: String? = null
    }
}

/** The minimum version of each app ("ezone", "aaservicev2" ...) and whether it must update. */
class AppVersionMap {
    @JvmField var apps: HashMap<String, AppVersion> = HashMap()

    class AppVersion {
        @JvmField var version: Int? = null
        @JvmField var forceUpdate: Boolean? = null
    }
}
