/*
 * Shows the user's favorites as a list or grid inside a parent screen, sharing its
 * FavoritesRecentsViewModel with that parent through the parent-scoped viewModels owner. Favorites
 * arrive as AppAsyncRequest updates, and render switches the progress bar, empty message and edit
 * button to match each state. Player-state updates are cached in two fields, so the playing item
 * can be highlighted again whenever render replaces the adapter's items. Generic events either
 * reapply the saved layout preference or ask the view model to reload. onViewCreated must build
 * the adapter before it registers observers, because every observer writes to it.
 */
package com.tordato.countryradios.screens.favoritesrecents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.garlano.fullstory.FSWrapper
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R
import com.tordato.countryradios.base.ui.SnackbarUtils
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.screens.common.UiGenericEvent
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.main.MainActivityViewModel
import kotlinx.coroutines.launch

class FavoritesFragment : Fragment() {

    private lateinit var analyticsManager: AnalyticsManager2

    private lateinit var listTitle: TextView
    private lateinit var editFavorites: Button
    private lateinit var emptyMessage: TextView
    private lateinit var pbLoading: ProgressBar
    private lateinit var resultsShortList: RecyclerView
    private lateinit var adapter: HomeTabItemAdapter

    val activityViewModel: MainActivityViewModel by activityViewModels()

    // Shared with the parent fragment that hosts the favorites and recents lists
    internal val viewModel: FavoritesRecentsViewModel by viewModels(ownerProducer = { requireParentFragment() })

    /**
     * Last player state seen; render reuses it after loading items, because the player-state
     * observer does not fire again on a reload.
     */
    private var isPlaying: Boolean = false
    private var currentPlayable: MediaServiceMediaId? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cr_fragment_playables_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analyticsManager = MyApplication.getInstance().analyticsManager

        listTitle = view.findViewById(R.id.listTitle)
        editFavorites = view.findViewById(R.id.editList)
        emptyMessage = view.findViewById(R.id.emptyMessage)
        pbLoading = view.findViewById(R.id.pbLoading)

        listTitle.text = getString(R.string.TRANS_HOME_HEADER_FAVORITES)

        // Must run before the observers below, since they use the lateinit adapter and would throw
        // if it were not set yet.
        initRecyclerView()

        editFavorites.setOnClickListener {
            findNavController().navigate(FavoritesRecentsFragmentDirections.actionGlobalToReorderFavorites())
        }

        // Observing on viewLifecycleOwner stops updates once the view is destroyed, so the
        // lateinit views are never touched after that.
        viewModel.favorites.observe(viewLifecycleOwner) { render(it) }
        viewModel.playerState.observe(viewLifecycleOwner) {
            isPlaying = it.isPlaying
            currentPlayable = it.currentPlayable
            adapter.updateSelected(isPlaying, currentPlayable)
        }
        viewModel.genericEvent.observe(viewLifecycleOwner) {
            when (it) {
                is UiGenericEvent.ListPresentationTypeChanged -> listFormatChanged()
                is UiGenericEvent.UserSelectableChanged -> viewModel.reloadFavorites()
            }
        }

        maskFullStoryElements()
    }

    private fun initRecyclerView() {
        // requireView() works here only because this is called from onViewCreated, once the view
        // exists.
        resultsShortList = requireView().findViewById(R.id.resultsShortList)

        adapter = PlayableAdapters.bindHomeTabItemAdapter(requireContext(), resultsShortList)
        adapter.onItemActionListener = (object : HomeTabItemAdapter.OnItemActionListener<UserSelectable> {
            override fun onItemClicked(item: UserSelectable) {
                activityViewModel.userClickedItem(item, "FAVORITES")
            }

            override fun onFavoriteClicked(item: UserSelectable) {
                // toggleFavorite suspends, so it runs in lifecycleScope; its result is true when
                // the item was added and false when it was removed.
                lifecycleScope.launch {
                    val added = viewModel.toggleFavorite(item)
                    // The view may be gone by the time the coroutine resumes, so the snackbar is
                    // shown only if it still exists.
                    view?.let { root ->
                        if (!added) {
                            // Appears only after a removal; its undo action calls
                            // onFavoriteClicked again, which toggles the same item back into the
                            // favorites.
                            SnackbarUtils.showAction(
                                root,
                                getString(R.string.TRANS_FAVORITE_DELETED),
                                10000,
                                getString(R.string.TRANS_FAVORITE_DELETED_UNDO),
                                { onFavoriteClicked(item) }
                            )
                        }
                    }
                }
            }

            // A long press opens the same reorder screen as the edit button.
            override fun onItemLongClicked() {
                findNavController().navigate(FavoritesRecentsFragmentDirections.actionGlobalToReorderFavorites())
            }
        })

        // Applies the saved layout once on setup; later ListPresentationTypeChanged events call
        // this again.
        listFormatChanged()
    }

    fun listFormatChanged() {
        // An unset preference counts as true, so the grid layout is the default.
        val shouldDisplayGrid = PreferencesHelpers.getBooleanSetting(context, R.string.pref_key_best_list_is_grid, true)
        adapter.isGridModeEnabled = (shouldDisplayGrid)
        adapter.refreshLayoutForNativeAds(requireContext())
    }

    fun render(request: AppAsyncRequest<List<UserSelectable>>) {
        val context = requireContext()
        when (request) {
            is AppAsyncRequest.Loading -> {
                editFavorites.visibility = View.GONE
                emptyMessage.visibility = View.GONE
                pbLoading.visibility = View.VISIBLE
            }
            is AppAsyncRequest.Success -> {
                // The edit button and the empty message are exclusive: 0 items shows only the
                // message, and 3 items shows only the button.
                editFavorites.visibility = if (request.data.isEmpty()) View.GONE else View.VISIBLE
                emptyMessage.visibility = if (request.data.isEmpty()) View.VISIBLE else View.GONE
                pbLoading.visibility = View.GONE
                adapter.setItems(context, request.data)
                // setItems replaces the rows, so the playing item is marked again from the cached
                // player state.
                adapter.updateSelected(isPlaying, currentPlayable)
            }
            is AppAsyncRequest.Failed -> {
                editFavorites.visibility = View.GONE
                emptyMessage.visibility = View.VISIBLE
                pbLoading.visibility = View.GONE
                adapter.setItems(context, emptyList())
                adapter.updateSelected(isPlaying, currentPlayable)
            }
            else -> {}
        }
    }

    /**
     * Only the title, the edit button and the empty message are unmasked through FSWrapper; the
     * list rows are left as they are.
     */
    private fun maskFullStoryElements() {
        FSWrapper.unmask(listTitle)
        FSWrapper.unmask(editFavorites)
        FSWrapper.unmask(emptyMessage)
    }
}
