/*
 * Runs a launcher drawer: a row of header toggle buttons sits above a non-swipeable pager of 15
 * pages, and each toggle or sub-page button selects one pager position. Taps and page changes both
 * end in onClick. It unchecks every toggle, hides help, checks the section's header toggle and
 * moves the pager. Each time the fragment resumes, it combines doorbell, lock, Sonos and
 * membership streams into a map of flags, and updateToggleLayout uses that map to show, shape and
 * weight the header buttons. onPause moves the pager back to a top-level page, saves the index for
 * onCreateView to restore, hides help and drops the subscription.
 */
package com.renrilin.advantage.launcher.fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ToggleButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.launcher.adapter.LauncherPagerAdapter
import com.renrilin.advantage.launcher.tools.Utility
import com.renrilin.advantage.launcher.views.LockableViewPager
import com.renrilin.advantage.locks.LocksRepository
import com.renrilin.advantage.membership.MembershipRepository
import com.renrilin.advantage.membership.model.MembershipStatus
import com.renrilin.advantage.sonos.Sonos
import com.renrilin.advantage.sonos.SonosRepository
import doorbell.DoorbellRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * The fragment is the click listener for every toggle and the pager's page-change listener, so
 * both kinds of navigation go through onClick.
 */
class AppDrawerPagerFragment : Fragment(), View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Assigned in onCreateView; the adapter getter, onPause and showHelp all need it to be set
     * first.
     */
    lateinit var pager: LockableViewPager
    private lateinit var toggleDoorbellsDrawer: ToggleButton
    private lateinit var toggleDoorbellsDrawerSettings: ToggleButton
    private lateinit var toggleDoorbellsLiveview: ToggleButton
    private lateinit var toggleDoorbellsDeviceSettings: ToggleButton
    private lateinit var toggleLocksDrawer: ToggleButton
    private lateinit var toggleAppDrawer: ToggleButton
    private lateinit var toggleAppDrawerSettings: ToggleButton
    private lateinit var toggleAppDrawerSonos: ToggleButton
    private lateinit var toggleMyViewSettings: ToggleButton
    private lateinit var toggleMyViewMembership: ToggleButton
    private lateinit var toggleMyViewHueSettings: ToggleButton
    private lateinit var toggleMyViewRemoteAccess: ToggleButton
    private lateinit var toggleMyViewAdvanceInfo: ToggleButton
    private lateinit var toggleMyViewRenameSystem: ToggleButton
    private lateinit var buttonAppDrawerHelp: ToggleButton
    private lateinit var toggleDoorbellsEventsList: ToggleButton
    private var helpWebView: WebView? = null
    private var headerLayout: ConstraintLayout? = null
    /**
     * The order in this list is the contract: the toggle at index i opens pager position i, and
     * onPageSelected and the saved page index depend on that.
     */
    private val toggleButtons: MutableList<ToggleButton> = ArrayList()
    /**
     * Holds the onResume subscription; onPause clears it so that each resume adds exactly one live
     * subscription.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * These flags are nullable because they are read from the map built by EnabledFlagsMapper;
     * that mapper always fills every key, which the later `!!` reads rely on.
     */
    private var hasLock: Boolean? = false
    /**
     * Unlike the other flags, this one is derived: the map's bell flag, or an active membership
     * while the AA service is found.
     */
    private var hasBell = false
    private var hasSonos: Boolean? = false
    private var hasMembership: Boolean? = false
    private var hasAppsButtons: Boolean? = false

    /**
     * Gives the visible header buttons a segmented look (round, left, middle or right drawable)
     * and hides absent ones. It counts the visible buttons and then sets their horizontal weights.
     * Nothing here changes the app drawer button's background.
     */
    private fun updateToggleLayout(hasBell: Boolean, hasLock: Boolean?, hasSonos: Boolean?, hasApplications: Boolean?) {
        // Without Sonos or apps, at most the bell and lock buttons can show. If neither is
        // present, no background is changed, but the visibility code below still hides them.
        if (!hasSonos!! && !hasApplications!!) {
            if (hasBell && !hasLock!!) {
                // Case 1: only doorbell - set it to be just a single button
                toggleDoorbellsDrawer.setBackgroundResource(R.drawable.round_button)
                toggleDoorbellsDrawer.setPadding(0, 0, 0, 0)
            } else if (!hasBell && hasLock!!) {
                // Case 2: only lock - set it to be just a single button
                toggleLocksDrawer.setBackgroundResource(R.drawable.round_button)
                toggleLocksDrawer.setPadding(0, 0, 0, 0)
            } else if (hasBell && hasLock!!) {
                // Case 3: both doorbell and Lock - set both buttons to be left button and right button
                toggleDoorbellsDrawer.setBackgroundResource(R.drawable.left_button)
                // The doubled shadow padding goes only on a group's outer edge: left of the left
                // button and right of the right button.
                val padding = resources.getDimensionPixelOffset(R.dimen.button_shadow_padding_double)
                toggleDoorbellsDrawer.setPadding(padding, 0, 0, 0)
                toggleLocksDrawer.setBackgroundResource(R.drawable.right_button)
                toggleLocksDrawer.setPadding(0, 0, padding, 0)
            }
        } else {
            // Case 4: sonos and/or apps present - arrange the locks and sonos buttons before them
            if (hasBell) {
                // The bell button is leftmost when present, so lock and Sonos become middle
                // segments; the app drawer button to their right is never restyled here.
                toggleDoorbellsDrawer.setBackgroundResource(R.drawable.left_button)
                toggleDoorbellsDrawer.setPadding(resources.getDimensionPixelOffset(R.dimen.button_shadow_padding_double), 0, 0, 0)
                toggleLocksDrawer.setBackgroundResource(R.drawable.middle_button)
                toggleLocksDrawer.setPadding(0, 0, 0, 0)
                toggleAppDrawerSonos.setBackgroundResource(R.drawable.middle_button)
                toggleAppDrawerSonos.setPadding(0, 0, 0, 0)
            } else {

                // Without a bell, the leftmost segment is the lock, or else Sonos. Whichever is
                // first gets the outer-edge padding.
                if (hasLock!!) {

                    toggleLocksDrawer.setBackgroundResource(R.drawable.left_button)
                    val padding = resources.getDimensionPixelOffset(R.dimen.button_shadow_padding_double)
                    toggleLocksDrawer.setPadding(padding, 0, 0, 0)
                    toggleAppDrawerSonos.setBackgroundResource(R.drawable.middle_button)
                    toggleAppDrawerSonos.setPadding(0, 0, 0, 0)
                } else {
                    toggleAppDrawerSonos.setBackgroundResource(R.drawable.left_button)
                    val padding = resources.getDimensionPixelOffset(R.dimen.button_shadow_padding_double)
                    toggleAppDrawerSonos.setPadding(padding, 0, 0, 0)
                }

            }
        }

        // Counts visible header buttons for the weight choice below. For example, bell and lock
        // with no Sonos or apps gives 2.
        var buttonCount = 0
        if (hasBell) {
            toggleDoorbellsDrawer.visibility = View.VISIBLE
            buttonCount ++
        }
        else {
            toggleDoorbellsDrawer.visibility = View.GONE
        }

        if (hasLock!!) {
            toggleLocksDrawer.visibility = View.VISIBLE
            buttonCount ++
        }
        else {
            toggleLocksDrawer.visibility = View.GONE
        }
        if (hasSonos) {
            toggleAppDrawerSonos.visibility = View.VISIBLE
            buttonCount ++
        }
        else {
            toggleAppDrawerSonos.visibility = View.GONE
        }

        // The app drawer button never shows alone. With apps enabled but no bell, lock or Sonos it
        // stays GONE and is not counted.
        if(hasApplications!!) {
            if(!hasBell && !hasLock && !hasSonos) {
                toggleAppDrawer.visibility = View.GONE
            }
            else {
                toggleAppDrawer.visibility = View.VISIBLE
                buttonCount ++
            }
        } else {
            toggleAppDrawer.visibility =View.GONE
        }

        // scale buttons if at most 2 buttons are visible
        if(!KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isAaServiceFound && !KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isAaConfigFound && (buttonCount <= 2)) {
            val topViewOfConstraintSet = ConstraintSet()
            topViewOfConstraintSet.clone(headerLayout)
            topViewOfConstraintSet.setHorizontalWeight(toggleDoorbellsDrawer.id, 0.4f)
            topViewOfConstraintSet.setHorizontalWeight(toggleLocksDrawer.id, 0.4f)
            topViewOfConstraintSet.setHorizontalWeight(toggleAppDrawerSonos.id, 0.4f)
            topViewOfConstraintSet.setHorizontalWeight(toggleAppDrawer.id, 0.4f)
            topViewOfConstraintSet.applyTo(headerLayout)
        }
        else {
            val topViewOfConstraintSet = ConstraintSet()
            topViewOfConstraintSet.clone(headerLayout)
            val myViewWeight = TypedValue()
            // Reads the dimen resource as a raw float through TypedValue, because a horizontal
            // weight is unitless rather than pixels.
            resources.getValue(R.dimen.myView_button_weight, myViewWeight, true)
            topViewOfConstraintSet.setHorizontalWeight(toggleDoorbellsDrawer.id, myViewWeight.float)
            topViewOfConstraintSet.setHorizontalWeight(toggleLocksDrawer.id, myViewWeight.float)
            topViewOfConstraintSet.setHorizontalWeight(toggleAppDrawerSonos.id, myViewWeight.float)
            topViewOfConstraintSet.setHorizontalWeight(toggleAppDrawer.id, myViewWeight.float)
            topViewOfConstraintSet.applyTo(headerLayout)
        }
    }

    private var pagerAdapter: LauncherPagerAdapter? = null

    /**
     * Builds the adapter lazily, once, from the child fragment manager and the pager, so pager
     * must already be assigned when this is first read.
     */
    private val pagerAdapterForFragment: LauncherPagerAdapter
        get() {
            if (pagerAdapter == null) pagerAdapter =
                LauncherPagerAdapter(childFragmentManager, pager)
            return pagerAdapter!!
        }

    /**
     * Reverses showHelp: the pager returns and the help toggle is unchecked. helpWebView must
     * already be set by onCreateView.
     */
    private fun hideHelp() {
        helpWebView!!.visibility = View.GONE
        pager.visibility = View.VISIBLE
        buttonAppDrawerHelp.isChecked = false
    }

    private fun uncheckToggles(toggles: List<ToggleButton>) {
        for (toggle in toggles) {
            toggle.isChecked = false
        }
    }

    /**
     * Loads a local asset page chosen by the current pager position. Positions 1, 10, 11, 13 and
     * 14 have no entry here, and onClick hides the help button on exactly those pages.
     */
    private fun showHelp() {
        Timber.d("Pager current item:" + pager.currentItem)
        when (pager.currentItem) {
            2 -> {
                helpWebView!!.webViewClient = WebViewClient()
                helpWebView!!.loadUrl(CAMERA_LIVEVIEW_HELP_URL)
            }
            3 -> {
                helpWebView!!.webViewClient = WebViewClient()
                helpWebView!!.loadUrl(CAMERA_SETTING_HELP_URL)
            }
            0 -> {
                helpWebView!!.webViewClient = WebViewClient()
                helpWebView!!.loadUrl(CAMERA_LISTVIEW_HELP_URL)
            }
            4 -> {
                helpWebView!!.webViewClient = WebViewClient()
                helpWebView!!.loadUrl(CAMERA_ACTIVITY_LIST_URL)
            }
            5 -> {
                helpWebView!!.webViewClient = WebViewClient()
                helpWebView!!.loadUrl(LOCKS_HELP_URL)
            }
            6 -> {
                helpWebView!!.webViewClient = WebViewClient()
                helpWebView!!.loadUrl(SONOS_HELP_URL)
            }
            7 -> {
                helpWebView!!.webViewClient = WebViewClient()
                helpWebView!!.loadUrl(APPS_HELP_URL)
            }
            8 -> {
                helpWebView!!.webViewClient = WebViewClient()
                helpWebView!!.loadUrl(APPS_SELECT_HELP_URL)
            }
            9 -> {
                helpWebView!!.webViewClient = WebViewClient()
                helpWebView!!.loadUrl(OPTIONS_HELP_URL)
            }
            12 -> {
                helpWebView!!.webViewClient = WebViewClient()
                helpWebView!!.loadUrl("file:///android_asset/remote_access_help.html")
            }
        }
        // INVISIBLE keeps the pager's space in the layout while the web view covers it.
        helpWebView!!.visibility = View.VISIBLE
        pager.visibility = View.INVISIBLE
    }

    /**
     * Moves detail pages back to their section's top page before saving. Positions 2–4 return to
     * 0, 8 returns to 7, and 9–14 return to the pager's previousItem. Positions 0, 1, 5, 6 and 7
     * are saved as they are.
     */
    override fun onPause() {
        when(pager.currentItem){
            2, 3, 4 ->
                pager.setCurrentItem(0,false)
            8 ->
                pager.setCurrentItem(7,false)
            // Unlike the cases above, this call uses the one-argument setCurrentItem, without
            // passing false.
            9, 10,11,12,13,14, -> {
                pager.setCurrentItem(pager.previousItem)
            }
        }
        // The saved index is read back in onCreateView as a toggleButtons index.
        Utility.savePageIndex(context, Utility.PAGE_KEY, pager.currentItem)
        hideHelp()
        super.onPause()
        // Clearing disposes the combined subscription without ending the container, so onResume
        // can add a new one.
        compositeDisposable.clear()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    /**
     * Maps a page position back to its toggle through the shared ordering and reuses onClick, so
     * header state matches the page shown.
     */
    override fun onPageSelected(position: Int) {
        val toggle = toggleButtons[position]
        onClick(toggle)
    }

    override fun onPageScrollStateChanged(state: Int) {}
    override fun onResume() {
        super.onResume()
        Timber.d("onResume")

        // The four streams come from Koin-provided repositories. combineLatest waits until each
        // has emitted once, then emits on every later change.
        val bellFlowable = KoinJavaComponent.get<DoorbellRepository>(DoorbellRepository::class.java).getEnabledSubject()
        val lockFlowable = KoinJavaComponent.get<LocksRepository>(LocksRepository::class.java).enabledSubject
        val sonosItems = KoinJavaComponent.get<SonosRepository>(SonosRepository::class.java).devicesSubject
        val membershipStatus =
            KoinJavaComponent.get<MembershipRepository>(MembershipRepository::class.java).getStatusSubject()

        // EnabledFlagsMapper turns each combination into a flag map. The 10 ms debounce merges
        // bursts of near-simultaneous changes, and distinctUntilChanged drops maps equal by
        // content to the last one. Results are observed on the main thread because they touch
        // views.
        compositeDisposable.add(
            Observable.combineLatest(
                bellFlowable,
                lockFlowable,
                sonosItems,
                membershipStatus,
                EnabledFlagsMapper::invoke
            ).debounce(10, TimeUnit.MILLISECONDS).distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { enabled: Map<String, Boolean> ->
                    Timber.d("enabled - %s", enabled.toString())
                    // Store keys from the map inside variables
                    hasMembership = enabled["hasMembership"]
                    hasLock = enabled["hasLock"]
                    // An active member counts as having a bell when the AA service is found, even
                    // if the doorbell repository reports none.
                    hasBell =
                        enabled["hasBell"]!! || (hasMembership!! && KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isAaServiceFound)
                    hasSonos = enabled["hasSonos"]
                    hasAppsButtons = enabled["hasAppsButtons"]
                    updateToggleLayout(
                        hasBell = hasBell,
                        hasLock = hasLock,
                        hasSonos = hasSonos,
                        hasAppsButtons
                    )
                    // A non-member with app buttons enabled is sent to the app drawer page (toggle
                    // 7) on every emission that reaches this point.
                    if (!hasMembership!! && hasAppsButtons!!) {
                        val toggle = toggleButtons[7]
                        onClick(toggle)
                    }
                }
        )
    }

    /**
     * For any button other than help, the method first clears all toggles and closes help, then
     * checks the section's header toggle and jumps the pager without animation. A ToggleButton
     * flips its own checked state before this listener runs, so the clear step is what leaves only
     * one toggle checked.
     */
    override fun onClick(view: View) {
        if (view.id != R.id.app_drawer_help) {
            uncheckToggles(toggleButtons)
            hideHelp()
        }
        // The help button shows by default; branches for pages without a help asset hide it again.
        buttonAppDrawerHelp.visibility = View.VISIBLE
        when (view.id) {
            R.id.doorbells_drawer -> {
                toggleDoorbellsDrawer.isChecked = true
                pager.setCurrentItem(0, false)
            }
            R.id.doorbells_drawer_settings -> {
                toggleDoorbellsDrawer.isChecked = true
                pager.setCurrentItem(1, false)
                buttonAppDrawerHelp.visibility = View.INVISIBLE
            }
            R.id.doorbells_drawer_liveview -> {
                toggleDoorbellsDrawer.isChecked = true
                pager.setCurrentItem(2, false)
            }
            R.id.doorbells_drawer_device_settings -> {
                toggleDoorbellsDrawer.isChecked = true
                pager.setCurrentItem(3, false)
            }
            R.id.doorbells_drawer_events_list -> {
                toggleDoorbellsDrawer.isChecked = true
                pager.setCurrentItem(4, false)
            }
            R.id.locks_drawer -> {
                toggleLocksDrawer.isChecked = true
                pager.setCurrentItem(5, false)
            }
            R.id.app_drawer_sonos -> {
                toggleAppDrawerSonos.isChecked = true
                pager.setCurrentItem(6, false)
            }
            R.id.app_drawer -> {
                toggleAppDrawer.isChecked = true
                pager.setCurrentItem(7, false)

            }
            R.id.app_drawer_settings -> {
                toggleAppDrawer.isChecked = true
                pager.setCurrentItem(8, false)
            }
            // For the myview pages no header toggle is re-checked, so after the clear step the
            // header shows nothing selected.
            R.id.myview_settings -> {
                pager.setCurrentItem(9, false)
            }
            R.id.myview_membership -> {
                pager.setCurrentItem(10, false)
                buttonAppDrawerHelp.visibility = View.INVISIBLE
            }
            R.id.myview_hue_settings -> {
                pager.setCurrentItem(11, false)
                buttonAppDrawerHelp.visibility = View.INVISIBLE
            }
            R.id.myview_remote_access -> {
                pager.setCurrentItem(12, false)
            }
            R.id.myview_advance_info -> {
                pager.setCurrentItem(13, false)
                buttonAppDrawerHelp.visibility = View.INVISIBLE
            }
            R.id.myview_rename_system -> {
                pager.setCurrentItem(14, false)
                buttonAppDrawerHelp.visibility = View.INVISIBLE
            }
            // Help never clears the toggles, and its checked state has already flipped by the time
            // this branch reads it, so the branch opens or closes the overlay to match.
            R.id.app_drawer_help -> {
                if (buttonAppDrawerHelp.isChecked) {
                    showHelp()
                } else {
                    hideHelp()
                }
            }
        }
    }

    /**
     * Needs onCreateView to have run, since headerLayout is only set there.
     */
    fun hideHeaderLayout() {
        headerLayout!!.visibility = View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.app_drawer_pager, container, false)
        toggleDoorbellsDrawer = view.findViewById(R.id.doorbells_drawer)
        toggleDoorbellsDrawerSettings = view.findViewById(R.id.doorbells_drawer_settings)
        toggleDoorbellsLiveview = view.findViewById(R.id.doorbells_drawer_liveview)
        toggleDoorbellsDeviceSettings = view.findViewById(R.id.doorbells_drawer_device_settings)
        toggleLocksDrawer = view.findViewById(R.id.locks_drawer)
        toggleAppDrawer = view.findViewById(R.id.app_drawer)
        toggleAppDrawerSettings = view.findViewById(R.id.app_drawer_settings)
        toggleAppDrawerSonos = view.findViewById(R.id.app_drawer_sonos)

        toggleMyViewSettings = view.findViewById(R.id.myview_settings)
        toggleMyViewMembership = view.findViewById(R.id.myview_membership)
        toggleMyViewHueSettings = view.findViewById(R.id.myview_hue_settings)
        toggleMyViewRemoteAccess = view.findViewById(R.id.myview_remote_access)
        toggleMyViewAdvanceInfo = view.findViewById(R.id.myview_advance_info)
        toggleMyViewRenameSystem = view.findViewById(R.id.myview_rename_system)

        buttonAppDrawerHelp = view.findViewById(R.id.app_drawer_help)
        toggleDoorbellsEventsList = view.findViewById(R.id.doorbells_drawer_events_list)
        headerLayout = view.findViewById(R.id.header_launcher)
        helpWebView = view.findViewById(R.id.help_webview)
        // Starts with bell, lock and Sonos false, so every header button ends up GONE whatever the
        // AA service flag is. The buttons appear once the onResume stream delivers real flags.
        updateToggleLayout(false, false, false, KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isAaServiceFound)
        toggleDoorbellsDrawer.setOnClickListener(this)
        toggleDoorbellsDrawerSettings.setOnClickListener(this)
        toggleDoorbellsLiveview.setOnClickListener(this)
        toggleDoorbellsDeviceSettings.setOnClickListener(this)
        toggleLocksDrawer.setOnClickListener(this)
        toggleAppDrawer.setOnClickListener(this)
        toggleAppDrawerSettings.setOnClickListener(this)
        toggleAppDrawerSonos.setOnClickListener(this)
        toggleMyViewSettings.setOnClickListener(this)
        toggleMyViewMembership.setOnClickListener(this)
        toggleMyViewHueSettings.setOnClickListener(this)
        toggleMyViewAdvanceInfo.setOnClickListener(this)
        toggleMyViewRemoteAccess.setOnClickListener(this)
        toggleMyViewRenameSystem.setOnClickListener(this)
        buttonAppDrawerHelp.setOnClickListener(this)
        toggleDoorbellsEventsList.setOnClickListener(this)

        // store our toggle buttons so we can handle the paging events (this view's only)
        toggleButtons.clear()
        // The list is cleared above because onCreateView can run again on the same fragment
        // instance. Entries are added in pager-position order 0 to 14, matching the setCurrentItem
        // numbers in onClick.
        toggleButtons.add(toggleDoorbellsDrawer)
        toggleButtons.add(toggleDoorbellsDrawerSettings)
        toggleButtons.add(toggleDoorbellsLiveview)
        toggleButtons.add(toggleDoorbellsDeviceSettings)
        toggleButtons.add(toggleDoorbellsEventsList)
        toggleButtons.add(toggleLocksDrawer)

        toggleButtons.add(toggleAppDrawerSonos)
        toggleButtons.add(toggleAppDrawer)
        toggleButtons.add(toggleAppDrawerSettings)

        toggleButtons.add(toggleMyViewSettings)
        toggleButtons.add(toggleMyViewMembership)
        toggleButtons.add(toggleMyViewHueSettings)
        toggleButtons.add(toggleMyViewRemoteAccess)
        toggleButtons.add(toggleMyViewAdvanceInfo)
        toggleButtons.add(toggleMyViewRenameSystem)
        // The pager is assigned here, before pagerAdapterForFragment is first read on the line
        // after next.
        pager = view.findViewById(R.id.pager)
        pager.addOnPageChangeListener(this)
        pager.setAdapter(pagerAdapterForFragment)
        pager.setSwipeable(false)//to disbale/enable swipe left/right
        // With 15 pages the farthest distance between positions is 14, so a limit of 15 keeps
        // every page's fragment alive.
        pager.setOffscreenPageLimit(15)
        // set start toggle
        val toggle =
            toggleButtons[Utility.getPageIndex(requireContext(), Utility.PAGE_KEY)]
        // Restores the page saved by onPause through onClick; the saved index must fall within
        // 0–14 to index toggleButtons.
        onClick(toggle)
        return view
    }

    companion object {
        private const val OPTIONS_HELP_URL = "file:///android_asset/myview_options_help.html"
        private const val CAMERA_LISTVIEW_HELP_URL =
            "file:///android_asset/myview_camera_listview_help.html"
        private const val CAMERA_LIVEVIEW_HELP_URL =
            "file:///android_asset/myview_camera_liveview_help.html"
        private const val CAMERA_SETTING_HELP_URL =
            "file:///android_asset/myview_camera_setting_help.html"
        private const val CAMERA_ACTIVITY_LIST_URL =
            "file:///android_asset/myview_camera_activity_list.html"
        private const val LOCKS_HELP_URL = "file:///android_asset/myview_locks_help.html"
        private const val SONOS_HELP_URL = "file:///android_asset/myview_sonos_help.html"
        private const val APPS_HELP_URL = "file:///android_asset/myview_apps_help.html"
        private const val APPS_SELECT_HELP_URL = "file:///android_asset/myview_apps_select_help.html"

        /**
         * Acts as a four-argument function, so its invoke can be passed straight to combineLatest
         * as the combiner. It always returns a map with the same five keys.
         */
        object EnabledFlagsMapper :
            (Boolean, Boolean, List<Sonos>, MembershipStatus) -> Map<String, Boolean> {

            override fun invoke(
                hasBell: Boolean,
                hasLock: Boolean,
                sonosData: List<Sonos>,
                membershipStatus: MembershipStatus,
            ): Map<String, Boolean> {
                val enabledMap = HashMap<String, Boolean>()
                enabledMap["hasBell"] = hasBell
                enabledMap["hasLock"] = hasLock
                // Sonos counts as present only when the device list has at least one entry; an
                // empty list gives false.
                enabledMap["hasSonos"] = sonosData.isNotEmpty()
                enabledMap["hasMembership"] = membershipStatus == MembershipStatus.ActiveMember
                // Unlike the other flags, this is not taken from any of the streams; it is read
                // from HardwareDetector's AA service flag each time the combiner runs.
                enabledMap["hasAppsButtons"] =
                    KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isAaServiceFound
                return enabledMap
            }
        }
    }
}
