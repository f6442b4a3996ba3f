/*
 * Supplies the fifteen pages of a LockableViewPager as fragments, and only the page on screen is
 * resumed. getItem maps each position constant from the companion object to a fragment. Most pages
 * come from calling newInstance on a lazily created fragment held in a field, and three come from
 * newInstance called on the AppSettingsFragment, AppGridFragment and AppListFragment class names.
 * Twelve of the fifteen pages are also handed the pager itself. getCount and the constants must
 * stay in step, and destroyItem does nothing, so this adapter never removes a page once it has
 * been created.
 */
package com.renrilin.advantage.launcher.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.renrilin.advantage.AdvancedSetupFragment
import com.renrilin.advantage.FragmentRenameSystem
import com.renrilin.advantage.GoogleHomeFragment
import com.renrilin.advantage.MyComfortFragment
import com.renrilin.advantage.SystemInfoFragment
import com.renrilin.advantage.TemperatureFragment
import com.renrilin.advantage.launcher.fragments.AppGridFragment
import com.renrilin.advantage.launcher.fragments.AppListFragment
import com.renrilin.advantage.launcher.fragments.AppSettingsFragment
import com.renrilin.advantage.launcher.views.LockableViewPager
import com.renrilin.advantage.locks.LocksFragment
import o1.TabFourFragment
import o1.TabOneFragment
import o1.TabThreeFragment
import o1.TabTwoFragment
import o1.TabZeroFragment

/**
 * Handle retrieval of fragments for the paged view.
 */
class LauncherPagerAdapter(mgr: FragmentManager, private val viewPager: LockableViewPager) : FragmentStatePagerAdapter(mgr, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Each field builds its fragment on first read, which happens in getItem. The held instance is
     * only used to call newInstance, and the pager gets whatever that call returns.
     */
    private val tabZero by lazy { TabZeroFragment() }
    private val tabOne by lazy { TabOneFragment() }
    private val tabTwo by lazy { TabTwoFragment() }
    private val tabThree by lazy { TabThreeFragment() }
    private val tabFive by lazy { LocksFragment() }
    private val tabNine by lazy { AdvancedSetupFragment() }
    private val tabTen by lazy { GoogleHomeFragment() }
    private val tabEleven by lazy { MyComfortFragment() }
    private val tabTwelve by lazy { TemperatureFragment() }
    private val tabThirteen by lazy { SystemInfoFragment() }
    private val tabFourteen by lazy { FragmentRenameSystem() }
    private val tabFour by lazy { TabFourFragment() }

    /**
     * Must match the PAGE_ constants. A larger count sends the extra positions to the else branch,
     * and a smaller one hides the last pages.
     */
    override fun getCount(): Int {
        return PAGE_COUNT
    }

    /**
     * The base adapter calls this only when it has no fragment for a position. For example, pos 7
     * yields AppGridFragment.newInstance(7, viewPager).
     */
    override fun getItem(pos: Int): Fragment {
        var page: Fragment
        when (pos) {
            PAGE_0 -> page = tabZero.newInstance(pos, viewPager)
            PAGE_1 -> page = tabOne.newInstance(pos, viewPager)
            // Pages 2, 3 and 4 are the only ones built without the pager reference.
            PAGE_2 -> page = tabTwo.newInstance(pos)
            PAGE_3 -> page = tabThree.newInstance(pos)
            PAGE_4 -> page = tabFour.newInstance(pos)
            PAGE_5 -> page = tabFive.newInstance(pos, viewPager)
            PAGE_6 -> page = AppSettingsFragment.newInstance(pos, viewPager)
            PAGE_7 -> page = AppGridFragment.newInstance(pos, viewPager)
            PAGE_8 -> page = AppListFragment.newInstance(pos, viewPager)
            PAGE_9 -> page = tabNine.newInstance(pos, viewPager)
            PAGE_10 -> page = tabTen.newInstance(pos, viewPager)
            PAGE_11 -> page = tabEleven.newInstance(pos, viewPager)
            PAGE_12 -> page = tabTwelve.newInstance(pos, viewPager)
            PAGE_13 -> page = tabThirteen.newInstance(pos, viewPager)
            // Because getCount returns 15, positions run from 0 to 14, so the else branch below is
            // reached only if PAGE_COUNT is raised without a matching branch.
            PAGE_14 -> page = tabFourteen.newInstance(pos, viewPager)
            else -> page = AppListFragment.newInstance(pos, viewPager)
        }
        return page
    }

    // Pages are never destroyed; the fragments are kept alive.
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    }

    companion object {
        /**
         * The constants are the page indexes used by getItem, and PAGE_COUNT is one more than the
         * highest, PAGE_14.
         */
        const val PAGE_COUNT = 15
        const val PAGE_0 = 0
        const val PAGE_1 = 1
        const val PAGE_2 = 2
        const val PAGE_3 = 3
        const val PAGE_4 = 4
        const val PAGE_5 = 5
        const val PAGE_6 = 6
        const val PAGE_7 = 7 // grid
        const val PAGE_8 = 8 // list
        const val PAGE_9 = 9
        const val PAGE_10 = 10
        const val PAGE_11 = 11
        const val PAGE_12 = 12
        const val PAGE_13 = 13
        const val PAGE_14 = 14
    }
}
