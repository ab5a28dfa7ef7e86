/*
 * Wires a RecyclerView to either the home tab adapter or the search adapter in the same way. Both
 * go through one generic bind with the same seven arguments, taken from the application's UI
 * remote config. The layout manager's column count and the adapter's spanCount are the same value,
 * and each position's span comes from the adapter. GridLayoutManager rejects a span larger than
 * that count.
 */
package com.tordato.countryradios.screens.common.adapters

import com.tordato.countryradios.screens.search.SearchAdapter
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.base.adapters.ContentNativeAdsAdapter
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter

/**
 * Sets up a list of playables: the adapter with the spans and ad interval the UI remote config gives,
 * on a grid whose rows an item or an ad fills as its span says.
 */
object PlayableAdapters {
    /**
     * Both entry points return the adapter, already attached to the RecyclerView, so the caller
     * can feed it data.
     */
    fun bindHomeTabItemAdapter(context: Context, recyclerView: RecyclerView): HomeTabItemAdapter =
        bind(context, recyclerView, ::HomeTabItemAdapter)

    fun bindSearchAdapter(context: Context, recyclerView: RecyclerView): SearchAdapter =
        bind(context, recyclerView, ::SearchAdapter)

    private fun <A : ContentNativeAdsAdapter<*>> bind(
        context: Context,
        recyclerView: RecyclerView,
        create: (LayoutInflater, Drawable, Int, GetContentAdsSpanSize, GetContentAdsSpanSize, GetAdapterAdInterval, GetLastLocationAny) -> A
    ): A {
        val uiRemoteConfig = CountryRadiosApplication.instance.uiRemoteConfig
        // Read once and shared by the adapter and the layout manager. For example, with 3 columns
        // an item of span 1 sits three to a row, and an ad of span 3 fills a whole row.
        val spanCount = uiRemoteConfig.getTotalSpan()
        // The placeholder drawable must exist; requireNotNull throws IllegalArgumentException if
        // getDrawable returns null.
        val adapter = create(
            LayoutInflater.from(context),
            requireNotNull(ContextCompat.getDrawable(context, R.drawable.mytuner_vec_placeholder_stations)),
            spanCount,
            uiRemoteConfig.getAdsSpanLookup(),
            uiRemoteConfig.getContentSpanLookup(),
            uiRemoteConfig.getAdapterAdInterval(),
            GetLastLocationAny
        )
        recyclerView.layoutManager = GridLayoutManager(context, spanCount).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Asked for each position during layout. context.resources is read at that moment,
                // so spans follow the current configuration.
                override fun getSpanSize(position: Int): Int = adapter.getSpanSize(context.resources, position)
            }
        }
        recyclerView.adapter = adapter
        return adapter
    }
}
