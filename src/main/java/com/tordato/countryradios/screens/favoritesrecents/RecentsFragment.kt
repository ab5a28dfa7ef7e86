/*
 * Shows the recents list inside a parent fragment, using that parent's view model for data, player
 * state and events, and the activity's view model for item clicks. onViewCreated binds the views,
 * builds the adapter and then observes three streams: recents requests go to render, player state
 * marks the playing item, and generic events either redo the list layout or reload recents. The
 * adapter is assigned in initRecyclerView before any observer is registered, because every
 * observer path uses it. The last player state is cached in fields so each render can reapply the
 * selection after setting new items.
 */
package com.tordato.countryradios.screens.favoritesrecents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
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

class RecentsFragment : Fragment() {

    // Views
    private lateinit var listTitle: TextView
    private lateinit var resultsShortList: RecyclerView
    private lateinit var emptyMessage: TextView
    private lateinit var pbLoading: ProgressBar

    private val activityViewModel: MainActivityViewModel by activityViewModels()

    // Use the parent fragment's viewModel
    private val viewModel: FavoritesRecentsViewModel by viewModels(ownerProducer = {
        requireParentFragment()
    })

    // Analytics
    private lateinit var analyticsManager: AnalyticsManager2
    private lateinit var adapter: HomeTabItemAdapter
    /**
     * Cached from the last player state; until one arrives, render passes false and null to the
     * adapter.
     */
    private var isPlaying = false
    private var currentPlayable: MediaServiceMediaId? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cr_fragment_playables_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listTitle = view.findViewById(R.id.listTitle)
        resultsShortList = view.findViewById(R.id.resultsShortList)
        emptyMessage = view.findViewById(R.id.emptyMessage)
        pbLoading = view.findViewById(R.id.pbLoading)

        // Analytics
        analyticsManager = MyApplication.getInstance().analyticsManager

        listTitle.text = getString(R.string.TRANS_HOME_HEADER_RECENTS)

        initRecyclerView()

        // Observe recents list
        viewModel.recents.observe(viewLifecycleOwner) { request ->
            render(request)
        }

        // Observe player state
        viewModel.playerState.observe(viewLifecycleOwner) { state ->
            isPlaying = state.isPlaying
            currentPlayable = state.currentPlayable
            // Marks the playing item among the current items; items loaded later get the same mark
            // again in render.
            adapter.updateSelected(isPlaying, currentPlayable)
        }

        viewModel.genericEvent.observe(viewLifecycleOwner) { event ->
            if (event is UiGenericEvent.ListPresentationTypeChanged) {
                listFormatChanged()
            } else if (event is UiGenericEvent.UserSelectableChanged) {
                // A user selectable change starts a fresh recents request, whose result comes back
                // through the recents observer into render.
                viewModel.reloadRecents()
            }
        }

        maskFullStoryElements()
    }

    private fun initRecyclerView() {
        adapter = PlayableAdapters.bindHomeTabItemAdapter(requireContext(), resultsShortList)

        adapter.onItemActionListener = (object : HomeTabItemAdapter.OnItemActionListener<UserSelectable> {
            override fun onFavoriteClicked(item: UserSelectable) {
                // Runs in the fragment's scope, not the view's, so the toggle can finish after the
                // view is gone; the null check below guards the snackbar.
                lifecycleScope.launch {
                    val isStar = viewModel.toggleFavorite(item)
                    if (view == null) return@launch

                    // A false result means the item is no longer a favorite. Undo calls this
                    // handler again, which toggles it back; that call returns true, so no second
                    // snackbar appears.
                    if (!isStar) {
                        val snackTitle = getString(R.string.TRANS_FAVORITE_DELETED)
                        val undoText = getString(R.string.TRANS_FAVORITE_DELETED_UNDO)
                        // Undo toggles the favorite back
                        SnackbarUtils.showAction(
                            view!!, snackTitle, 10000, undoText,
                            { onFavoriteClicked(item) }
                        )
                    }
                }
            }

            override fun onItemClicked(item: UserSelectable) {
                activityViewModel.userClickedItem(item, "RECENTS")
            }

            override fun onItemLongClicked() {
            }
        })
        // Applies the saved layout mode once at setup; the same call runs again on a
        // ListPresentationTypeChanged event.
        listFormatChanged()
    }

    private fun listFormatChanged() {
        // Defaults to grid when the preference has never been set.
        val gridEnabled = PreferencesHelpers.getBooleanSetting(context, R.string.pref_key_best_list_is_grid, true)
        adapter.isGridModeEnabled = (gridEnabled)
        adapter.refreshLayoutForNativeAds(requireContext())
    }

    /**
     * Loading hides the empty message and leaves the current items in place. Success shows the
     * message only for an empty list. Failed clears the items and shows the same message, so a
     * failure looks like an empty list.
     */
    private fun render(state: AppAsyncRequest<List<UserSelectable>>) {
        val context = requireContext()
        if (state is AppAsyncRequest.Loading) {
            emptyMessage.visibility = View.GONE
            pbLoading.visibility = View.VISIBLE
        } else if (state is AppAsyncRequest.Success) {
            emptyMessage.visibility = if (state.data.isEmpty()) View.VISIBLE else View.GONE
            pbLoading.visibility = View.GONE
            adapter.setItems(context, state.data)
            adapter.updateSelected(isPlaying, currentPlayable)
        } else if (state is AppAsyncRequest.Failed) {
            emptyMessage.visibility = View.VISIBLE
            pbLoading.visibility = View.GONE
            adapter.setItems(context, listOf<UserSelectable>())
            adapter.updateSelected(isPlaying, currentPlayable)
        }
    }

    /**
     * Unmasks the title and empty message in FSWrapper; the list rows are not unmasked here.
     */
    private fun maskFullStoryElements() {
        FSWrapper.unmask(listTitle)
        FSWrapper.unmask(emptyMessage)
    }
}
