/*
 * A two-button toggle between list and grid layouts. Every change goes through changeState, which
 * marks exactly one button as selected and can optionally tell the registered listener whether
 * grid was chosen.
 */
package com.tordato.countryradios.base.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.garlano.android.inflater
import com.tordato.countryradios.databinding.CrIncludeListFormatBinding

class ListingTypeView @JvmOverloads constructor(context: Context,
                                                attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0,
                                                defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Inflated into this layout during construction. It is declared above the init block so that
     * it already exists when init calls changeState.
     */
    private val binding: CrIncludeListFormatBinding = CrIncludeListFormatBinding.inflate(context.inflater, this)
    private var selectedListener: OnListTypeSelected? = null
    private var useGrid: Boolean = false

    init {
        // Starts with the list button selected. No notification is sent, since no listener can be
        // registered yet.
        changeState(useGrid, false)
        initButtonListeners()
    }

    fun setListType(useGrid: Boolean, notifyListener: Boolean) {
        changeState(useGrid, notifyListener)
    }

    fun setOnListTypeSelected(onListTypeSelected: OnListTypeSelected?) {
        this.selectedListener = onListTypeSelected
    }

    /**
     * Listeners
     */
    private fun initButtonListeners() {
        // Taps always notify, even when the tapped mode is already active.
        binding.ibListingTypeList.setOnClickListener { changeState(false, true) }
        binding.ibListingTypeGrid.setOnClickListener { changeState(true, true) }
    }

    /**
     * UI
     */
    private fun changeState(useGrid: Boolean, notify: Boolean) {
        this.useGrid = useGrid
        binding.ibListingTypeList.isSelected = !useGrid
        binding.ibListingTypeGrid.isSelected = useGrid
        if (notify) {
            this.selectedListener?.onTypeSelected(useGrid)
        }
    }

    /**
     * Child buttons do not follow their parent's enabled state, so both are switched explicitly.
     */
    override fun setEnabled(enabled: Boolean) {
        binding.ibListingTypeList.isEnabled = enabled
        binding.ibListingTypeGrid.isEnabled = enabled
        super.setEnabled(enabled)
    }

    /**
     * Interface
     */
    fun interface OnListTypeSelected {
        fun onTypeSelected(gridSelected: Boolean)
    }
}
