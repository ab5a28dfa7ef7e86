/*
 * Binds podcast episodes in a grid on top of ContentNativeAdsAdapter, which mixes content entries
 * with native ad slots in itemsUnion. This class supplies the content side: one view type, episode
 * rows, span sizes and the factory and spacing for ads. updateSelected finds the playing episode
 * by media id, stores its position and refreshes the old and new rows; each bind marks its row
 * selected by comparing with that position. The user location is read at construction and on every
 * content change, and view holders read it through a weak adapter reference to build subtitles.
 * Row clicks go from the holder to the adapter and then to onItemActionListener.
 */
package com.tordato.countryradios.screens.podcasts

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.garlano.android.weak
import com.garlano.fullstory.FSWrapper
import com.garlano.ituner.ad.natives.AdvancedNativeAd
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.ui.view.SquareRelativeLayout
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.UserLocation
import com.tordato.countryradios.R
import com.tordato.countryradios.base.adapters.ContentNativeAdsAdapter
import com.tordato.countryradios.base.adapters.utils.ItemNativeAdUnion
import com.tordato.countryradios.base.adapters.utils.injectAdsOnList
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

class PodcastDetailAdapter(
    context: Context,
    private val getLocation: GetLastLocationAny = GetLastLocationAny,
) : ContentNativeAdsAdapter<Any>() {

    interface OnItemActionListener {
        fun onItemClicked(item: PodcastEpisode)
    }

    /**
     * While null, row taps are dropped.
     */
    var onItemActionListener: OnItemActionListener? = null

    val layoutInflater by lazy {
        LayoutInflater.from(context)
    }

    /**
     * Loaded once and shared by every row as placeholder and error image; the !! throws at
     * construction if the drawable cannot be loaded.
     */
    private val itemPlaceholder: Drawable =
        AppCompatResources.getDrawable(context, R.drawable.mytuner_vec_placeholder_stations)!!

    /**
     * An index into itemsUnion, used directly with notifyItemChanged and compared with the bind
     * position; -1 means no row is highlighted.
     */
    private var currentlyPlayingIndex = -1
    private var location: UserLocation? = getLocation()

    fun updateSelected(isPlaying: Boolean, editMediaId: MediaServiceMediaId?) {
        val lastSelection = currentlyPlayingIndex
        // A highlight needs playback, a media id and a non-empty list. Only Item entries are
        // tested, so ad slots never match, and each item value is cast to PodcastEpisode.
        val newIndex = if (!itemsUnion.isEmpty() && editMediaId != null && isPlaying) {
            val item = itemsUnion.indexOfFirst {
                it is ItemNativeAdUnion.Item && editMediaId.equalsMediaId((it.value as PodcastEpisode).mediaID)
            }
            item
        } else {
            -1
        }

        currentlyPlayingIndex = newIndex

        // Moving playback from row 3 to row 7 notifies both rows; stopping playback notifies only
        // row 3, which rebinds without the highlight.
        if (lastSelection != -1) {
            notifyItemChanged(lastSelection)
        }

        if (currentlyPlayingIndex != -1) {
            notifyItemChanged(currentlyPlayingIndex, true)
        }
    }

    override fun getContentViewType(position: Int): Int {
        return CONST_ITEM
    }

    override fun getContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // getContentViewType only returns CONST_ITEM, so the else branch throws for any other
        // type.
        val resultHolder = when (viewType) {
            CONST_ITEM -> {
                val inflate = layoutInflater.inflate(R.layout.cr_podcast_episode, parent, false)
                // The holder reaches the adapter only through a weak reference and checks it for
                // null on each use.
                ListViewHolder(inflate, this.weak)
            }
            else -> {
                throw IllegalArgumentException("Unrecognized viewType=$viewType")
            }
        }
        return resultHolder
    }

    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        holder ?: return
        // A null item skips the text and image bind, but ratio and selection are still updated.
        val contentItem = getContentItem(position) as PodcastEpisode?
        if (contentItem != null && holder is ListViewHolder) {
            holder.bind(contentItem, itemPlaceholder)
        }

        val view = holder.itemView
        if (view is SquareRelativeLayout) {
            // The ratio is 1 divided by the content span size, e.g. a span of 2 gives 0.5.
            view.setRatio(1f / getContentSpanSize(view.resources))
        }

        // Recomputed on every full bind so a recycled view does not keep an old highlight.
        view.isSelected = position == currentlyPlayingIndex
    }

    override fun onBindContentViewHolder(
        holder: RecyclerView.ViewHolder?,
        position: Int,
        payloads: List<Any>,
    ): Boolean {
        return false
    }

    override fun onContentItemsChanged() {
        // A new list can move rows, so the old index is dropped and the highlight returns only on
        // the next updateSelected call; the location is refreshed for the new subtitles.
        currentlyPlayingIndex = -1
        location = getLocation()
    }

    private fun onViewHolderItemClicked(index: Int) {
        // Positions without an episode produce no callback.
        val item = getContentItem(index) as PodcastEpisode? ?: return
        onItemActionListener?.onItemClicked(item)
    }

    class ListViewHolder(
        itemView: View,
        private val adapter: WeakReference<PodcastDetailAdapter>,
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Nullable because the row layout may lack these views; updatePlayableImage returns early
         * without an icon.
         */
        private val ibFav: ImageButton? = itemView.findViewById(R.id.ib_icon_fav)
        private val ivIcon: ImageView? = itemView.findViewById(R.id.iv_icon)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        private val tvSubtitle: TextView = itemView.findViewById(R.id.tv_subtitle)

        init {
            ibFav?.setOnClickListener(this)
            itemView.setOnClickListener(this)

            FSWrapper.unmask(tvTitle)
            FSWrapper.unmask(tvSubtitle)
        }

        override fun onClick(v: View?) {
            val adapter = adapter.get()

            val index = bindingAdapterPosition
            // bindingAdapterPosition is NO_POSITION while an update is pending or after removal,
            // so such a tap, or one after the adapter is collected, is ignored.
            if (adapter != null && index != RecyclerView.NO_POSITION) {
                when (v!!.id) {
                    itemView.id -> adapter.onViewHolderItemClicked(index)
                }
            }
        }

        fun bind(item: PodcastEpisode, placeholder: Drawable) {
            val tvTitle = tvTitle
            val tvSubtitle = tvSubtitle

            val adapter = adapter.get()
            // Null when the adapter is gone or no location was found; getSubTitle receives it as
            // is.
            val location = adapter?.location
            val name: String = item.title
            val subName: String = item.getSubTitle(location)

            tvTitle.text = name
            tvSubtitle.text = subName

            updatePlayableImage(item.imageURL, placeholder)
        }

        private fun updatePlayableImage(
            imageUrl: String,
            placeholder: Drawable,
        ) {
            if (ivIcon == null) return

            val picasso = Picasso.get()
            // Cancelling first stops a late load for an earlier item from landing in this recycled
            // view; the placeholder shows at once and stays when the URL is empty.
            picasso.cancelRequest(ivIcon)
            ivIcon.setImageDrawable(placeholder)
            if (imageUrl.isNotEmpty()) {
                picasso
                    .load(imageUrl)
                    .tag(itemView.context)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(ivIcon)
            }
        }
    }

    override fun injectNativeAds(
        context: Context,
        items: List<Any>,
    ): List<ItemNativeAdUnion<Any>> {
        // A factory rather than one ad, so injectAdsOnList can build ad views as it needs them.
        val provideNative = {
            AdvancedNativeAd(context).apply { setLayoutResource(R.layout.v_best_native_ad_small_v4) }
        }
        // Ad span size and interval come from integer resources, so they can differ by
        // configuration.
        return injectAdsOnList(
            provideNative,
            items,
            getAdSpanSize(context.resources),
            context.resources.getInteger(R.integer.v_best_span_ad_interval),
        )
    }

    override fun getContentSpanSize(resources: Resources): Int {
        return resources.getInteger(R.integer.v_best_span_item_list)
    }

    override fun getAdSpanSize(resources: Resources): Int {
        return resources.getInteger(R.integer.v_best_span_ad_list)
    }

    companion object {
        /**
         * The only content view type.
         */
        private const val CONST_ITEM = 0b1
    }
}
