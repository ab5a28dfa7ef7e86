/*
 * Feeds a RecyclerView with navigation entities and native ads, showing each entity as a grid tile
 * or a list row. addItems replaces the contents, and then reorderItems does four things: it sorts
 * by the subclass's getOrder value, links playables in that order, inserts ads at computed
 * positions in the free mode and notifies the view. Binding reads items through getItem and
 * unwraps FavoriteEntityItem wrappers to the real item. View holders reach back to the adapter
 * through weak references to report clicks. updateSelected and updateAllViews refresh the playing
 * highlight and the favorite icons with partial rebinds that carry a true payload.
 */
package com.tordato.countryradios.base.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.recyclerview.widget.RecyclerView
import com.garlano.android.weak
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.natives.AdvancedNativeAd
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.navigation.entities.FavoriteEntityItem
import com.garlano.ituner.ui.view.SquareRelativeLayout
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso
import radio.online.portugal.R
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * Subclasses supply only getOrder. gridSpanCount is the number of columns in grid mode, and the ad
 * placement math in reorderItems depends on it.
 */
abstract class CountryRadiosAdapter(context: Context,
                                    /**
                                     * Span count for grid mode, used to place ads in [reorderItems]
                                     */
                                    private val gridSpanCount: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the sorted entities with ads inserted between them, so every adapter position maps
     * straight to an index here.
     */
    private val items: MutableList<Any> = mutableListOf() // Items are either [AdvancedNativeAd] or [NavigationEntityItem]

    /**
     * Held weakly so the adapter does not keep the context alive. getSpanSize and reorderItems
     * both need it and handle its loss differently.
     */
    private val weakContext: WeakReference<Context> = weak(context)

    /**
     * One drawable instance is shared as the placeholder and error image for every Picasso load.
     */
    private val itemPlaceholder: Drawable = AppCompatDrawableManager.get().getDrawable(context, R.drawable.mytuner_vec_placeholder_stations)

    var onItemClickedListener: CountryRadiosAdapter.OnItemClickedListener? = null

    private var isGridModeEnabled: Boolean = false

    /**
     * Index into items of the row shown as selected, or -1 for none.
     */
    private var currentlyPlayingIndex: Int = -1

    init {
        // Ids come from getItemId, so equal items keep their views across the range notices sent
        // by reorderItems.
        setHasStableIds(true)
        isGridModeEnabled = true
    }

    /**
     * The removal notice has to be sent while items still holds the old count. Otherwise the view
     * is told about a different size than it last saw.
     */
    fun addItems(itemsList: Collection<NavigationEntityItem>?) {
        val containsItems = items.isNotEmpty()
        if (containsItems) {
            notifyItemRangeRemoved(0, items.size)
        }

        // Native ads of the old list get onDestroy here because clear() drops them without any
        // other cleanup.
        cancelNativeAdRequests()

        items.clear()
        // With a null or empty input the adapter stays empty and no insertion notice is sent.
        if (itemsList != null && !itemsList.isEmpty()) {
            FirebaseCrashlytics.getInstance().log("CountryRadiosAdapter: adding items=" + itemsList.size + " with ordering=" + getOrder())
            items.addAll(itemsList)
            // True makes reorderItems send an insertion notice for the whole list. This matches
            // the removal notice sent above.
            reorderItems(true)
            currentlyPlayingIndex = -1
        }
    }

    private fun cancelNativeAdRequests() {
        items.forEach { item: Any? ->
            if (item is AdvancedNativeAd) {
                item.onDestroy()
            }
        }
    }

    /**
     * Out-of-range positions, including NO_POSITION (-1), return null instead of throwing, so
     * callers handle a missing item with a safe cast.
     */
    fun getItem(position: Int): Any? {
        return if (position < 0 || position > items.lastIndex) {
            null
        } else {
            items[position]
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A favorite wrapper uses its uniqueId. Other items, ads included, fall back to hashCode, and
     * a null item gives 0.
     */
    override fun getItemId(position: Int): Long {
        val item: Any? = getItem(position)
        return if (item is FavoriteEntityItem) {
            item.uniqueId
        } else {
            item?.hashCode()?.toLong() ?: 0L
        }
    }

    /**
     * Ads always get their own type. Every other item takes the grid or list type from the current
     * mode.
     */
    override fun getItemViewType(position: Int): Int {
        val item: Any? = getItem(position)
        return if (item is AdvancedNativeAd) {
            3 /* Ad item */
        } else if (isGridModeEnabled()) {
            1 /* Grid mode */
        } else {
            2 /* List mode */
        }

    }

    /**
     * Throws IllegalArgumentException if the context has been collected. The four integer
     * resources set how many grid columns an ad or an item spans in each mode.
     */
    fun getSpanSize(position: Int): Int {
        val context = weakContext.get()
        requireNotNull(context)

        val resources = context.resources
        val item: Any? = getItem(position)
        return if (item is AdvancedNativeAd) {
            if (isGridModeEnabled()) {
                resources.getInteger(R.integer.v_best_span_ad_grid)
            } else {
                resources.getInteger(R.integer.v_best_span_ad_list)
            }
        } else {
            if (isGridModeEnabled()) {
                resources.getInteger(R.integer.v_best_span_item_grid)
            } else {
                resources.getInteger(R.integer.v_best_span_item_list)
            }
        }
    }

    /**
     * The numbers match getItemViewType. Any other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            1 /* Grid mode */ -> {
                return GridViewHolder(parent, weak(this))
            }

            2 /* List mode */ -> {
                return ListViewHolder(parent, R.layout.v_best_list_item, weak(this))
            }

            3 /* Ad item */ -> {
                return AdViewHolder(parent)
            }
        }
        throw IllegalArgumentException("Unrecognized viewType=$viewType")
    }

    /**
     * This overload runs for every bind. A non-empty payload only refreshes the favorite icon of a
     * list row, and the full bind is reached through super, which forwards to the two-argument
     * overload.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val item: Any? = getItem(position)
        var containedItem: Any? = item

        // Unwrapped so the favorite check runs against the real entity, not its wrapper.
        if (containedItem is FavoriteEntityItem) {
            containedItem = containedItem.getItem()
        }

        if (payloads.isNotEmpty()) {
            if (holder is ListViewHolder) {
                // Payloads are used to only update favorite
                val userSelectable: UserSelectable? = containedItem as? UserSelectable
                // Podcast episodes get no favorite button. The same rule applies in the full bind.
                if (userSelectable !is PodcastEpisode) {
                    val daoSession = MyApplication.getInstance().daoSession
                    val isFavorite: Boolean = UserSelectedEntity.isFavorite(daoSession, userSelectable)
                    val favIconRes = if (isFavorite) {
                        R.drawable.cr_grid_action_favorite_filled
                    } else {
                        R.drawable.cr_grid_action_favorite
                    }

                    holder.ibFav!!.apply {
                        setImageResource(favIconRes)
                        visibility = View.VISIBLE
                    }
                }
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }


        // Check currently playing position highlighting
        val isCurrentlyPlaying = position == currentlyPlayingIndex
        holder.itemView.isSelected = isCurrentlyPlaying
    }

    /**
     * Full bind for all three holder types. Afterwards it sizes square roots and applies the
     * playing highlight.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: Any? = getItem(position)
        if (holder is GridViewHolder) {
            // Bind item
            var navigationEntityItem: NavigationEntityItem? = item as? NavigationEntityItem
            if (navigationEntityItem is FavoriteEntityItem) {
                // Resolve favorite item as actual item
                navigationEntityItem = navigationEntityItem.getItem()
            }

            if (navigationEntityItem != null) {
                // Cancelling the old request first stops an earlier load for a recycled view from
                // landing after the new title has been set.
                val picasso: Picasso = Picasso.get()
                picasso.cancelRequest(holder.ivIcon)
                holder.tvTitle.text = navigationEntityItem.getTitle(holder.itemView.context)
                holder.ivIcon.setImageResource(R.drawable.mytuner_vec_placeholder_stations)
                val iconUrl: String? = navigationEntityItem.getImageURL(true)

                // Items with no URL keep the placeholder and start no network load.
                if (iconUrl.isNullOrEmpty()) {
                    holder.ivIcon.setImageResource(R.drawable.mytuner_vec_placeholder_stations)
                } else {
                    picasso.load(iconUrl)
                            .placeholder(itemPlaceholder)
                            .error(itemPlaceholder)
                            .into(holder.ivIcon)
                }
            }
        } else if (holder is ListViewHolder) {
            // Bind item
            var navigationEntityItem: NavigationEntityItem? = item as? NavigationEntityItem
            if (navigationEntityItem is FavoriteEntityItem) {
                // Resolve favorite item as actual item
                navigationEntityItem = navigationEntityItem.getItem()
            }

            if (navigationEntityItem != null) {
                val title: CharSequence? = navigationEntityItem.getTitle(holder.itemView.context)
                val subtitle: CharSequence? = navigationEntityItem.getSubTitle(holder.itemView.context)
                holder.tvTitle.text = title
                holder.tvSubtitle.text = subtitle

                // Podcast episodes keep whatever icon and favorite state the row already shows.
                if (navigationEntityItem !is PodcastEpisode) {
                    val iconUrl: String? = navigationEntityItem.getImageURL(true)
                    holder.ivIcon?.apply {
                        val picasso: Picasso = Picasso.get()
                        picasso.cancelRequest(this)
                        this.setImageResource(R.drawable.mytuner_vec_placeholder_stations)
                        if (iconUrl.isNullOrEmpty()) {
                            this.setImageResource(R.drawable.mytuner_vec_placeholder_stations)
                        } else {
                            // The context tag groups these requests, so Picasso can pause or
                            // cancel them all together.
                            picasso.load(iconUrl)
                                    .tag(holder.itemView.context)
                                    .placeholder(itemPlaceholder)
                                    .error(itemPlaceholder)
                                    .into(this)
                        }
                    }

                    // Only UserSelectable items show the favorite button. For other items, ibFav
                    // keeps its layout default or whatever an earlier bind set.
                    if (navigationEntityItem is UserSelectable) {
                        val isFavorite: Boolean = UserSelectedEntity.isFavorite(MyApplication.getInstance().daoSession, navigationEntityItem)
                        val favIconRes = if (isFavorite) {
                            R.drawable.cr_grid_action_favorite_filled
                        } else {
                            R.drawable.cr_grid_action_favorite
                        }
                        holder.ibFav!!.apply {
                            setImageResource(favIconRes)
                            visibility = View.VISIBLE
                        }
                    }
                }
            }
        } else if (holder is AdViewHolder) {
            // Bind ad
            val advancedNativeAd = item as AdvancedNativeAd

            // Detach the ad from its previous parent, if any
            (advancedNativeAd.parent as? ViewGroup)?.apply {
                // A view can have only one parent, and addView below would throw if a recycled ad
                // were still attached elsewhere.
                removeView(advancedNativeAd)
            }

            holder.container.removeAllViews()
            holder.container.addView(advancedNativeAd, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Loading starts only when the ad reports that it can reload. The consent setting
            // decides whether personalized ads are requested.
            if (advancedNativeAd.canReload()) {
                advancedNativeAd.startLoading(MyApplication.getInstance().adsConsentModule.arePersonalizedAdsDisabled())
            }
        }

        val viewHolderRoot = holder.itemView
        (viewHolderRoot as? SquareRelativeLayout)?.apply {
            // The ratio is the inverse of the span. For example, a span of 2 gives 0.5, and a span
            // of 1 gives 1.
            setRatio(1 / getSpanSize(position).toFloat())
        }

        // Also check currently playing position highlighting
        val isCurrentlyPlaying = position == currentlyPlayingIndex
        holder.itemView.isSelected = isCurrentlyPlaying
    }

    /**
     * Open so subclasses can switch layouts. The field is set to true in init and never changed
     * here.
     */
    open fun isGridModeEnabled(): Boolean = this.isGridModeEnabled

    /**
     * Reorder items and add ads if needed
     */
    protected fun reorderItems(clearPlayableLists: Boolean) {
        // If the context is gone, nothing is reordered and no notice is sent.
        val context = weakContext.get() ?: return // Context should not be null, but be sure it is

        // Clear previous ads
        items.removeAll { it is AdvancedNativeAd }

        // Unknown order values give a null comparator, which leaves the current order as it is.
        val cmp: Comparator<NavigationEntityItem>? = when (getOrder()) {
            1 /* Ranking */ -> AdapterComparator3()
            2 /* Alphabetic */ -> AdapterComparator1(context, true)
            3 /* Insertion */ -> AdapterComparator2(true)
            else -> null
        }

        (cmp as Comparator<Any>?)?.apply {
            when (getOrder()) {
                1 -> {
                    Timber.d("Using ORDER_TYPE_RANKING")
                    items.sortWith(this)
                }

                2 -> {
                    Timber.d("Using ORDER_TYPE_ALPHABETIC")
                    items.sortWith(this)
                }

                3 -> {
                    Timber.d("Using ORDER_TYPE_INSERTION")
                    items.sortWith(this)
                }

                else -> {
                    items.sortWith(this)
                    Timber.d("Using default comparator")
                }
            }
        }


        // Chain playables to each other in list order
        var previousPlayable: Playable? = null
        // Each Playable is linked to the next one in the new order, and non-playable items are
        // skipped. Because ads were removed above, the chain covers only entities.
        for (item: Any? in items) {
            if (item is Playable) {
                if (previousPlayable != null) {
                    previousPlayable.setNextPlayable(item)
                    item.setPreviousPlayable(previousPlayable)
                }

                previousPlayable = item
            }
        }

        // Ads are added only when there are items and the app is in the free mode.
        if (items.isNotEmpty() &&
                AppSettingsManager.getInstance().isFree) {
            val adInterval: Int = context.resources.getInteger(R.integer.v_best_span_ad_interval)
            val adSpanCount: Int = context.resources.getInteger(R.integer.v_best_span_ad_grid)
            val spanCount: Int = if (isGridModeEnabled()) gridSpanCount else 1
            // For example, 20 items with an interval of 6 give 3. Together with the inclusive
            // loop, this allows up to 4 ads.
            val totalAds: Int = items.size / adInterval

            for (i: Int in 0..totalAds) {
                val ad = AdvancedNativeAd(context)
                ad.setLayoutResource(R.layout.v_best_native_ad_small_v4)

                // The i term makes room for the i ads already inserted before this one. spanCount
                // shifts the first ad past the first row in grid mode, or past the first item in
                // list mode.
                val position: Int = adInterval * i + i + spanCount
                // Add ad
                val adPosition: Int = if (isGridModeEnabled()) {
                    // Adapt ad position for grid mode, so the ad does not wrap past the last column
                    val lastColumn: Int = ((adSpanCount - 1) * i + position) % gridSpanCount + adSpanCount - 1
                    if (lastColumn >= gridSpanCount) {
                        position - (lastColumn - gridSpanCount + 1)
                    } else {
                        position
                    }
                } else {
                    position
                }

                // items.size includes the ads added so far. An ad may go at the very end, and the
                // first position past that ends the loop.
                if (adPosition > items.size) {
                    break
                }

                items.add(adPosition, ad)
            }
        }

        // addItems passes true after it has sent a removal notice. Other callers get a change
        // notice over the new size.
        if (clearPlayableLists) {
            notifyItemRangeInserted(0, items.size)
        } else {
            notifyItemRangeChanged(0, items.size)
        }
    }

    /**
     * Ordering type: 1 ranking, 2 alphabetic, 3 insertion
     */
    abstract fun getOrder(): Int

    /**
     * Posted to the main looper, so it can be called from any thread. The true payload limits the
     * rebind to the favorite-icon path.
     */
    fun updateAllViews() {
        Handler(Looper.getMainLooper()).post {
            notifyItemRangeChanged(0, itemCount, true /* Payload to change favorites only */)
        }
    }

    /**
     * The match is found either directly or through a FavoriteEntityItem wrapper, and indexOfFirst
     * gives -1 when nothing matches. The old row gets a full rebind, and the new row gets a
     * payload rebind, which also sets its highlight.
     */
    fun updateSelected(playing: Boolean, item: Playable?) {
        val oldPlayingIndex = currentlyPlayingIndex
        currentlyPlayingIndex = if (items.isEmpty() || !playing) {
            -1
        } else {
            items.indexOfFirst { e: Any? -> e == item || (e as? FavoriteEntityItem)?.getItem() == item }
        }

        if (oldPlayingIndex != -1) {
            notifyItemChanged(oldPlayingIndex)
        }

        if (currentlyPlayingIndex != -1) {
            notifyItemChanged(currentlyPlayingIndex, true)
        }
    }

    /**
     * Tile holder. Clicks on the whole tile go to onItemClicked.
     */
    private class GridViewHolder(parent: ViewGroup,
                                 private val adapter: WeakReference<CountryRadiosAdapter>

    ) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.v_best_grid_item, parent, false)), View.OnClickListener {

        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)

        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Clicks are dropped if the adapter has been collected or the holder is no longer at a
         * valid position, for example during a removal animation.
         */
        override fun onClick(v: View) {
            val adapter: CountryRadiosAdapter? = this.adapter.get()
            if (adapter != null) {
                val adapterPos: Int = adapterPosition
                if (adapterPos != RecyclerView.NO_POSITION) {
                    var navigationEntityItem: NavigationEntityItem? = adapter.getItem(adapterPos) as? NavigationEntityItem

                    // Resolve favorite item as actual item
                    if (navigationEntityItem is FavoriteEntityItem) {
                        navigationEntityItem = navigationEntityItem.getItem()
                    }

                    if (navigationEntityItem != null) {
                        adapter.onItemClickedListener?.onItemClicked(navigationEntityItem)
                    }
                }
            }
        }
    }

    /**
     * The layout is passed in. The favorite button and the icon are nullable because the layout
     * may not contain them.
     */
    private class ListViewHolder(parent: ViewGroup, membersLayoutId: Int,
                                 private val adapter: WeakReference<CountryRadiosAdapter>
    ) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(membersLayoutId, parent, false)), View.OnClickListener {

        val ibFav: ImageButton? = itemView.findViewById(R.id.ib_icon_fav)

        val ivIcon: ImageView? = itemView.findViewById(R.id.iv_icon)

        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)

        val tvSubtitle: TextView = itemView.findViewById(R.id.tv_subtitle)

        init {
            ibFav?.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        /**
         * One listener serves both the row and the favorite button, and it tells them apart by
         * view id.
         */
        override fun onClick(v: View?) {
            val adapter: CountryRadiosAdapter? = adapter.get()
            if (adapter != null) {
                val adapterPos: Int = adapterPosition
                if (adapterPos != RecyclerView.NO_POSITION) {
                    val vId: Int = v!!.id
                    if (ibFav != null && vId == ibFav.id) {
                        // Fav button click
                        var navigationEntityItem: NavigationEntityItem? =
                                adapter.getItem(adapterPos) as? NavigationEntityItem

                        if (navigationEntityItem is FavoriteEntityItem) {
                            // Resolve favorite item as actual item
                            navigationEntityItem = navigationEntityItem.getItem()
                        }

                        if (navigationEntityItem != null) {
                            // The listener is called first. The payload notice then queues a
                            // rebind of this row's favorite icon only.
                            adapter.onItemClickedListener?.onFavoriteClicked(navigationEntityItem)
                            adapter.notifyItemChanged(adapterPos, true /* Payload used to update favorite only */)
                        }
                    } else if (vId == itemView.id) {
                        // Row click
                        var navigationEntityItem: NavigationEntityItem? =
                                adapter.getItem(adapterPos) as? NavigationEntityItem

                        // Resolve favorite item as actual item
                        if (navigationEntityItem is FavoriteEntityItem) {
                            navigationEntityItem = navigationEntityItem.getItem()
                        }

                        if (navigationEntityItem != null) {
                            adapter.onItemClickedListener?.onItemClicked(navigationEntityItem)
                        }
                    }
                }
            }
        }
    }

    private class AdViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.v_best_ad_item, parent, false)) {

        /**
         * The container id comes from the ad library's resources, not from this app's.
         */
        val container: ViewGroup = itemView.findViewById(com.tappx.sdk.android.R.id.ad_container)

    }

    /**
     * Set through onItemClickedListener. Both callbacks receive the unwrapped entity, never a
     * FavoriteEntityItem.
     */
    interface OnItemClickedListener {
        fun onItemClicked(navigationEntityItem: NavigationEntityItem)
        fun onFavoriteClicked(navigationEntityItem: NavigationEntityItem)
    }
}
