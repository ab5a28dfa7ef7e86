/*
 * Inflates exactly one of two header layouts into itself, chosen by the view's tag, and exposes
 * the ordering bar of whichever is present. The search field and back button exist only in the
 * search layout, and reading them from the other layout throws IllegalArgumentException. The click
 * hookup acts only on the main layout and does nothing on the search one.
 */
package com.tordato.countryradios.base.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import com.garlano.android.inflater
import com.tordato.countryradios.databinding.CrMainHeaderWithoutLogoBinding
import com.tordato.countryradios.databinding.CrSearchHeaderWithoutLogoBinding

/**
 * The header of the main screens: a search bar and the listing-type buttons. A layout that tags it
 * android:tag="search" gets the search field with its back button (the search screen); otherwise the
 * bar only opens search when tapped.
 */
class MainActivityDynamicHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * The View constructor has already read android:tag from attrs, so tag is set when these
     * initializers run. Their opposite conditions make exactly one binding non-null.
     */
    private val mainHeader: CrMainHeaderWithoutLogoBinding? =
        if (tag != SEARCH_TAG) CrMainHeaderWithoutLogoBinding.inflate(context.inflater, this, true) else null
    private val searchHeader: CrSearchHeaderWithoutLogoBinding? =
        if (tag == SEARCH_TAG) CrSearchHeaderWithoutLogoBinding.inflate(context.inflater, this, true) else null

    /**
     * The !! holds because searchHeader is non-null whenever mainHeader is null.
     */
    val listingType: ListingTypeView
        get() = mainHeader?.orderingBar ?: searchHeader!!.orderingBar

    /** The search field; only the search header has one. */
    val editText: EditText
        get() = requireNotNull(searchHeader) { "not a search header" }.searchBar.etSearch

    val backButton: ImageButton
        get() = requireNotNull(searchHeader) { "not a search header" }.searchBar.ibBack

    /** Taps anywhere on the placeholder bar reach [listener]; the search header has its own field. */
    fun setOnSearchClickListener(listener: (View) -> Unit) {
        mainHeader?.searchBar?.let { bar ->
            bar.root.setOnClickListener(listener)
            bar.etSearch.setOnClickListener(listener)
            bar.ibSearch.setOnClickListener(listener)
        }
    }

    private companion object {
        const val SEARCH_TAG = "search"
    }
}
