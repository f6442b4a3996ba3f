package com.renrilin.advantage.things

import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.HelpWebFragment
import com.renrilin.advantage.SharedPreferencesStore
import timber.log.Timber

class ThingsHelpFragment : HelpWebFragment() {
    /**
     * The help page is chosen from the last things screen viewed. For the setup screen, the setup
     * screen opened from it (advanced setup, remote access, the groups screen) narrows the choice
     * further.
     */
    override fun getUrl(): String {
        val prevPage: String? = SharedPreferencesStore.getLastThingsFragment()
        // The URL stays empty when prevPage is null or matches none of the five tags below.
        var url: String = ""
        if (prevPage != null) {
            when (prevPage) {
                "FragmentThings" -> {
                    url = "file:///android_asset/myplace_help_groups.html"
                }
                "FragmentThingsSetup" -> {
                    // The last setup member screen is read again for each comparison, and any
                    // other value, including null, falls through to the setup buttons page.
                    url = if (SharedPreferencesStore.getLastSetupMemberFragment() == "FragmentAdvancedSetup") {
                        "file:///android_asset/myplace_mylights_advance_setup_help.html"
                    } else if (SharedPreferencesStore.getLastSetupMemberFragment() == "FragmentRemoteAccess") {
                        if (AppUtils.isAnywair) {
                            "file:///android_asset/remote_access_help_fujitsu.html"
                        } else {
                            "file:///android_asset/remote_access_help.html"
                        }
                    } else if (SharedPreferencesStore.getLastSetupMemberFragment() == "FragmentThingsGroupsRename") {
                        "file:///android_asset/myplace_manage_group_help.html"
                    } else {
                        "file:///android_asset/myplace_help_setup_buttons.html"
                    }
                }
                "FragmentThingsMonitors" -> {
                    // Monitors have four possible pages, chosen first by tablet versus phone and
                    // then by isAnywair; for example, a phone with isAnywair true gets
                    // myplace_help_monitors_phone_fujitsu.html.
                    url = if (tabletInfo.isTablet()) {
                        if (AppUtils.isAnywair) {
                            "file:///android_asset/myplace_help_monitors_fujitsu.html"
                        } else {
                            "file:///android_asset/myplace_help_monitors.html"
                        }
                    } else {
                        if (AppUtils.isAnywair) {
                            "file:///android_asset/myplace_help_monitors_phone_fujitsu.html"
                        } else {
                            "file:///android_asset/myplace_help_monitors_phone.html"
                        }
                    }
                }
                "FragmentThingsSummary" -> {
                    url = "file:///android_asset/myplace_help_home.html"
                }
                "FragmentThingsScenes" -> {
                    url = "file:///android_asset/mylights_myplace_help_scenes.html"
                }
            }
        }
        // An empty result is only logged here and is passed to the caller as it is.
        if (url.isEmpty()) Timber.d("Not setup to show help for fragment $prevPage")
        return url
    }


    companion object {
        private val TAG: String = ThingsHelpFragment::class.java.simpleName
    }
}
