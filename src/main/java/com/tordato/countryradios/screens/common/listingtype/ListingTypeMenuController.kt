package com.tordato.countryradios.screens.common.listingtype

import android.view.MenuItem
import com.tordato.countryradios.R

class ListingTypeMenuController(private val useListAction: MenuItem,
                                private val useGridAction: MenuItem) {

    private var onListTypeChanged: OnListTypeChanged? = null

    // A listener that is executed when the listing type is updated.
    fun interface OnListTypeChanged {
        fun onTypeChanged(isGrid: Boolean)
    }

    /**
     * Both items always return true from their click listeners, which marks the click consumed so
     * no other menu handling runs for them.
     */
    init {
        useListAction.setOnMenuItemClickListener {
            changeState(false)
            return@setOnMenuItemClickListener true
        }

        useGridAction.setOnMenuItemClickListener {
            changeState(true)
            return@setOnMenuItemClickListener true
        }
    }

    // Set listener executed after list is updated (note: does not execute on initialUpdate)
    fun setChangedListener(listener: OnListTypeChanged?) {
        onListTypeChanged = listener
    }

    // Update the list part of the menu
    // @param isGrid - The current user state for main menu (true = use grid, false = use list)
    fun updateState(isGrid: Boolean) {
        updateIcons(isGrid)
    }

    // Change state of the icons, and forward that change to parent
    private fun changeState(isGrid: Boolean) {
        // Icons are swapped before the listener runs, so the menu already shows the new mode while
        // the parent reacts.
        updateIcons(isGrid)
        onListTypeChanged?.onTypeChanged(isGrid)
    }

    private fun updateIcons(isGrid: Boolean) {
        if (isGrid) {
            useListAction.setIcon(R.drawable.icon_listing_type_list_unselected)
            useGridAction.setIcon(R.drawable.icon_listing_type_grid_selected)
        } else {
            useListAction.setIcon(R.drawable.icon_listing_type_list_selected)
            useGridAction.setIcon(R.drawable.icon_listing_type_grid_unselected)
        }
    }

}
