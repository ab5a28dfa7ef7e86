/*
 * Feeds a RecyclerView with search results (UserSelectable) interleaved with native ads, drawn
 * either as grid tiles or as list rows depending on isGridModeEnabled. The ContentNativeAdsAdapter
 * base maps positions to content items and relies on the overrides here for view types, holders,
 * binding, ad injection and span sizes. Each view holder keeps a weak reference to the adapter and
 * sends its clicks back to it, and the adapter forwards them to onItemActionListener.
 * updateSelected marks at most one position as playing, and binds that carry a payload refresh
 * only the favorite icon and the selected state.
 */
package com.tordato.countryradios.screens.search

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlano.android.weak
import com.garlano.fullstory.FSWrapper
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.natives.AdvancedNativeAd
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.ui.view.SquareRelativeLayout
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.UserLocation
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.tordato.countryradios.R
import com.tordato.countryradios.base.adapters.ContentNativeAdsAdapter
import com.tordato.countryradios.base.adapters.utils.ItemNativeAdUnion
import com.tordato.countryradios.base.adapters.utils.injectAdsOnGrid
import com.tordato.countryradios.base.adapters.utils.injectAdsOnList
import com.tordato.countryradios.screens.common.adapters.GetAdapterAdInterval
import com.tordato.countryradios.screens.common.adapters.GetContentAdsSpanSize
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

/**
 * getLocation is called once at construction and again on every content change; the location it
 * returns is passed to list rows to build their subtitles.
 */
class SearchAdapter(
    private val layoutInflater: LayoutInflater,
    private val itemPlaceholder: Drawable,
    private val gridSpanCount: Int,
    private val getAdSpanSize: GetContentAdsSpanSize,
    private val getContentSpanSize: GetContentAdsSpanSize,
    private val getAdapterAdInterval: GetAdapterAdInterval,
    private val getLocation: GetLastLocationAny = GetLastLocationAny
) : ContentNativeAdsAdapter<UserSelectable>() {

    /**
     * Receives item and favorite clicks; while it is null, clicks are dropped.
     */
    var onItemActionListener: OnItemActionListener? = null

    /**
     * Index into itemsUnion, so ads are counted, of the playing item; NO_POSITION (-1) when
     * nothing is playing.
     */
    private var currentlyPlayingIndex: Int = RecyclerView.NO_POSITION
    /**
     * Controls the view type, the ad layout and the span sizes; changing it does not re-inject ads
     * or notify the adapter by itself.
     */
    var isGridModeEnabled: Boolean = false
    /**
     * Cached so that list rows do not fetch the location on every bind.
     */
    private var location: UserLocation? = getLocation()

    /////////////////////////////////////////////////////////////////

    fun updateAllViews() {
        // The true payload sends every bound holder through the payload bind, which refreshes only
        // the favorite state and the selection without reloading titles or images.
        notifyItemRangeChanged(0, itemCount, true)
    }

    /////////////////////////////////////////////////////////////////

    fun updateSelected(selected: Boolean, mediaId: MediaServiceMediaId?) {

        // The old index is kept so that its row can be cleared after the new one is chosen.
        val oldPositionPlaying = currentlyPlayingIndex
        val itemsUnion = itemsUnion

        // Find the position of the first item matching the media id
        var newItemPosition = -1
        // When the item is deselected, the id is null or the list is empty, newItemPosition stays
        // -1, which equals NO_POSITION, so no row gets marked.
        if (mediaId != null && !itemsUnion.isEmpty() && selected) {

            // Ads take up positions in the scan, so the index is an adapter position: with an ad
            // at 0 and the match at union index 3, the playing index is 3. Only the first match
            // counts.
            for ((index, it) in itemsUnion.withIndex()) {
                if (it is ItemNativeAdUnion.Item<*>) {
                    val itSource = it.value as UserSelectable
                    if (mediaId.equalsMediaId(itSource.mediaID)) {
                        newItemPosition = index
                        break
                    }
                }
            }
        }
        currentlyPlayingIndex = newItemPosition
        if (oldPositionPlaying != RecyclerView.NO_POSITION) {
            // Notified without a payload so the old row gets a full bind and loses its selected
            // state.
            notifyItemChanged(oldPositionPlaying)
        }
        if (currentlyPlayingIndex != RecyclerView.NO_POSITION) {
            // The payload makes the new row take the light payload bind instead of a full rebind.
            notifyItemChanged(currentlyPlayingIndex, true)
        }
    }

    /////////////////////////////////////////////////////////////////
    // ContentNativeAdsAdapter

    override fun getContentViewType(position: Int): Int {
        // Every content position shares one view type for the current mode; position is not used.
        return when(isGridModeEnabled) {
            true -> VIEW_TYPE_CONTENT_GRID
            false -> VIEW_TYPE_CONTENT_LIST
        }
    }

    override fun getContentViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_CONTENT_GRID -> {
                // Holders get a weak reference, so they do not keep the adapter reachable.
                val v = layoutInflater.inflate(R.layout.v_best_grid_item, parent, false)
                GridViewHolder(v, weak(this@SearchAdapter))
            }
            VIEW_TYPE_CONTENT_LIST -> {
                val v = layoutInflater.inflate(R.layout.v_best_list_item, parent, false)
                ListViewHolder(v, weak(this@SearchAdapter))
            }
            else -> throw IllegalArgumentException("Unrecognized viewType=$viewType")
        }
    }

    override fun onBindContentViewHolder(
        viewHolder: RecyclerView.ViewHolder?,
        position: Int
    ) {
        // A null holder is skipped entirely.
        viewHolder ?: return
        val userSelectable = getContentItem(position)
        // A position with no content item keeps its old text and image, but its ratio and selected
        // state are still set.
        if (userSelectable != null) {
            when (viewHolder) {
                is GridViewHolder -> {
                    viewHolder.bind(userSelectable, itemPlaceholder)
                }
                is ListViewHolder -> {
                    viewHolder.bind(userSelectable, itemPlaceholder)
                }
            }
        }

        // Square Layout Trick
        viewHolder.itemView.let {
            if (it is SquareRelativeLayout) {
                // This goes through the single-argument override below, which adds
                // isGridModeEnabled; a span size of 3 gives a ratio of 1/3.
                it.setRatio(1f / getContentSpanSize(it.resources))
            }
        }

        // Item state
        viewHolder.itemView.isSelected = position == currentlyPlayingIndex
    }

    override fun onBindContentViewHolder(
        viewHolder: RecyclerView.ViewHolder?,
        position: Int,
        payloads: List<Any>
    ): Boolean {
        viewHolder ?: return false

        // Any non-empty payload is handled the same way, because its values are never read.
        if (payloads.isEmpty()) return false

        // isFavorite payload
        if (viewHolder is ListViewHolder) {
            val contentItem = getContentItem(position)
            // The favorite state is read from the database at each payload bind; grid holders get
            // only the selection update.
            val isFavorite = UserSelectedEntityQueries.isFavorite(MyApplication.instance.daoSession, contentItem)
            viewHolder.updateFavorite(isFavorite)
        }

        // Item state
        viewHolder.itemView.isSelected = position == currentlyPlayingIndex
        return true
    }

    override fun onContentItemsChanged() {
        // Positions from the old list are no longer valid, so the playing mark is cleared and
        // marking a row again takes another updateSelected call.
        currentlyPlayingIndex = RecyclerView.NO_POSITION
        // The location is re-read so that list subtitles built from now on use the current value.
        location = getLocation()
    }

    /////////////////////////////////////////////////////////////////
    // NativeAds Handler

    override fun injectNativeAds(context: Context, items: List<UserSelectable>): List<ItemNativeAdUnion<UserSelectable>> {
        // Each call of the lambda builds a new ad view with the small ad layout.
        val adsBuilder = { AdvancedNativeAd(context).apply { setLayoutResource(R.layout.v_best_native_ad_small_v4) } }
        val resources = context.resources
        val interval = getAdapterAdInterval(resources)
        // Grid mode spaces the ads across gridSpanCount columns using the grid ad span; list mode
        // asks for the list ad span (false).
        return if(isGridModeEnabled) {
            injectAdsOnGrid(adsBuilder, items, gridSpanCount, getAdSpanSize(context.resources, true), interval)
        } else {
            injectAdsOnList(adsBuilder, items, getAdSpanSize(context.resources, false), interval)
        }
    }

    override fun getAdSpanSize(resources: Resources): Int {
        // These overrides pass the current mode on to the injected span-size functions.
        return getAdSpanSize(resources, isGridModeEnabled)
    }

    override fun getContentSpanSize(resources: Resources): Int {
        return getContentSpanSize(resources, isGridModeEnabled)
    }

    /////////////////////////////////////////////////////////////////
    // Items Bind Receiver

    private fun onViewHolderItemClicked(viewHolderPosition: Int) {
        // Positions with no content item are ignored.
        val userSelectable = getContentItem(viewHolderPosition)
                ?: return

        // The item's place among the results, without the ads.
        val resultsPosition = getContentIndexOf(userSelectable)
        // The listener receives the adapter position, which counts ads, and the result index,
        // which does not.
        onItemActionListener?.onItemClicked(
            viewHolderPosition,
            resultsPosition,
            userSelectable
        )
    }

    private fun onViewHolderFavoriteClicked(viewHolderPosition: Int) {
        val userSelectable = getContentItem(viewHolderPosition)
                ?: return
        onItemActionListener?.onFavoriteClicked(userSelectable)
        // Runs after the listener, so if the listener saves the change before returning, the
        // payload bind reads the new favorite state from the database.
        notifyItemChanged(viewHolderPosition, true)
    }

    /////////////////////////////////////////////////////////////////
    // ViewHolders

    class GridViewHolder(itemView: View,
                         private val adapter: WeakReference<SearchAdapter>) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private val tvTitle: TextView   = itemView.findViewById(R.id.tv_title)
        private val ivIcon: ImageView   = itemView.findViewById(R.id.iv_icon)

        init {
            itemView.setOnClickListener(this)
            FSWrapper.unmask(itemView)
        }

        override fun onClick(view: View) {
            val adapter = adapter.get() ?: return
            // The position is NO_POSITION while the holder is removed or waiting on a pending
            // update, and the click is then dropped.
            val viewHolderPosition = bindingAdapterPosition
            if (viewHolderPosition != RecyclerView.NO_POSITION) {
                adapter.onViewHolderItemClicked(viewHolderPosition)
            }
        }

        fun bind(userSelectable: UserSelectable, itemPlaceholder: Drawable) {
            val picasso = Picasso.get()
            // Cancelling the earlier request stops a recycled tile from receiving the image of the
            // item it showed before.
            picasso.cancelRequest(ivIcon)

            val title = userSelectable.title
            tvTitle.text = title

            // The placeholder is set first, so an empty URL shows the placeholder rather than a
            // stale image.
            ivIcon.setImageDrawable(itemPlaceholder)
            val imageURL = userSelectable.imageURL
            if (imageURL.isNotEmpty()) {
                picasso.load(imageURL)
                    .placeholder(itemPlaceholder)
                    .error(itemPlaceholder)
                    .into(ivIcon)
            }
        }
    }


    class ListViewHolder(itemView: View,
                         private val adapter: WeakReference<SearchAdapter>) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val tvTitle: TextView   = itemView.findViewById(R.id.tv_title)
        private val tvSubtitle: TextView   = itemView.findViewById(R.id.tv_subtitle)
        private val ivIcon: ImageView?  = itemView.findViewById(R.id.iv_icon)
        private val ibFav: ImageButton? = itemView.findViewById(R.id.ib_icon_fav)

        init {
            ibFav?.setOnClickListener(this)
            itemView.setOnClickListener(this)
            FSWrapper.unmask(itemView)
        }

        override fun onClick(view: View) {
            val adapter = adapter.get() ?: return

            val viewHolderPosition = bindingAdapterPosition
            if (viewHolderPosition != RecyclerView.NO_POSITION) {

                when {
                    // Both the row and the favorite button share this listener and are told apart
                    // by view id, with the button checked first.
                    view.id == ibFav?.id -> adapter.onViewHolderFavoriteClicked(viewHolderPosition)
                    view.id == itemView.id -> adapter.onViewHolderItemClicked(viewHolderPosition)
                }
            }
        }

        fun bind(userSelectable: UserSelectable, itemPlaceholder: Drawable) {

            val title = userSelectable.title
            // If the adapter has already been collected, a null location is passed.
            val subtitle = userSelectable.getSubTitle(adapter.get()?.location)

            tvTitle.text = title
            tvSubtitle.text = subtitle

            val imageURL = userSelectable.imageURL
            updatePlayableImage(imageURL, itemPlaceholder)

            // Every full bind of a list row queries the database for the favorite state.
            val isFavorite = UserSelectedEntityQueries.isFavorite(MyApplication.instance.daoSession, userSelectable)
            updateFavorite(isFavorite)
        }

        /////////////////////////////////////////////////////////////////

        fun updateFavorite(isFavorite: Boolean) {
            // The filled icon marks a favorite, and the outline icon marks a non-favorite.
            val resId = if (isFavorite) R.drawable.cr_grid_action_favorite_filled else R.drawable.cr_grid_action_favorite
            ibFav!!.let {
                it.setImageResource(resId)
                it.visibility = View.VISIBLE
            }
        }

        /////////////////////////////////////////////////////////////////

        private fun updatePlayableImage(imageUrl: String,
                                        itemPlaceholder: Drawable) {
            ivIcon ?: return
            val p = Picasso.get()
            p.cancelRequest(ivIcon)
            ivIcon.setImageDrawable(itemPlaceholder)
            if (imageUrl.isNotEmpty()) {
                // Tagging the request with the context lets Picasso pause, resume or cancel it
                // together with the other requests made for that context.
                p.load(imageUrl)
                    .tag(itemView.context)
                    .placeholder(itemPlaceholder)
                    .error(itemPlaceholder)
                    .into(ivIcon)
            }
        }
    }

    /**
     * Implemented by the screen that shows the results, which receives row clicks and favorite
     * toggles.
     */
    interface OnItemActionListener {
        fun onItemClicked(position: Int, resultsPosition: Int, item: UserSelectable)
        fun onFavoriteClicked(item: UserSelectable)
    }

    companion object {
        /**
         * These values only need to be distinct from each other; they are compared in
         * getContentViewHolder.
         */
        private const val VIEW_TYPE_CONTENT_GRID = 1
        private const val VIEW_TYPE_CONTENT_LIST = 2
    }
}
