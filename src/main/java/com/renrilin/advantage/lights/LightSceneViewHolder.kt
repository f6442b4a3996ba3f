/*
 * Drives one tile in a grid of light scenes. bind records which scene sits at an adapter position,
 * and register then subscribes to local "lightSceneUpdate" broadcasts and paints the tile from the
 * MasterStore, so bind has to run before register; unregister removes the subscription. Every read
 * of the scene store is made while holding a lock on the MasterStore class. All painting goes
 * through bindScene, which either shows the scene's name, active weekdays, start time, monitor
 * icon and favourite star, or turns the tile into an add-scene placeholder on tablets and hides it
 * on phones. Clicks reach the SceneListener by adapter position, and the receiver holds the holder
 * only weakly.
 */
package com.renrilin.advantage.lights

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.LightScene
import com.renrilin.advantage.data.Monitor
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import timber.log.Timber

/** View holder for a light scene tile **/
class LightSceneViewHolder(
    view: View,
    private val index: Int,
    private val activeDayColor: Int,
    private val inactiveDayColor: Int,
    private val sceneListener: SceneListener
) : LightViewHolder(view) {

    /**
     * Set by bind and by bindScene, and cleared when no scene is found. register, onClick and the
     * star logic all look the scene up through this id.
     */
    private var sceneId: String? = null
    /**
     * Set only in the tablet branch of showPlaceholder and cleared when a real scene is bound.
     * onClick uses it to send main-button clicks to the edit dialog instead of selectScene.
     */
    private var isAddPlaceholder = false // True when this tile is the add-a-scene placeholder
    // We hold the views of the scene tile in here
    private val rootLayout: LinearLayout = view as LinearLayout
    /**
     * Nullable because findViewById returns null when the inflated layout lacks this view, so
     * every use is guarded.
     */
    private val phoneSpacing: View? = view.findViewById(R.id.phone_dummy_spacing)
    /**
     * This padding and the start padding are INVISIBLE while the star is hidden, which keeps their
     * space, and GONE while the star is shown.
     */
    private val favouriteEndPadding: View = view.findViewById(R.id.favourite_dummy_padding_end)
    private val favouriteStartPadding: View = view.findViewById(R.id.favourite_dummy_padding_start)
    private val sceneImage: ImageView = view.findViewById(R.id.light_scene_image)
    private val sceneButton: Button = view.findViewById(R.id.light_scene_button)
    private val phoneSceneButton: Button = view.findViewById(R.id.light_scene_button_for_phone)
    private val fullSceneButton: Button = view.findViewById(R.id.full_light_scene_button)
    private val editPencil: ImageView = view.findViewById(R.id.image_pencil)
    private val editSceneButton: Button = view.findViewById(R.id.button_edit_scene)
    private val addSceneImage: ImageView = view.findViewById(R.id.my_eco_scene_image)
    private val monitorIcon: ImageView = view.findViewById(R.id.monitor_in_scene_image)
    private val daysLayout: LinearLayout = view.findViewById(R.id.daysAndTimeLayout)
    private val mondayText: TextView = view.findViewById(R.id.Monday)
    private val tuesdayText: TextView = view.findViewById(R.id.Tuesday)
    private val wednesdayText: TextView = view.findViewById(R.id.Wednesday)
    private val thursdayText: TextView = view.findViewById(R.id.Thursday)
    private val fridayText: TextView = view.findViewById(R.id.Friday)
    private val saturdayText: TextView = view.findViewById(R.id.Saturday)
    private val sundayText: TextView = view.findViewById(R.id.Sunday)
    private val startTimeText: TextView = view.findViewById(R.id.txtProgramTime)
    private val disabledText: TextView = view.findViewById(R.id.disableLayout)
    private val favouriteImage: ImageView = view.findViewById(R.id.favourite_image)

    // A receiver to handle "scene updated" broadcasts
    private val sceneReceiver: SceneUpdateReceiver = SceneUpdateReceiver(this)

    // Make all the actionable views clickable
    init {
        editPencil.visibility = View.GONE
        editSceneButton.visibility = View.GONE
        // The holder is its own click listener, and onClick tells the views apart by id.
        sceneButton.setOnClickListener(this)
        phoneSceneButton.setOnClickListener(this)
        fullSceneButton.setOnClickListener(this)
        editPencil.visibility = View.VISIBLE
        editSceneButton.visibility = View.VISIBLE
        editSceneButton.setOnClickListener(this)
        favouriteImage.setOnClickListener(this)
    }

    // Remember the id of the scene at this position
    override fun bind(position: Int) {
        // Only the id is recorded here; the views are painted in register(). If no scene exists at
        // the position, sceneId is cleared.
        synchronized(MasterStore::class.java) {

            // getSceneAtPosition can return null, for example for the slot past the last scene,
            // which later becomes the placeholder.
            val scene = MasterStore.getInstance().stores.lightScenes.getSceneAtPosition(position)

            if (scene != null) {
                sceneId = scene.id
            } else {
                sceneId = null
            }
        }
    }

    // Register the broadcast receiver and refresh the views
    fun register() {
        // Dropping any earlier registration first keeps this receiver registered at most once,
        // however often register is called.
        unregister()
        Timber.d("registerBroadcasts")
        val context = sceneImage.context
        if (context != null) {
            // This action must match the one SceneUpdateReceiver checks, or broadcasts reach the
            // receiver but are ignored.
            val intentFilter = IntentFilter("com.renrilin.advantage.lightSceneUpdate")
            LocalBroadcastManager.getInstance(context).registerReceiver(sceneReceiver, intentFilter)
        }
        synchronized(MasterStore::class.java) {
            // A null sceneId or an unknown id yields null here, and bindScene then shows the
            // placeholder. Passing no updated id forces a full repaint.
            val scene = MasterStore.getInstance().stores.lightScenes.getScene(sceneId)
            // Refresh the views from the stored scene
            bindScene(scene, null)
        }
    }

    // Unregister all the broadcast receivers
    fun unregister() {
        Timber.d("unregisterBroadcasts")
        val context = sceneImage.context
        // An IllegalArgumentException from the manager is logged rather than thrown, so register
        // can call this unconditionally.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(sceneReceiver)
        } catch (e: IllegalArgumentException) {
            AppUtils.logError(e)
        }
    }

    // Handle clicks on the scene, edit and favourite views
    override fun onClick(v: View) {
        Timber.d("onClick")

        // Decided inside the lock, then used by both the favourite branch and the final repaint.
        var missingScene: Boolean
        synchronized(MasterStore::class.java) {
            val scene = MasterStore.getInstance().stores.lightScenes.getScene(sceneId)

            missingScene = (scene == null)

            // Different actions depending on the ID of the clicked button
            when (v.id) {
                R.id.button_edit_scene -> {
                    Timber.d("edit scene button pressed")
                    //Bail on users with an expired activation
                    if (AirconFunctions.activationCodeStatus == Aircon.ActivationCodeStatus.expired) {
                        ActivityMain.getInstance()?.let {
                            AppUtils.dispatchActivityAction(it, "FragmentActivation", 0)
                        }
                        return
                    }
                    sceneListener.showEditDialog(adapterPosition)
                }

                // The tablet, phone and full-width buttons share one action.
                R.id.light_scene_button, R.id.light_scene_button_for_phone, R.id.full_light_scene_button -> {
                    Timber.d("light scene button pressed")
                    if (isAddPlaceholder) {
                        //Bail on users with an expired activation
                        if (AirconFunctions.activationCodeStatus == Aircon.ActivationCodeStatus.expired) {
                            ActivityMain.getInstance()?.let {
                                AppUtils.dispatchActivityAction(it, "FragmentActivation", 0)
                            }
                            return
                        }

                        // Listener failures are logged and swallowed only on this add-scene path.
                        // On the other paths they propagate.
                        try {
                            sceneListener.showEditDialog(adapterPosition)
                        } catch (e: Exception) {
                            AppUtils.logException(e)
                            Timber.d("onClick SceneListener.pleaseShowEditDialog(getAdapterPosition()): ${e.localizedMessage}")

                            e.printStackTrace()
                        }
                    } else {
                        sceneListener.selectScene(adapterPosition)
                    }
                }

                // Ignored when the scene is missing. addFavourite is called only when
                // toggleSceneFavourite returns false.
                R.id.favourite_image -> if (!missingScene) {
                    if (!SharedPreferencesStore.toggleSceneFavourite(v.context, sceneId!!)) {
                        sceneListener.addFavourite(adapterPosition)
                    }
                }
            }

            // Repaints after each click on an existing scene so the star reflects any toggle.
            // Passing the scene's own id satisfies bindScene's id check.
            if (!missingScene) {
                bindScene(scene, scene!!.id)
            }
        }
    }

    // Format hours and minutes as a time string (such as 04:49 PM)
    private fun formatTime(hrs: Int, mins: Int): String {
        // Only the hour and minute are changed, so the date part has no effect. For example,
        // formatTime(16, 49) gives 04:49 PM under the "hh:mm a" pattern, with the AM/PM marker
        // following the default locale.
        val c = Calendar.getInstance()
        val df = SimpleDateFormat("hh:mm a")
        c[Calendar.HOUR_OF_DAY] = hrs
        c[Calendar.MINUTE] = mins
        return df.format(c.time)
    }
    /**
     * With a null scene, shows the placeholder and clears the id. If updatedSceneId is null or
     * equals sceneId, the whole tile is repainted; with a different id, only the star section
     * below runs. The star section runs whenever sceneId is non-null afterwards.
     */
    private fun bindScene(scene: LightScene?, updatedSceneId: String?) {
        if (scene == null) {
            showPlaceholder()
            sceneId = null
        } else if (updatedSceneId == null || updatedSceneId == sceneId) {
            //No id passed in means we have a new scene provided
            //Otherwise the updated id passed in has to match our id.
            Timber.d("Updating scene ${scene.id}")
            this.sceneImage.setImageDrawable(null)
            this.sceneButton.text = scene.name
            this.phoneSceneButton.text = scene.name
            this.sceneId = scene.id
            // Clearing the flag makes the main buttons select the scene again. The root is made
            // visible because the phone placeholder hides it.
            isAddPlaceholder = false
            rootLayout.visibility = View.VISIBLE
            editPencil.visibility = View.VISIBLE
            editSceneButton.visibility = View.VISIBLE

            // Bit map of days of week (0 => Sunday, 1 => Monday, 2 => Tuesday, ...)
            val daysMap: Int? = scene.activeDays
            // Example: a daysMap of 62 (2+4+8+16+32) colours Monday to Friday as active and
            // Saturday and Sunday as inactive. When it is null, every day keeps its previous
            // colour.
            if (daysMap != null) {
                if (daysMap and 2 == 2) {
                    mondayText.setTextColor(activeDayColor)
                } else {
                    mondayText.setTextColor(inactiveDayColor)
                }
                if (daysMap and 4 == 4) {
                    tuesdayText.setTextColor(activeDayColor)
                } else {
                    tuesdayText.setTextColor(inactiveDayColor)
                }
                if (daysMap and 8 == 8) {
                    wednesdayText.setTextColor(activeDayColor)
                } else {
                    wednesdayText.setTextColor(inactiveDayColor)
                }
                if (daysMap and 16 == 16) {
                    thursdayText.setTextColor(activeDayColor)
                } else {
                    thursdayText.setTextColor(inactiveDayColor)
                }
                if (daysMap and 32 == 32) {
                    fridayText.setTextColor(activeDayColor)
                } else {
                    fridayText.setTextColor(inactiveDayColor)
                }
                if (daysMap and 64 == 64) {
                    saturdayText.setTextColor(activeDayColor)
                } else {
                    saturdayText.setTextColor(inactiveDayColor)
                }
                if (daysMap and 1 == 1) {
                    sundayText.setTextColor(activeDayColor)
                } else {
                    sundayText.setTextColor(inactiveDayColor)
                }
            }

            // Show the days and time only when the layout allows it and the scene's timer is enabled
            if (appSettings.isTablet() || appSettings.canShowDaysAndTime()) {
                // A null timer flag counts as disabled. INVISIBLE keeps the row's space, while
                // layouts that can't show days remove it with GONE.
                val timerEnabled: Boolean? = scene.timerEnabled
                if (timerEnabled != null) {
                    if (timerEnabled) {
                        daysLayout.visibility = View.VISIBLE
                    } else {
                        daysLayout.visibility = View.INVISIBLE
                    }
                } else {
                    daysLayout.visibility = View.INVISIBLE
                }
            } else {
                daysLayout.visibility = View.GONE
            }
            // On phones the spacing is shown for real scenes; the phone placeholder hides it
            // again.
            if (!appSettings.isTablet()) {
                if (phoneSpacing != null) {
                    phoneSpacing!!.visibility = View.VISIBLE
                }
            }
            val startTime: Int? = scene.startTime
            // The value is split as minutes: 1009 gives 16 hours and 49 minutes, shown as 04:49
            // PM. When it is null, the previous text stays.
            if (startTime != null) {
                startTimeText.text = formatTime(startTime / 60, startTime % 60)
            }
            val monitors: HashMap<String, Monitor>? = scene.monitors
            // The monitor icon appears only for a non-empty map; a null or empty map hides it but
            // keeps its space.
            if (monitors != null) {
                if (monitors.isNotEmpty()) {
                    monitorIcon.visibility = View.VISIBLE
                } else {
                    monitorIcon.visibility = View.INVISIBLE
                }
            } else {
                monitorIcon.visibility = View.INVISIBLE
            }
        }

        // After the placeholder path sceneId is null, so the star is left as the placeholder set
        // it.
        if (sceneId != null) {
            var haveAFavourite: Boolean
            synchronized(MasterStore::class.java) {
                val g = MasterStore.getInstance()
                // The stars are drawn if either the things tab or the lights tab flag is true.
                haveAFavourite = g.masterData.system.drawThingsTab!! || g.masterData.system.drawLightsTab!!
            }
            if (!haveAFavourite) {
                // Neither the things tab nor the lights tab is drawn, so hide the stars.
                favouriteImage.visibility = View.GONE
                favouriteStartPadding.visibility = View.INVISIBLE
                favouriteEndPadding.visibility = View.INVISIBLE
            } else {
                favouriteImage.visibility = View.VISIBLE
                favouriteStartPadding.visibility = View.GONE
                favouriteEndPadding.visibility = View.GONE
                // Show an empty star if not a favourite scene or a full star if it is
                if (SharedPreferencesStore.isSceneFavourite(favouriteImage.context, sceneId!!)) {
                    Timber.d("star on for id $sceneId")
                    favouriteImage.setImageResource(R.drawable.light_star_full)
                } else {
                    Timber.d("star off for id $sceneId")
                    favouriteImage.setImageResource(R.drawable.light_star_empty)
                }
            }
        }

    }
    // Set the view to look like a plus item for adding scenes,
    // or hide the tile completely when that is not available
    private fun showPlaceholder() {
        val context = sceneImage.context

        // On tablets the empty tile becomes an add button. On phones it is made invisible, which
        // keeps its space in the grid.
        if (appSettings.isTablet()) {
            // Show the plus sign as a clickable image to add a scene
            addSceneImage.setImageResource(R.drawable.plus)
            sceneButton.text = ""
            sceneButton.background = null
            phoneSceneButton.text = ""
            editPencil.visibility = View.GONE
            editSceneButton.visibility = View.GONE
            monitorIcon.visibility = View.GONE
            // Makes the main buttons open the edit dialog for a new scene instead of selecting
            // one.
            isAddPlaceholder = true
            disabledText.visibility = View.GONE
            daysLayout.visibility = View.INVISIBLE
            favouriteImage.visibility = View.INVISIBLE
            fullSceneButton.visibility = View.VISIBLE
        } else {
            rootLayout.visibility = View.INVISIBLE
            daysLayout.visibility = View.GONE
            if (phoneSpacing != null) {
                phoneSpacing!!.visibility = View.GONE
            }
        }
    }

    // Refreshes the view holder when an update broadcast for its scene arrives
    private class SceneUpdateReceiver(viewHolderScene: LightSceneViewHolder) : BroadcastReceiver() {

        /**
         * Held weakly, so the registered receiver does not keep the holder reachable.
         */
        private val sceneRef  = WeakReference(viewHolderScene)

        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts arriving after the holder has been collected are dropped.
            val viewHolderScene = sceneRef.get() ?: return

            val action = intent.action
            if (action != null) {
               if (action == "com.renrilin.advantage.lightSceneUpdate") {
                    val sceneID: String? = intent.getStringExtra("sceneID")
                    // A missing or empty id, or an id no longer in the store, leaves the tile
                    // unchanged. Otherwise bindScene repaints only if the id matches this holder's
                    // scene.
                    if (sceneID != null && sceneID.isNotEmpty()) {
                        synchronized (MasterStore::class.java) {
                            val light = MasterStore.getInstance().stores.lightScenes.getScene(sceneID)
                            if (light != null) {
                                viewHolderScene.bindScene(light, sceneID)
                            }
                        }
                    }
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }
    }
    /** Call back from the view holder **/
    interface SceneListener {
        /**
         * Each callback receives the adapter position, not the scene id.
         */
        fun addFavourite(index: Int)
        fun selectScene(index: Int)
        fun showEditDialog(index: Int)
    }

    companion object {

        private val TAG = LightSceneViewHolder::class.java.simpleName
    }
}
