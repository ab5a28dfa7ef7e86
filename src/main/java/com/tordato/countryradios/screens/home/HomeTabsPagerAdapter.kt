/*
 * Feeds a ViewPager2 with one fragment per home tab, built from the list passed to updateTabs,
 * which also drives page count, titles and lookups by type. Until that first call the list is
 * null, so there are no pages and lookups give empty text or -1. Page ids come from the tab type,
 * and containsItem checks them against the current list.
 */
package com.tordato.countryradios.screens.home

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.garlano.ituner.repositories.hometabs.HomeTabInfo
import com.tordato.countryradios.screens.home.favorites.HomeFavoritesFragment
import com.tordato.countryradios.screens.home.nearme.NearMeFragment
import com.tordato.countryradios.screens.home.recents.HomeRecentsFragment
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemFragment

class HomeTabsPagerAdapter(fm: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fm, lifecycle) {
    private var tabsData: List<HomeTabInfo>? = null

    override fun getItemCount(): Int {
        return tabsData?.size ?: 0
    }

    override fun createFragment(position: Int): Fragment {
        // Relies on getItemCount being zero while the list is null, so the pager asks for no
        // position here without data; any type not matched below gets a generic tab fragment built
        // from that type.
        return when (val tabType = tabsData!![position].type) {
            "NEAR_ME" -> {
                NearMeFragment()
            }
            "FAVORITES" -> {
                HomeFavoritesFragment()
            }
            "RECENTS" -> {
                HomeRecentsFragment()
            }
            else -> {
                return HomeTabItemFragment.newInstance(tabType)
            }
        }
    }

    // Tab ids are derived from the tab type, so they stay stable across updates
    override fun getItemId(position: Int): Long = requireNotNull(tabsData)[position].type.hashCode().toLong()

    /**
     * Lets the base adapter drop fragments whose tab is gone after updateTabs replaces the list.
     */
    override fun containsItem(itemId: Long): Boolean =
        tabsData?.any { it.type.hashCode().toLong() == itemId } ?: false

    fun getItemTitle(position: Int): CharSequence =
        tabsData?.let { data -> data[position].name } ?: ""

    fun updateTabs(newTabsData: List<HomeTabInfo>) {
        tabsData = newTabsData
        // Full refresh; the base adapter then compares getItemId and containsItem to decide which
        // fragments to reuse.
        notifyDataSetChanged()
    }

    fun getTabType(position: Int): String =
        tabsData?.let { data ->
            data[position].type
        } ?: ""

    fun findTab(predicate: (HomeTabInfo) -> Boolean): Int = tabsData?.indexOfFirst(predicate) ?: -1

    fun findTabWithType(tabType: String): Int = findTab { it.type == tabType }

    /**
     * For example, types FAVORITES, RECENTS, NEAR_ME give 2; an empty or unset list gives -1.
     */
    fun findFirstNonUserTab(): Int = findTab { tab ->
        tab.type != "FAVORITES" && tab.type != "RECENTS"
    }
}
