/*
 * Helpers for the app drawer: they keep the drawer's page index in shared preferences, size grid
 * columns from the screen width, turn drawables into WEBP-compressed bytes, build the filtered app
 * list, and block on a LiveData value. getFilteredAppItems joins AppListLoader's non-system apps
 * with entries from the bundled applist.json asset. Only installed apps whose package appears in
 * the asset are returned, with their name and category taken from the asset.
 */
package com.renrilin.advantage.launcher.tools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.StrictMode
import android.util.DisplayMetrics
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.launcher.fragments.AppDrawerPagerFragment
import com.renrilin.advantage.launcher.room.model.AppFilterItem
import com.renrilin.advantage.launcher.room.model.AppItem
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import timber.log.Timber
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object Utility {

    /**
     * Holds the simple name of AppDrawerPagerFragment, not of this object.
     */
    @JvmField
    val TAG: String = AppDrawerPagerFragment::class.java.simpleName

    /** The preferences file that holds the drawer's page index. */
    const val PAGE_KEY = "launcher_pager"

    /** The argument under which each drawer page gets its position. */
    const val ARG_POSITION = "position"

    /**
     * The key comes from a string resource; the index falls back to 0 when nothing has been saved.
     */
    @JvmStatic
    fun getPageIndex(context: Context, preferencesFileName: String?): Int {
        return context
                .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE)
                .getInt(context.getString(R.string.pager_prefs), 0)
    }

    /**
     * commit writes synchronously, which is why disk writes are allowed here; the earlier policy
     * is restored in finally even if the write throws.
     */
    @JvmStatic
    fun savePageIndex(context: Context?, preferencesFileName: String?, position: Int) {
        // Allow disk access on this thread while the preferences are written
        val threadPolicy = StrictMode.allowThreadDiskWrites()
        try {
            val editor = context!!
                    .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE).edit()
            editor.putInt(context.getString(R.string.pager_prefs), position)
            editor.commit()
        }
        finally {
            StrictMode.setThreadPolicy(threadPolicy)
        }
    }

    /**
     * Converts the width to dp and rounds width divided by rowWidthDP, then drops one column, or
     * two from five upward. Example: 1080 px at density 2.625 is about 411 dp; divided by 80 gives
     * 5.14, plus 0.5 rounds down to 5, so the result is 3.
     */
    fun calculateColumnCount(context: Context?, rowWidthDP: Float): Int {
        val metrics: DisplayMetrics = context!!.resources.displayMetrics
        var colCount =  ((metrics.widthPixels / metrics.density) / rowWidthDP + 0.5).toInt()
        return if (colCount >= 5) colCount - 2 else colCount - 1
    }

    fun drawableToBitmap(drawable: Drawable?): Bitmap? {
        // Check if the drawable is already a BitmapDrawable
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }

        // Create a new Bitmap
        val bitmap: Bitmap = if (drawable!!.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        } else {
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
        }

        // Draw the drawable onto the Bitmap
        val canvas = Canvas(bitmap)
        // Sets the drawable's own bounds to the bitmap size so it fills the whole canvas.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**This method renders the bitmap to a WEBP bytearray.
     *WEBP has lesser size and also provides lossy compression*/
    fun bitmapToWebpBytes(bitmap: Bitmap?): ByteArray {
        val stream = ByteArrayOutputStream()
        // Quality 75 on the 0 to 100 scale.
        bitmap!!.compress(Bitmap.CompressFormat.WEBP, 75, stream)
        return stream.toByteArray()
    }

    fun drawableToWebpBytes(drawable: Drawable?): ByteArray {
        return bitmapToWebpBytes(drawableToBitmap(drawable))
    }

    /**
     * Every asset entry is compared with every installed app, so the output follows asset order,
     * and an app listed under several entries appears once for each of them.
     */
    fun getFilteredAppItems(context: Context?): List<AppItem> {

        val loader = AppListLoader(context)
        val installedApps = loader.loadApps(false)

        val filteredFileList: MutableList<AppItem> = mutableListOf()

        try {
            val inputStream: InputStream = context!!.assets.open("applist.json")
            val jsonString = readStreamAsText(inputStream)
            val arrayObject = JSONArray(jsonString)

            inputStream.close()
            var i = 0
            while (i < arrayObject.length()) {
                val filteredApp = Gson().fromJson(arrayObject.getJSONObject(i).toString(), AppFilterItem::class.java)

                for (info in installedApps) {
                    // The same trimmed, case-insensitive match as the database cleanup; an entry
                    // with a null package name never matches.
                    if (filteredApp.packageName?.trim { it <= ' ' }.equals(info.packageName.trim { it <= ' ' }, ignoreCase = true)) {
                        // Changes the loader's AppItem objects in place.
                        info.name = filteredApp.displayName
                        info.category = filteredApp.categoryName
                        filteredFileList.add(info)
                    }
                }
                i++
            }

        } catch (je: JSONException) {
            Timber.d("JSON exception", je.message!!)
            je.printStackTrace()
        } catch (ie: IOException) {
            ie.printStackTrace()
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        return filteredFileList
    }

    @JvmStatic
    fun normalizeAaToFg(noConnectionPhoneAaError: String): String {
        // Only when AppUtils.isAnywair() holds is the text trimmed and every "AA" replaced with
        // "FG"; otherwise it is returned untouched and untrimmed.
        if (AppUtils.isAnywair()) {
            return noConnectionPhoneAaError.trim { it <= ' ' }.replace("AA", "FG")
        }
        return noConnectionPhoneAaError
    }

    private fun readStreamAsText(inputStream: InputStream): String {
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        val stringBuilder = StringBuilder()
        var line: String?
        while (bufferedReader.readLine().also { line = it } != null) {
            // Each line, the last one included, is followed by a newline.
            stringBuilder.append(line).append("\n")
        }
        bufferedReader.close()
        return stringBuilder.toString()
    }

    /**
     * Single-use observer: it stores the first value it sees in os[0], releases the latch, and
     * unregisters itself.
     */
    internal class LiveDataLatchObserver<T>(
        private val os: Array<Any?>,
        private val latch: CountDownLatch,
        private val data: LiveData<T>
    ) : Observer<T> {
        override fun onChanged(`object`: T) {
            os[0] = `object`
            latch.countDown()
            data.removeObserver(this)
        }

    }

    /**
     * observeForever delivers a value that is already set straight away; when none arrives within
     * two seconds the result is null and the observer stays registered.
     */
    fun <T> awaitLiveDataValue(liveData: LiveData<T>): T? {
        val os = arrayOfNulls<Any>(1)
        val latch = CountDownLatch(1)

        liveData.observeForever(LiveDataLatchObserver(os, latch, liveData))

        // The result of await is ignored; after a timeout os[0] is still null.
        latch.await(2, TimeUnit.SECONDS) // Wait at most two seconds for a value

        return os[0] as T?

    }
}
