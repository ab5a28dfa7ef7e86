/*
 * A GridLayoutManager that changes only one thing: an IndexOutOfBoundsException thrown during
 * layout is swallowed instead of crashing the app. Every other exception, and all other behaviour,
 * comes from the superclass unchanged.
 */
package com.tordato.countryradios.base.ui

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid that survives a layout pass running while the adapter's items are swapped (an
 * "Inconsistency detected" IndexOutOfBoundsException): that pass is skipped and the next one lays
 * out the new items.
 */
class WrapContentGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount) {
    /**
     * Nulls are passed to the superclass as they are. Only the one exception type is caught.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // The adapter's notifications run ahead of this pass; the next pass sees them.
        }
    }
}
