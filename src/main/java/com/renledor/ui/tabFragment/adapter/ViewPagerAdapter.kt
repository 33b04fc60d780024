/*
 * Serves tab pages from two parallel lists, fragments and their titles. The resume-only-current
 * behaviour lets only the visible page reach the resumed state.
 */
package com.renledor.ui.tabFragment.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    val tabFragmentList = ArrayList<Fragment>()
    val tabTitleList = ArrayList<String>()

    override fun getItem(position: Int): Fragment {
        return tabFragmentList[position]
    }

    override fun getCount(): Int {
        return tabFragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return tabTitleList[position]
    }

    /**
     * Adding to both lists in one call keeps index n of each list on the same tab, which
     * getPageTitle depends on.
     */
    fun addFragments(fragment: Fragment, title: String) {
        tabFragmentList.add(fragment)
        tabTitleList.add(title)
    }
}
