/*
 * Lists the user's favourites as rows that can be dragged into a new order or deleted, and keeps
 * the edited list for the caller to read back. Each ViewHolder sends delete clicks and drag-handle
 * touches to the UserActions listener. The caller then applies them through deleteItem and
 * moveItem, which change the private list and notify the RecyclerView. All rows share one
 * placeholder and one location snapshot for their subtitles.
 */
package com.tordato.countryradios.screens.reorderfavorites

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.UserLocation
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.CrItemReorderFavoritesBinding
import com.squareup.picasso.Picasso
import java.util.Collections

class ReorderFavoritesAdapter(
    context: Context,
    private val listener: UserActions,
    private val getLocation: GetLastLocationAny = GetLastLocationAny
) : RecyclerView.Adapter<ReorderFavoritesAdapter.ViewHolder>() {

    interface UserActions {
        fun onDelete(objectId: Long, position: Int)
        fun onDragStart(holder: ViewHolder)
    }

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * checkNotNull throws IllegalStateException at construction if the drawable cannot be loaded.
     */
    private val itemPlaceholder: Drawable = checkNotNull(
        AppCompatResources.getDrawable(
            context,
            R.drawable.mytuner_vec_placeholder_stations
        )
    )

    private var mutableItems: MutableList<UserSelectedEntity> = mutableListOf()
    /**
     * Read once here and again only when items is set, so every row bound in between shows its
     * subtitle for the same location.
     */
    private var location: UserLocation? = getLocation()

    /**
     * Reading returns a copy, so later edits do not change a list already handed out; setting
     * copies the input and redraws every row.
     */
    var items: List<UserSelectedEntity>
        get() = mutableItems.toList()
        set(value) {
            mutableItems = value.toMutableList()
            location = getLocation() // Update location
            notifyDataSetChanged()
        }

    fun deleteItem(position: Int) {
        // Throws IndexOutOfBoundsException for a position outside 0 until itemCount.
        mutableItems.removeAt(position)
        notifyItemRemoved(position)
    }

    fun moveItem(fromPosition: Int, toPosition: Int) {
        // Swaps the two entries rather than shifting the ones between them; for adjacent positions
        // such as 2 and 3, both give the same order.
        Collections.swap(mutableItems, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun getItemCount() = mutableItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = CrItemReorderFavoritesBinding.inflate(layoutInflater, parent, false)
        return ViewHolder(binding, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mutableItems[position], itemPlaceholder, location)
    }

    class ViewHolder(private val binding: CrItemReorderFavoritesBinding, private val userActions: UserActions) : RecyclerView.ViewHolder(binding.root) {

        fun bind(favorite: UserSelectedEntity, placeholder: Drawable, location: UserLocation?) {
            val selectable = favorite.selectable

            binding.title.text = selectable.title
            binding.subtitle.text = selectable.getSubTitle(location)

            // Radio Image
            updateIcon(selectable, placeholder)

            // Delete button
            binding.delete.setOnClickListener {
                // The position is read at click time, so it reflects moves and removals made after
                // binding; NO_POSITION means the row is leaving the list.
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    userActions.onDelete(selectable.objectId, bindingAdapterPosition)
                }
            }

            // Move listener
            binding.dragHandle.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    userActions.onDragStart(this)
                }

                // Returning false leaves the touch unconsumed, so the view's other touch handling
                // still runs.
                false
            }
        }

        fun updateIcon(selectable: UserSelectable, placeholder: Drawable) {
            val picasso = Picasso.get()
            // Views are recycled, so an earlier row's image request is cancelled before it can
            // load into this icon.
            picasso.cancelRequest(binding.icon)
            binding.icon.setImageDrawable(placeholder)

            // With an empty URL, the row keeps the placeholder.
            if (selectable.imageURL.isNotEmpty()) {
                picasso
                    .load(selectable.imageURL)
                    .placeholder(placeholder)
                    .into(binding.icon)
            }
        }
    }

}
