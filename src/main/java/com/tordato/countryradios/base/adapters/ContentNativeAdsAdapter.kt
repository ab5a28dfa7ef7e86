/*
 * Formats a tab name into a label with a fixed prefix and a dash.
 */
package com.tordato.countryradios.base.adapters

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garlano.ituner.ad.natives.AdvancedNativeAd
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.ui.view.SquareRelativeLayout
import com.tordato.countryradios.R
import com.tordato.countryradios.base.adapters.utils.ItemNativeAdUnion

abstract class ContentNativeAdsAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Subclass content view types must not use this value, or content rows would be treated as
         * ads.
         */
        private const val VIEW_TYPE_NATIVE_AD = 0
    }

    /**
     * Indices here are adapter positions with ads included, so they differ from content indices
     * once ads are injected.
     */
    val itemsUnion = mutableListOf<ItemNativeAdUnion<T>>()

    /**
     * Gives null for an ad row and throws for a position outside the list.
     */
    fun getContentItem(position: Int): T?
        = itemsUnion[position].let { (it as? ItemNativeAdUnion.Item<T>)?.value }

    /**
     * Counts only content entries, so the result is a content index. For example, [Ad, A, B] with
     * B gives 1 while its adapter position is 2. An item that is missing also gives -1.
     */
    fun getContentIndexOf(item: T): Int {
        if (itemsUnion.isEmpty()) return RecyclerView.NO_POSITION
        return itemsUnion.asSequence()
                .filter{ it is ItemNativeAdUnion.Item<*> }
                .indexOfFirst { (it as ItemNativeAdUnion.Item<T>).value == item }
    }

    fun onDestroy() {
        cancelNativeAdRequests()
    }

    fun getItems()
        = itemsUnion.filterIsInstance<ItemNativeAdUnion.Item<T>>().map { it.value }

    /**
     * Removal is reported with the old size before the list is rebuilt. onContentItemsChanged sees
     * the new list before the insertion notice.
     */
    fun setItems(context: Context, items: List<T>) {
        if (itemsUnion.isNotEmpty()) {
            notifyItemRangeRemoved(0, itemsUnion.size)
        }
        replaceNativeAds(context, items)
        onContentItemsChanged()
        notifyItemRangeInserted(0, itemsUnion.size)
    }

    protected abstract fun onContentItemsChanged()

    /**
     * Rebuilds the ads around the current content and redraws every row; the item count may change,
     * so the whole list is reported changed.
     */
    fun refreshLayoutForNativeAds(context: Context) {
        replaceNativeAds(context, getItems())
        notifyDataSetChanged()
    }

    /**
     * Ad rows and content rows may take different spans, chosen by the subclass hooks.
     */
    fun getSpanSize(resources: Resources, position: Int): Int {
        return if (itemsUnion[position] is ItemNativeAdUnion.NativeAd<*>)
            getAdSpanSize(resources)
        else
            getContentSpanSize(resources)
    }

    abstract fun getContentSpanSize(res: Resources): Int
    abstract fun getAdSpanSize(res: Resources): Int

    override fun getItemCount(): Int = itemsUnion.size

    override fun getItemViewType(position: Int): Int {
        return if (itemsUnion[position] is ItemNativeAdUnion.NativeAd<*>)
            VIEW_TYPE_NATIVE_AD
        else
            getContentViewType(position)
    }

    abstract fun getContentViewType(position: Int): Int


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_NATIVE_AD) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.v_best_ad_item, parent, false)
            // For example, an ad span of 2 gives a ratio of 0.5, which is applied only if the
            // inflated root is a SquareRelativeLayout.
            val rowRatio = 1f / getAdSpanSize(parent.context.resources)
            AdViewHolder(view, rowRatio)
        } else {
            getContentViewHolder(parent, viewType)
        }
    }

    abstract fun getContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AdViewHolder) {
            // The cast holds because AdViewHolder is only created for the ad view type, which
            // getItemViewType returns only for NativeAd entries.
            val adItem = itemsUnion[position] as ItemNativeAdUnion.NativeAd<T>
            holder.bind(adItem.nativeAd)
        } else {
            onBindContentViewHolder(holder, position)
        }
    }

    abstract fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, position: Int)

    /**
     * Ad rows also reach the content hook first. A false return falls back to a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (!onBindContentViewHolder(holder, position, payloads)) {
            onBindViewHolder(holder, position)
        }
    }

    private fun cancelNativeAdRequests() {
        itemsUnion.filterIsInstance<ItemNativeAdUnion.NativeAd<*>>()
            .map { it.nativeAd }
            .forEach { it.onDestroy() }
    }

    private fun replaceNativeAds(context: Context, list: List<T>) {
        // Old ads are destroyed before the list is rebuilt, so none are left orphaned.
        removeNativeAds()
        val newList =
            if (AppSettingsManager.isFree()) {
                injectNativeAds(context, list)
            } else {
                list.map { ItemNativeAdUnion.Item(it) }
            }
        itemsUnion.clear()
        itemsUnion.addAll(newList)
    }

    protected abstract fun injectNativeAds(context: Context, list: List<T>): List<ItemNativeAdUnion<T>>

    abstract fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>): Boolean

    private class AdViewHolder(itemView: View, rowRatio: Float) : RecyclerView.ViewHolder(itemView) {
        internal val container: ViewGroup = itemView.findViewById(R.id.ad_container)

        init {
            if (itemView is SquareRelativeLayout) {
                itemView.setRatio(rowRatio)
            }
        }

        internal fun bind(nativeAd: AdvancedNativeAd) {
            (nativeAd.parent as? ViewGroup)?.removeView(nativeAd)
            container.removeAllViews()
            container.addView(nativeAd, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))

            // Loading is restarted only when the ad reports that it can reload.
            if (nativeAd.canReload()) {
                nativeAd.startLoading()
            }
        }
    }

    /**
     * Each ad is destroyed before its entry is dropped, leaving only content items in the list.
     */
    private fun removeNativeAds() {
        itemsUnion.filterIsInstance<ItemNativeAdUnion.NativeAd<*>>()
            .map { it.nativeAd }
            .forEach { it.onDestroy() }
        itemsUnion.removeAll { it is ItemNativeAdUnion.NativeAd<*> }
    }
}
