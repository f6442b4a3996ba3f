package com.renrilin.advantage.libraryairconlightjson

import android.content.Context
import org.koin.core.context.GlobalContext
import timber.log.Timber
import java.util.Random

/**
 * Error logging for the shared library, plus the installed-package facts its callers ask for
 * (a package's version, whether one is at least a given version, a dealer logo's drawable).
 */
class ErrorLogger {

    /** The version name of an installed package, or "" when it is not installed. */
    fun getAppVersion(context: Context, packageName: String): String =
        PackageInfoHelper().getVersionName(context, packageName)

    /** True when the package is installed with a version code of at least minVersion. */
    fun isPackageAtLeast(context: Context?, packageName: String, minVersion: Int): Boolean =
        context != null && PackageInfoHelper().getVersionCode(context, packageName) >= minVersion

    /** The drawable "dealer_<name>", or 0 when the app has none under that name. */
    fun getDealerLogoResId(context: Context, name: String?): Int {
        if (name.isNullOrEmpty()) return 0
        return context.resources.getIdentifier(
            "dealer_" + name.lowercase(), "drawable", context.packageName
        )
    }

    companion object {
        private const val TAG = "ErrorLogger"
        private const val RANDOM_CHARS = "0123456789abcdef"
        private val random = Random()

        @JvmStatic
        fun logException(e: Throwable?) {
            Timber.tag(TAG).e(e)
        }

        @JvmStatic
        fun logError(e: Throwable?) {
            Timber.tag(TAG).e(e)
        }

        @JvmStatic
        fun log(e: Throwable?) {
            Timber.tag(TAG).w(e)
        }

        @JvmStatic
        fun reportException(e: Throwable?) {
            Timber.tag(TAG).e(e)
        }

        /** length lowercase hex digits, used for new light and thing ids. */
        @JvmStatic
        fun randomString(length: Int): String {
            val sb = StringBuilder()
            repeat(length) { sb.append(RANDOM_CHARS[random.nextInt(RANDOM_CHARS.length)]) }
            return sb.toString()
        }

        /** Running on a wall tablet: one of the tablet services (AA service, FGAssist) is installed. */
        @JvmStatic
        fun isTsp(): Boolean {
            val context = GlobalContext.getOrNull()?.getOrNull<Context>() ?: return false
            val helper = PackageInfoHelper()
            return TABLET_SERVICES.any { helper.getVersionCode(context, it) >= 0 }
        }

        private val TABLET_SERVICES = listOf(
            "com.renrilin.advantage.aaservice", "com.renrilin.advantage.aaservice2", "com.dair.fgassist"
        )

        /** The same clock as TimeUtils.now(), so expiry times set with one compare with the other. */
        @JvmStatic
        fun currentTime(): Long = TimeUtils.now()
    }
}
