/*
 * Shows a home-tab list of user-selectable items (radios, podcasts, ...) as a grid or a list, with
 * native ads mixed in by the ContentNativeAdsAdapter base class. The adapter keeps the list/grid
 * mode, the position of the playing item and the user's last location, and view holders read these
 * while binding. Taps go from the holders, through a weak reference back to the adapter, and on to
 * the screen's OnItemActionListener with the tapped item. Calls to updateSelected and favourite
 * taps send a `true` payload, so the lighter payload bind refreshes only the selection and the
 * favourite icon.
 */
package com.tordato.countryradios.screens.home.tabitem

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
 * getLocation is called once here and again after each content change, so subtitles use the
 * location from the last item refresh, not a live one.
 */
class HomeTabItemAdapter(
    private val layoutInflater: LayoutInflater,
    private val itemPlaceholder: Drawable,
    private val gridSpanCount: Int,
    private val getAdSpanSize: GetContentAdsSpanSize,
    private val getContentSpanSize: GetContentAdsSpanSize,
    private val getAdapterAdInterval: GetAdapterAdInterval,
    private val getLocation: GetLastLocationAny = GetLastLocationAny
) : ContentNativeAdsAdapter<UserSelectable>() {
    /**
     * View types for content rows; the grid or list choice depends only on isGridModeEnabled and
     * never on the item.
     */
    companion object {
        private const val CONTENT_VIEW_TYPE_GRID = 1
        private const val CONTENT_VIEW_TYPE_LIST = 2
    }
    /** Told of taps on the items; [T] is the kind of item the screen lists (radios, podcasts, ...). */
    interface OnItemActionListener<T> {
        fun onItemClicked(item: T)
        fun onFavoriteClicked(item: T)
        fun onItemLongClicked()
    }

    /**
     * Set by the screen; while it is null, taps are ignored.
     */
    var onItemActionListener: OnItemActionListener<*>? = null

    /** The listener takes the items as the kind its screen gave the adapter. */
    @Suppress("UNCHECKED_CAST")
    private val itemListener get() = onItemActionListener as OnItemActionListener<Any>?

    var isGridModeEnabled = false
    /**
     * Index into itemsUnion (ads included) of the playing item, or -1 when nothing matches or
     * nothing plays.
     */
    private var currentlyPlayingIndex = -1
    private var location: UserLocation? = getLocation()

    /**
     * Sends a `true` payload for every row, so each row goes through the payload bind (favourite
     * and selection) and not a full rebind.
     */
    fun updateAllViews() {
        notifyItemRangeChanged(0, itemCount, true)
    }

    /**
     * Finds the first non-ad item whose mediaID matches and marks it as playing; when paused or
     * with a null id, nothing is marked.
     */
    fun updateSelected(isPlaying: Boolean, mediaID: MediaServiceMediaId?) {

        // The old index is kept so that row can be redrawn without its selected state after the
        // search below changes the field.
        val previousIndex = currentlyPlayingIndex

        currentlyPlayingIndex = -1
        if (mediaID != null && itemsUnion.isNotEmpty() && isPlaying) {
            for ((index, contentItem) in itemsUnion.withIndex()) {
                val playableItem = contentItem as? ItemNativeAdUnion.Item<*>

                if (playableItem != null) {
                    val itemMediaID = (playableItem.value as UserSelectable).mediaID
                    if (mediaID.equalsMediaId(itemMediaID)) {
                        currentlyPlayingIndex = index
                        break
                    }
                }
            }
        }

        // The old row is notified without a payload, so it gets a full rebind; the new one gets
        // `true` and takes the payload path. For example, going from 3 to 5 fully rebinds row 3
        // and refreshes row 5's selection.
        if (previousIndex != -1) {
            notifyItemChanged(previousIndex)
        }

        if (currentlyPlayingIndex != -1) {
            notifyItemChanged(currentlyPlayingIndex, true)
        }
    }

    /**
     * Every content position gets the same type, so a change to isGridModeEnabled only shows after
     * the rows are rebuilt.
     */
    override fun getContentViewType(position: Int): Int {
        return when {
            isGridModeEnabled -> CONTENT_VIEW_TYPE_GRID
            else -> CONTENT_VIEW_TYPE_LIST
        }
    }

    override fun getContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            CONTENT_VIEW_TYPE_LIST -> {
                val itemView = layoutInflater.inflate(R.layout.v_best_list_item, parent, false)
                // The holders get a weak reference to the adapter, so a holder does not keep the
                // adapter alive.
                ListViewHolder(itemView, weak)
            }
            CONTENT_VIEW_TYPE_GRID -> {
                val itemView = layoutInflater.inflate(R.layout.v_best_grid_item, parent, false)
                GridViewHolder(itemView, weak)
            }
            else -> throw IllegalArgumentException("Unrecognized viewType=$viewType")
        }
    }

    /**
     * Full bind: fills the row's text and image, then sets the square ratio and the selected state
     * for both kinds of holder.
     */
    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, contentPosition: Int) {
        holder ?: return
        getContentItem(contentPosition)?.let {
            when (holder) {
                is GridViewHolder -> holder.bind(it, itemPlaceholder)
                is ListViewHolder -> holder.bind(it, itemPlaceholder)
            }
        }

        val itemView = holder.itemView
        (itemView as? SquareRelativeLayout)?.apply {
            // Ratio is the inverse of the content span size; a span of 3 gives 0.333.
            setRatio(1f / getContentSpanSize(itemView.resources))
        }
        // Rows not at the playing index are cleared here, which matters when a recycled view was
        // selected before.
        itemView.isSelected = contentPosition == currentlyPlayingIndex
    }

    /**
     * Payload bind: returns false when there is no payload; otherwise it re-queries the favourite
     * state for list rows, refreshes the selection and returns true.
     */
    override fun onBindContentViewHolder(
        holder: RecyclerView.ViewHolder?,
        contentPosition: Int,
        payloads: List<Any>
    ): Boolean {
        if (payloads.isEmpty())
            return false

        if (holder is ListViewHolder) {
            val isFav = UserSelectedEntityQueries.isFavorite(MyApplication.instance.daoSession, getContentItem(contentPosition))
            holder.updateFavorite(isFav)
        }
        holder?.itemView?.isSelected = contentPosition == currentlyPlayingIndex

        return true
    }

    /**
     * After the items change, the old playing index may point at a different row, so it is cleared
     * until the next updateSelected; the location is fetched again for new subtitles.
     */
    override fun onContentItemsChanged() {
        currentlyPlayingIndex = -1
        location = getLocation()
    }

    /**
     * Wraps each ad in the small native layout and spaces the ads by the resource-based interval.
     * The grid layout also needs the column count and the grid ad span.
     */
    override fun injectNativeAds(context: Context, items: List<UserSelectable>): List<ItemNativeAdUnion<UserSelectable>> {
        fun provideNative() = AdvancedNativeAd(context).apply {
            setLayoutResource(R.layout.v_best_native_ad_small_v4)
        }

        val adInterval = getAdapterAdInterval(context.resources)

        val infoItemsUnion = when {
            isGridModeEnabled -> injectAdsOnGrid(::provideNative, items, gridSpanCount, getAdSpanSize(context.resources, true), adInterval)
            else -> injectAdsOnList(::provideNative, items, getAdSpanSize(context.resources, false), adInterval)
        }

        return infoItemsUnion
    }

    /**
     * These overloads pass the current mode into the injected span-size functions.
     */
    override fun getAdSpanSize(resources: Resources): Int = getAdSpanSize(resources, isGridModeEnabled)

    override fun getContentSpanSize(resources: Resources): Int = getContentSpanSize(resources, isGridModeEnabled)

    /**
     * The click position is looked up with getContentItem; if no content item is there (null),
     * nothing happens.
     */
    fun onViewHolderItemClicked(position: Int) {
        val item = getContentItem(position)
        if (item != null) {
            itemListener?.onItemClicked(item)
        }
    }

    /**
     * After telling the listener, the row is refreshed through the payload path, so the favourite
     * icon is redrawn from the stored favourite state.
     */
    fun onViewHolderFavoriteClicked(position: Int) {
        val item = getContentItem(position)
        if (item != null) {
            itemListener?.onFavoriteClicked(item)
            notifyItemChanged(position, true)
        }
    }

    /**
     * A long press carries no item, so the raw listener is used without the cast.
     */
    fun onViewHolderItemLongClicked() {
        onItemActionListener?.onItemLongClicked()
    }

    /**
     * Grid cell with only an icon and a title; it has no favourite button.
     */
    class GridViewHolder(itemView: View, private val adapter: WeakReference<HomeTabItemAdapter>)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)

        init {
            itemView.setOnClickListener(this)

            itemView.setOnLongClickListener {
                // NO_POSITION means the holder is not bound right now, for example during removal,
                // so the tap is dropped; returning true consumes the long press either way.
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    adapter.get()?.onViewHolderItemLongClicked()
                }
                true
            }

            FSWrapper.unmask(itemView)
        }

        override fun onClick(view: View) {
            adapter.get()?.let { adapter ->
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    adapter.onViewHolderItemClicked(bindingAdapterPosition)
                }
            }
        }

        /**
         * The earlier Picasso request on this recycled view is cancelled first, so a late image
         * for an older item cannot replace this one.
         */
        fun bind(item: UserSelectable, placeholder: Drawable) {
            val picasso = Picasso.get()
            picasso.cancelRequest(ivIcon)

            tvTitle.text = item.title

            ivIcon.setImageDrawable(placeholder)

            val imageURL = item.imageURL
            // An empty URL leaves the placeholder shown, and a failed load falls back to it.
            if (imageURL.isNotEmpty()) {
                picasso.load(imageURL)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(ivIcon)
            }
        }

    }

    class ListViewHolder(itemView: View, private val adapter: WeakReference<HomeTabItemAdapter>)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * The favourite button and the icon are optional in the list layout, so both can be null.
         */
        val ibFav: ImageButton? = itemView.findViewById(R.id.ib_icon_fav)
        val ivIcon: ImageView? = itemView.findViewById(R.id.iv_icon)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val tvSubtitle: TextView = itemView.findViewById(R.id.tv_subtitle)

        init {
            ibFav?.setOnClickListener(this)
            itemView.setOnClickListener(this)

            itemView.setOnLongClickListener {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    adapter.get()?.onViewHolderItemLongClicked()
                }
                true
            }

            FSWrapper.unmask(itemView)
        }

        /**
         * One listener serves both the row and the favourite button, and the view id chooses the
         * action.
         */
        override fun onClick(view: View?) {
            val adapter = adapter.get() ?: return

            if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                val id = view!!.id
                when {
                    (ibFav != null) && (id == ibFav.id) -> adapter.onViewHolderFavoriteClicked(bindingAdapterPosition)
                    (id == itemView.id) -> adapter.onViewHolderItemClicked(bindingAdapterPosition)
                }
            }
        }

        /**
         * The subtitle uses the adapter's stored location; if the adapter has already been
         * collected, it gets null.
         */
        fun bind(item: UserSelectable, placeholder: Drawable) {
            val title = item.title
            val adapter = adapter.get()
            val newSubTitle = item.getSubTitle(adapter?.location)

            tvTitle.text = title
            tvSubtitle.text = newSubTitle

            val logoUrl = item.imageURL

            updatePlayableImage(logoUrl, placeholder)

            val isFav = UserSelectedEntityQueries.isFavorite(MyApplication.instance.daoSession, item)
            updateFavorite(isFav)
        }

        fun updateFavorite(isFavorite: Boolean) {
            // Filled icon for favourites, outline icon otherwise; the button is made visible each
            // time.
            val resId = if (isFavorite) { R.drawable.cr_grid_action_favorite_filled } else { R.drawable.cr_grid_action_favorite }
            ibFav!!.setImageResource(resId)
            ibFav.visibility = View.VISIBLE
        }

        /**
         * Cancels any pending load and shows the placeholder before loading. Requests are tagged
         * with the view's context so they can be grouped by that context.
         */
        fun updatePlayableImage(logoUrl: String, placeholder: Drawable) {
            if (ivIcon == null)
                return

            val p = Picasso.get()

            p.cancelRequest(ivIcon)
            ivIcon.setImageDrawable(placeholder)

            if (logoUrl.isNotEmpty()) {
                p.load(logoUrl)
                    .tag(itemView.context)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(ivIcon)
            }
        }
    }
}
