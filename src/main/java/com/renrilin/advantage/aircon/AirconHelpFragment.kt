/*
 * Picks the local help page URL for whichever screen was recorded last, returning an empty string
 * when nothing applies. getUrl reads the last fragment name from SharedPreferencesStore and the
 * system type from ActivityMain, then branches on the fragment name and, within that, on system
 * type substrings, AppUtils flavour checks and the tablet flag. For zone10 systems it takes the
 * MasterStore class lock, refreshes aircon state and asks AirconFunctions whether Zone10 plus is
 * enabled on the current aircon. The chosen URL is returned through the getUrl override of
 * HelpWebFragment.
 */
package com.renrilin.advantage.aircon

import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.HelpWebFragment
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

/**
 * Show the help web page for the aircon fragment that was last shown
 */


class AirconHelpFragment : HelpWebFragment() {
    override fun getUrl(): String {
        //get the source fragment
        val lastFragment = SharedPreferencesStore.lastFragment ?: return ""
        // Both lookups must succeed; if either is null the method returns before any branching.
        val systemType = ActivityMain.systemType ?: return ""

        return when (lastFragment) {
            "FragmentAirconMonitors" -> {
                // Monitor pages are chosen by app flavour from AppUtils rather than by systemType.
                // Ezone is tested before anywair, so if both checks were true the ezone page would
                // be used.
                if (AppUtils.isEzoneApp()) {
                    // The tablet flag only switches between the tablet and phone variant of the
                    // same page.
                    if (tabletInfo.isTablet)
                        "file:///android_asset/aircon_help_monitors_ezone.html"
                    else
                        "file:///android_asset/aircon_help_monitors_phone_ezone.html"
                } else if (AppUtils.isAnywair()){
                    if (tabletInfo.isTablet){
                        "file:///android_asset/myplace_help_monitors_fujitsu.html"
                    } else {
                        "file:///android_asset/myplace_help_monitors_phone_fujitsu.html"
                    }
                } else {
                    if (tabletInfo.isTablet)
                        "file:///android_asset/myplace_help_monitors.html"
                    else
                        "file:///android_asset/myplace_help_monitors_phone.html"
                }
            }

            "FragmentZones" -> {
                // Branches are tested in order and the first substring match wins, so a systemType
                // containing both "zone10" and "ezone" gets a zone10 page. For example, a
                // systemType containing only "vams" skips the first two branches and yields
                // aircon_help_zones_vams.html.
                when {
                    systemType.contains("zone10") -> {
                        // Locks on the MasterStore class, the same monitor ProgramListAdapter
                        // holds around MasterStore.instance, so the refresh and the current aircon
                        // read run together with no other locked section in between. The value of
                        // the synchronized block becomes the when result.
                        synchronized(MasterStore::class.java) {
                            AirconFunctions.refreshState()
                            // False selects the zone10e page and true selects the zone10e+ page.
                            if (!AirconFunctions.isZone10PlusEnabled(MasterStore.instance.getCurrentAircon())) {
                                "file:///android_asset/aircon_help_zones_zone10e.html"
                            } else {
                                "file:///android_asset/aircon_help_zones_zone10e+.html"
                            }
                        }
                    }
                    systemType.contains("ezone") -> {
                        "file:///android_asset/aircon_help_zones_ezone.html"
                    }
                    systemType.contains("vams") -> {
                        "file:///android_asset/aircon_help_zones_vams.html"
                    }
                    // This branch tests the systemType string for anywair, while the other
                    // fragments call AppUtils.isAnywair().
                    systemType.contains("anywair") -> {
                        "file:///android_asset/aircon_help_zones_fujitsu.html"
                    }
                    else -> {
                        "file:///android_asset/aircon_help_zones.html"
                    }
                }
            }
   
            "FragmentProgramSetTime" -> {
                "file:///android_asset/aircon_help_plans.html"
            }

            "FragmentAirconsSetup" -> {
                // The same setup fragment serves two help topics, told apart by the screen shown
                // before it.
                val previousFragment = SharedPreferencesStore.previousFragment
                // A null previous name, or any name other than this one, falls through to the
                // remote access pages, the same three used for FragmentRemoteAccess.
                if (previousFragment == "FragmentAdvancedSetup") {
                    when {
                        systemType.contains("ezone") -> {
                            "file:///android_asset/aircon_help_options_ezone.html"
                        }
                        AppUtils.isAnywair() -> {
                            "file:///android_asset/aircon_help_options_fujitsu.html"
                        }
                        else -> {
                            "file:///android_asset/aircon_help_options.html"
                        }
                    }
                } else {
                    when {
                        systemType.contains("ezone") -> {
                            "file:///android_asset/remote_access_help_ezone.html"
                        }
                        AppUtils.isAnywair() -> {
                            "file:///android_asset/remote_access_help_fujitsu.html"
                        }
                        else -> {
                            "file:///android_asset/remote_access_help.html"
                        }
                    }
                }
            }

            "FragmentPrograms" -> {
                // Uses the same zone10 check as FragmentZones, under the same lock, but chooses
                // scene pages instead.
                if (systemType.contains("zone10")) {
                    synchronized(MasterStore::class.java) {
                        AirconFunctions.refreshState()
                        if (!AirconFunctions.isZone10PlusEnabled(MasterStore.instance.getCurrentAircon())) {
                            "file:///android_asset/aircon_help_scenes_zone10e.html"
                        } else {
                            "file:///android_asset/aircon_help_scenes_zone10e+.html"
                        }
                    }
                } else if (systemType.contains("ezone")) {
                    "file:///android_asset/aircon_help_scenes_ezone.html"
                } else if (AppUtils.isAnywair()) {
                    "file:///android_asset/aircon_help_scenes_fujitsu.html"
                } else {
                    "file:///android_asset/aircon_help_scenes.html"
                }

            }

            "FragmentAircon" -> {
                when {
                    systemType.contains("ezone") -> {
                        "file:///android_asset/aircon_help_aircon_ezone.html"
                    }

                    systemType.contains("anywair") -> {
                        "file:///android_asset/aircon_help_aircon_fujitsu.html"
                    }

                    else -> {
                        "file:///android_asset/aircon_help_aircon.html"
                    }
                }
            }

            "FragmentRemoteAccess" -> {
                when {
                    systemType.contains("ezone") -> {
                        "file:///android_asset/remote_access_help_ezone.html"
                    }

                    AppUtils.isAnywair() -> {
                        "file:///android_asset/remote_access_help_fujitsu.html"
                    }

                    else -> {
                        "file:///android_asset/remote_access_help.html"
                    }
                }
            }

            else -> {
                // Any fragment name not listed here is logged at debug level and gets the empty
                // string.
                Timber.d("Not setup to show help for fragment $lastFragment")
                ""
            }
        }
    }
}
