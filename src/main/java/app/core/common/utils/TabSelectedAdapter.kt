/*
 * Adapts TabLayout's three-method listener to one lambda that runs on each selection; unselect and
 * reselect do nothing.
 */
package app.core.common.utils

import com.google.android.material.tabs.TabLayout

class TabSelectedAdapter(private val onSelected: () -> Unit) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab?) = onSelected()
    override fun onTabUnselected(tab: TabLayout.Tab?) {}
    override fun onTabReselected(tab: TabLayout.Tab?) {}
}
