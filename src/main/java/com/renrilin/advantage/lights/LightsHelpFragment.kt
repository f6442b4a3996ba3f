package com.renrilin.advantage.lights

import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.HelpWebFragment
import com.renrilin.advantage.SharedPreferencesStore
import timber.log.Timber

/**
 * Lights Help - shows help depending on the last viewed fragment.
 */
class LightsHelpFragment : HelpWebFragment() {
    /**
     * Picks the help page from the last lights screen viewed. For the setup screen, it goes by the
     * setup screen opened from it (the wizard, advanced setup, remote access). An unknown name is
     * logged, and the empty url is returned.
     */
    override fun getUrl(): String {
        var url = ""

        val lastViewedFragment = SharedPreferencesStore.getLastLightsFragment()
        when (lastViewedFragment) {
            "FragmentLightsScenes" -> url = "file:///android_asset/mylights_myplace_help_scenes.html"
            "FragmentLightsMonitors" -> url = if (tabletInfo.isTablet) {
                "file:///android_asset/myplace_help_monitors.html"
            } else {
                "file:///android_asset/myplace_help_monitors_phone.html"
            }
            "FragmentLightsSummary" -> url = "file:///android_asset/myplace_help_home.html"
            "FragmentLights" -> url = "file:///android_asset/mylights_help_groups.html"
            "FragmentLightsSetup" ->
                if (SharedPreferencesStore.getLastSetupMemberFragment() == "FragmentAdvancedSetup") {
                    url = "file:///android_asset/myplace_mylights_advance_setup_help.html"
                } else if (SharedPreferencesStore.getLastSetupMemberFragment() == "FragmentRemoteAccess") {
                    url = "file:///android_asset/remote_access_help.html"
                    // Partner-branded builds replace the remote access page with their own.
                    if (AppUtils.isPartnerBranded) {
                        url = "file:///android_asset/remote_access_help_fujitsu.html"
                    }
                } else if (SharedPreferencesStore.getLastSetupMemberFragment() == "FragmentLightsWizard") {
                    url = "file:///android_asset/light_help_wizard.html"
                } else {
                    url = "file:///android_asset/light_help_setup.html"
                }
            else -> Timber.d("Not setup to show help for fragment " + lastViewedFragment)
        }
        return url
    }

    companion object {
        private val logTag = LightsHelpFragment::class.java.simpleName

    }
}
