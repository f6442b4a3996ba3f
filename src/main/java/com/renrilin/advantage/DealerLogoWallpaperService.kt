/*
 * Runs a live wallpaper that paints a solid background and cross-fades between a built-in default
 * logo and a dealer logo found by a stored PIN. The service fields hold the shared layout state
 * (surface size, logo area, drawables), which the engine writes on surface changes and the
 * receiver reads when it swaps the dealer logo. The engine posts a runnable that starts a 600 ms
 * alpha animation, and every drawn frame re-posts it 4 s later while the wallpaper is visible. The
 * receiver is registered only while visible, and it changes the logo without forcing a redraw.
 */
package com.renrilin.advantage

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Handler
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber
import java.lang.ref.WeakReference

class DealerLogoWallpaperService : WallpaperService() {

    companion object {
        private val TAG: String = DealerLogoWallpaperService::class.java.canonicalName
    }

    private var maxLogoWidth = 0
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var dealerLogo: Drawable? = null
    private var defaultLogo: Drawable? = null
    private var topMargin = 0
    private var logoHeight = 0
    /**
     * The same instance is registered and unregistered each time, so the LocalBroadcastManager
     * pair always matches.
     */
    private val receiver = SystemDataReceiver(this)
    /**
     * -1 marks that no lookup has happened yet, and getIdentifier returns 0 when no drawable
     * matches.
     */
    private var logoResId = -1

    override fun onCreateEngine(): Engine {
        return LogoEngine()
    }

    private fun registerSystemReceiver() {
        val filter = IntentFilter("com.renrilin.advantage.systemDataUpdate")
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
    }

    private fun unregisterSystemReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        } catch (i : IllegalArgumentException){
            AppUtils.logFatalErrorMessage(i)
        }
    }

    // centre the logo horizontally and fit it into the logo area below the top margin
    fun layoutLogo(drawable : Drawable?) {
        try {
            // Example on a 1920x1080 surface (topMargin 108, logoHeight 360, maxLogoWidth 1344)
            // with a 400x100 logo: ar = 4 and lw = 1440, which exceeds 1344, so lw becomes 1344
            // and lh becomes 336.
            val ar: Float =
                drawable!!.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()
            var lh = logoHeight
            var lw = Math.round(logoHeight.toFloat() * ar)
            if (lw > maxLogoWidth) {
                lw = maxLogoWidth
                lh = Math.round(maxLogoWidth / ar)
            }
            // Continuing the example gives left 288, top 120, bottom 456 and right 1632, so the
            // logo is centred in both directions inside the logo band.
            val left = (surfaceWidth - lw) / 2
            val top = topMargin + (logoHeight - lh) / 2
            val bottom = topMargin + (logoHeight + lh) / 2
            val right = (surfaceWidth + lw) / 2
            drawable.setBounds(left, top, right, bottom)
        } catch (e:NumberFormatException){
            AppUtils.logFatalErrorMessage(e, "setBounds exception")
        }
    }


    @Suppress("DEPRECATION")
    inner class LogoEngine : Engine() {

        /**
         * Flipped on every cycle and false at first, so the first animation runs alpha from 255 to
         * 0 and fades toward the dealer logo.
         */
        private var fadeIn = false
        private val handler = Handler()
        private val fadeAnimator = ValueAnimator()
        private var running = true
        /**
         * The default logo uses this value and the dealer logo uses 255 minus it, so the two
         * always sum to 255.
         */
        private var alpha = 255

        // Draw the background colour and then the logos
        private fun draw(canvas: Canvas) {
            try {
                // update the canvas
                canvas.drawColor(-0x161617)
                // draw the default logo
                defaultLogo?.let { l ->
                    l.alpha = alpha
                    l.draw(canvas)
                }
                // draw the dealer logo with the opposite alpha
                dealerLogo?.let { l ->
                    l.alpha = 255 - alpha
                    l.draw(canvas)
                }
            } catch (e: Exception) {
                AppUtils.logFatalErrorMessage(e, "draw(canvas) exception")
            }
        }

        // trigger a deferred drawing function that draws the bitmaps on the canvas
        private val drawRunnable = Runnable {
            try {
                // invalidate anything running
                fadeAnimator.cancel()
                // If we do not have a dealer logo draw the default logo and return.
                if (dealerLogo == null) {
                    // With no dealer logo, no fade runs and the default logo is drawn fully
                    // opaque.
                    alpha = 255
                    drawFrame()
                    return@Runnable
                }
                // fade the image in or out
                if (fadeIn) {
                    fadeAnimator.setIntValues(0, 255)

                } else {
                    fadeAnimator.setIntValues(255, 0)
                }
                // flip the value of fade
                fadeIn = !fadeIn
                // set up the animator
                fadeAnimator.duration = 600
                // Each cycle adds a listener, so clearing first keeps exactly one listener
                // redrawing per frame.
                fadeAnimator.removeAllUpdateListeners()
                fadeAnimator.addUpdateListener {
                    try {
                        // The value is an Int because the animator was set up with setIntValues.
                        alpha = it.animatedValue as Int
                        drawFrame()
                    }catch (e:Exception){
                        AppUtils.logFatalErrorMessage(e, "onAnimationUpdate exception")
                    }
                }
                fadeAnimator.start()
            } catch (e: Exception) {
                AppUtils.logFatalErrorMessage(e, "drawRunnable exception")
            }
        }

        private fun drawFrame() {
            try {
                val holder: SurfaceHolder = surfaceHolder
                var canvas: Canvas? = null
                try {
                    // lockCanvas can return null when the surface is not ready, so drawing and
                    // unlocking happen only for a locked canvas.
                    canvas = holder.lockCanvas()
                    if (canvas != null) {
                        // draw the new frame
                        draw(canvas)
                    }
                } finally {
                    if (canvas != null) holder.unlockCanvasAndPost(canvas)
                }
                // Reschedule the next redraw
                handler.removeCallbacks(drawRunnable)
                if (running) {
                    handler.postDelayed(drawRunnable, 4000)
                }
            } catch (e: Exception) {
                AppUtils.logFatalErrorMessage(e, "draw exception")
            }
        }

        private fun updateLayout() {
            // change to default logo if required
            defaultLogo ?: kotlin.run {
                // The default logo is loaded lazily. If loading fails it stays null, so the next
                // layout tries again and meanwhile only the background is drawn.
                defaultLogo = try {
                    ResourcesCompat.getDrawable(
                        this@DealerLogoWallpaperService.resources,
                        R.drawable.dealer_1234,
                        null
                    )
                } catch (e: Resources.NotFoundException) {
                    // unable to find dealer logo
                    AppUtils.logFatalErrorMessage(e, "failed to get dealer logo dealer_1234")
                    null
                }
            }

            // Portrait example at 1080x1920: topMargin 192, logoHeight 480, maxLogoWidth 972.
            topMargin = surfaceHeight / 10

            // Landscape
            when {
                (surfaceWidth > surfaceHeight) -> {
                    maxLogoWidth = surfaceWidth * 7 / 10
                    logoHeight = surfaceHeight / 3
                }
                else -> {
                    logoHeight = surfaceHeight / 4
                    maxLogoWidth = surfaceWidth * 9 / 10
                }
            }
            defaultLogo?.let { d -> layoutLogo(d) }
            // The dealer logo may still be null here until a broadcast supplies it.
            dealerLogo?.let { d -> layoutLogo(d) }
        }


        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            surfaceWidth = width
            surfaceHeight = height
            // The dimensions must be stored before updateLayout, because every bound is derived
            // from them.
            updateLayout()
            handler.post(drawRunnable)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            // Clearing running stops drawFrame from scheduling any further runs after the surface
            // is gone.
            running = false
            handler.removeCallbacks(drawRunnable)
            // Unregistering can follow an earlier unregister from onVisibilityChanged(false), and
            // the helper catches IllegalArgumentException.
            unregisterSystemReceiver()
        }


        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            // running mirrors visibility, so the 4 s redraw chain continues only while the
            // wallpaper is shown.
            running = visible
            if (visible) {
                handler.post(drawRunnable)
                registerSystemReceiver()
            } else {
                handler.removeCallbacks(drawRunnable)
                unregisterSystemReceiver()
            }
        }
    }




    private class SystemDataReceiver (serviceWallpaper :
                                      DealerLogoWallpaperService) :
        BroadcastReceiver() {
        /**
         * The weak reference keeps the receiver from holding the service alive, and onReceive
         * returns quietly once the service is collected.
         */
        private val serviceRef: WeakReference<DealerLogoWallpaperService> =
            WeakReference(serviceWallpaper)

        // resource id of the dealer logo for the dealer pin
        fun getDealerLogoId(context: Context, dealerPINString: String): Int {
            // For example, a PIN of 1234 looks up the drawable dealer_1234, and a missing PIN is
            // treated as an empty string by the caller.
            val value = "dealer_$dealerPINString"
            return context.resources.getIdentifier(value, "drawable", context.packageName)
        }


        override fun onReceive(context: Context, intent: Intent) {
            val service = serviceRef.get() ?: return
            // called when the system is updated with new system data
            val action = intent.action
            if (action != null) {
                if (action == "com.renrilin.advantage.systemDataUpdate") {
                    Timber.i("systemData changed - updating")
                    try {
                        // The read locks on the MasterStore class, the same monitor other code
                        // uses around MasterStore.
                        val logoPin = synchronized(MasterStore::class.java) {
                            MasterStore.getInstance().masterData.system.logoPIN ?: ""
                        }
                        val newId = getDealerLogoId(context, logoPin)
                        // change of logo id
                        when  {
                            ((service.dealerLogo == null) || (service.logoResId != newId)) -> {
                                service.logoResId = newId
                                if (newId == 0) {
                                    // no dealer logo
                                    service.dealerLogo = null
                                    Timber.i ("Changing builder logo to aa logo")
                                } else {
                                    // No redraw is requested here. The new logo appears at the
                                    // engine's next scheduled drawRunnable, laid out with the
                                    // current surface dimensions.
                                    service.dealerLogo = ResourcesCompat.getDrawable(
                                        service.resources, newId, null
                                    )
                                    Timber.i ("Changing builder logo to $logoPin")
                                    service.layoutLogo(service.dealerLogo)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // On any failure the dealer logo is cleared, so drawing falls back to the
                        // default logo alone.
                        service.dealerLogo = null
                        AppUtils.logFatalErrorMessage(e)
                    }
                }
            } else {
                Timber.i("Warning null intent.getAction")
            }
        }
    }
}
