/*
 * Lists regions in a RecyclerView, one row per region with its name and a formatted station count,
 * and passes row taps to an optional listener. Each view holder keeps only a weak reference to its
 * adapter, and on a click it reads the row's current bound position and looks up that index in the
 * adapter's list. setItems replaces the whole list, reporting every old row as removed and then
 * every new row as inserted.
 */
package com.tordato.countryradios.screens.regions

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garlano.android.weak
import com.garlano.fullstory.FSWrapper
import com.garlano.ituner.repositories.model.RegionData
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.CrRegionsItemBinding
import java.lang.ref.WeakReference

class RegionsListAdapter: RecyclerView.Adapter<RegionsListAdapter.RegionsListViewHolder>() {

    interface ItemClickedListener {
        fun onItemClicked(region: RegionData, position: Int)
    }

    private var regions: List<RegionData> = emptyList()
    var itemClickListener: ItemClickedListener? = null

    class RegionsListViewHolder(val binding: CrRegionsItemBinding, val owner: WeakReference<RegionsListAdapter>) : RecyclerView.ViewHolder(binding.root) {
        init {
            itemView.setOnClickListener {
                // A tap can arrive while the row is not bound, for example during removal;
                // NO_POSITION would otherwise index the list at -1.
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                // If the adapter has already been garbage collected, the tap is dropped.
                owner.get()?.let { adapter ->
                    val pos = bindingAdapterPosition
                    adapter.itemClickListener?.onItemClicked(adapter.regions[pos], pos)
                }
            }

            FSWrapper.unmask(itemView)
        }

        fun bind(regionData: RegionData) {
            binding.regionTitle.text = regionData.name
            // The count is turned into text before formatting, so 12 stations fills the
            // placeholder with "12".
            binding.regionStationsCount.text = itemView.context.getString(
                R.string.TRANS_COUNT_LABEL_STATIONS,
                regionData.stationsCount.toString()
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionsListViewHolder {
        val binding = CrRegionsItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return RegionsListViewHolder(binding, this.weak)
    }

    override fun getItemCount(): Int = regions.size

    override fun onBindViewHolder(holder: RegionsListViewHolder, position: Int) {
        holder.bind(regions[position])
    }

    fun setItems(items: List<RegionData>){
        val oldItemsCount = regions.size
        // The removal is reported before the list is swapped, so 5 old and 3 new items give
        // removal of rows 0 to 4, then insertion of rows 0 to 2.
        notifyItemRangeRemoved(0, oldItemsCount)
        regions = items
        notifyItemRangeInserted(0, items.size)
    }
}
