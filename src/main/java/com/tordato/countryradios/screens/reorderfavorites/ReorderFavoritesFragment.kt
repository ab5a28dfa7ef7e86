package com.tordato.countryradios.screens.reorderfavorites

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tordato.countryradios.R
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest

/** Reorders the favourites by dragging their handles and deletes them; the result is saved on "save". */
class ReorderFavoritesFragment : Fragment(R.layout.cr_fragment_reorder_favorites), ReorderFavoritesAdapter.UserActions {

    private val viewModel: ReorderFavoritesViewModel by viewModels()
    private lateinit var adapter: ReorderFavoritesAdapter
    private lateinit var touchHelper: ItemTouchHelper

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.inflateMenu(R.menu.cr_menu_reorder_favorites)
        toolbar.setNavigationOnClickListener { viewModel.cancel() }
        toolbar.setOnMenuItemClickListener {
            viewModel.saveFavorites(viewModel.unsavedDeleteIds.toList(), adapter.items)
            true
        }

        adapter = ReorderFavoritesAdapter(requireContext(), this)
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(recyclerView: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                adapter.moveItem(from.bindingAdapterPosition, to.bindingAdapterPosition)
                viewModel.unsavedFavorites = adapter.items
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            // Only the drag handle starts a drag (onDragStart).
            override fun isLongPressDragEnabled() = false
        })
        touchHelper.attachToRecyclerView(list)

        val progress = view.findViewById<View>(R.id.pbLoading)
        viewModel.favorites.observe(viewLifecycleOwner) {
            progress.isVisible = it is AppAsyncRequest.Loading
            if (it is AppAsyncRequest.Success) {
                // A view made again (after a rotation) shows the order and deletions not saved yet.
                adapter.items = viewModel.unsavedFavorites ?: it.data
            }
        }
        viewModel.uiEvent.observe(viewLifecycleOwner) {
            when (it) {
                is ReorderFavoritesViewModel.UiEvent.CloseScreen -> findNavController().popBackStack()
                is ReorderFavoritesViewModel.UiEvent.SaveError ->
                    Toast.makeText(requireContext(), it.throwable.message ?: it.throwable.toString(), Toast.LENGTH_SHORT).show()
            }
        }
        if (savedInstanceState == null) viewModel.loadFavorites()
    }

    override fun onDelete(objectId: Long, position: Int) {
        viewModel.unsavedDeleteIds.add(objectId)
        adapter.deleteItem(position)
        viewModel.unsavedFavorites = adapter.items
    }

    override fun onDragStart(holder: ReorderFavoritesAdapter.ViewHolder) {
        touchHelper.startDrag(holder)
    }
}
