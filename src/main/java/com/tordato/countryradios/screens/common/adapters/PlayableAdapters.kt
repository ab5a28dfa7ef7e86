package com.tordato.countryradios.screens.common.adapters

import com.tordato.countryradios.screens.search.SearchAdapter
import android.content.Context
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter

/**
 * Sets up a list of playables: the adapter with the spans and ad interval the UI remote config gives,
 * on a grid whose rows an item or an ad fills as its span says.
 */
object PlayableAdapters {
    fun bindHomeTabItemAdapter(context: Context, recyclerView: RecyclerView): HomeTabItemAdapter {
        val uiRemoteConfig = CountryRadiosApplication.instance.uiRemoteConfig
        val spanCount = uiRemoteConfig.getTotalSpan()
        val adapter = HomeTabItemAdapter(
            layoutInflater = LayoutInflater.from(context),
            itemPlaceholder = requireNotNull(ContextCompat.getDrawable(context, R.drawable.mytuner_vec_placeholder_stations)),
            gridSpanCount = spanCount,
            getAdSpanSize = uiRemoteConfig.getAdsSpanLookup(),
            getContentSpanSize = uiRemoteConfig.getContentSpanLookup(),
            getAdapterAdInterval = uiRemoteConfig.getAdapterAdInterval()
        )
        recyclerView.layoutManager = GridLayoutManager(context, spanCount).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = adapter.getSpanSize(context.resources, position)
            }
        }
        recyclerView.adapter = adapter
        return adapter
    }

    fun bindSearchAdapter(context: Context, recyclerView: RecyclerView): SearchAdapter {
        val uiRemoteConfig = CountryRadiosApplication.instance.uiRemoteConfig
        val spanCount = uiRemoteConfig.getTotalSpan()
        val adapter = SearchAdapter(
            layoutInflater = LayoutInflater.from(context),
            itemPlaceholder = requireNotNull(ContextCompat.getDrawable(context, R.drawable.mytuner_vec_placeholder_stations)),
            gridSpanCount = spanCount,
            getAdSpanSize = uiRemoteConfig.getAdsSpanLookup(),
            getContentSpanSize = uiRemoteConfig.getContentSpanLookup(),
            getAdapterAdInterval = uiRemoteConfig.getAdapterAdInterval()
        )
        recyclerView.layoutManager = GridLayoutManager(context, spanCount).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = adapter.getSpanSize(context.resources, position)
            }
        }
        recyclerView.adapter = adapter
        return adapter
    }
}
