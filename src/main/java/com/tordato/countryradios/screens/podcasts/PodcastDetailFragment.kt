/*
 * Shows one podcast's details: a header with its description and image, a grid of episodes, and a
 * favorite toggle in the toolbar. The podcast is read from the navigation arguments in
 * onViewCreated, and this must happen before the view model is first touched, because the view
 * model factory requires it. Episode data flows from the view model's detailRequest into render,
 * which switches between the loading, list and message states. From onStart to onStop, a media
 * browser connection sends playback state and the current media id through two weakly held
 * listeners into the adapter's selection highlight. Over that same span, a broadcast receiver
 * refreshes the favorite icon and a purchase listener reloads the data.
 */
package com.tordato.countryradios.screens.podcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.recyclerview.widget.GridLayoutManager
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.fragment.viewBinding
import com.garlano.android.weak
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.base.ui.WrapContentGridLayoutManager
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.databinding.CrFragmentPodcastDetailBinding
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

class PodcastDetailFragment : Fragment() {

    /**
     * Assigned in onViewCreated. onStart and onStop rely on it, which works because onStart always
     * follows view creation.
     */
    lateinit var mediaBrowserConnection: MyMediaBrowserConnection

    /**
     * Cached together with currentPlayable so that each media callback can pass both values to
     * updateSelected, even when only one of them changed.
     */
    private var isPlaying = false
    private var currentPlayable: MediaServiceMediaId? = null
    /**
     * Stays null until onViewCreated reads the arguments, and stays null if no arguments were
     * given.
     */
    private var podcast: Podcast? = null
    private var fsPage: FSWrapperPage? = null

    private var episodesAdapter: PodcastDetailAdapter? = null
    private var favoriteIcon: MenuItem? = null

    private val analyticsManager: AnalyticsManager2 by lazy { MyApplication.getInstance().analyticsManager }
    val favoritesUseCase: RecentFavoritesUseCase by lazy {
        RecentFavoritesUseCase(UserContentRepository(), PodcastsRepository, analyticsManager)
    }

    /**
     * Looked up on every access rather than cached.
     */
    val daoSession: DaoSession get() = MyApplication.getInstance().daoSession

    /**
     * Created lazily on first access. requireNotNull throws if podcast is still null at that
     * moment, so nothing may read viewModel before onViewCreated has parsed the arguments.
     */
    val viewModel: PodcastDetailViewModel by viewModels {
        PodcastDetailViewModel.Factory(requireNotNull(podcast))
    }
    var binding: CrFragmentPodcastDetailBinding by viewBinding()
    private val billingModule: BillingModule by lazy { MyApplication.getInstance().billingModule }

    // ----------------------------------------------------------------------------
    // * | LIFECYCLE
    // ----------------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CrFragmentPodcastDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Get podcast from arguments
        arguments?.let { podcast = PodcastDetailFragmentArgs.fromBundle(it).argPodcast }

        //Fullstory initialization
        fsPage = FSWrapper.page("Podcast Detail") {
            // Page properties are only attached when a podcast is present.
            podcast?.let { podcast ->
                put("podcastId", podcast.id)
                put("podcastName", podcast.name)
            }
        }

        // UI Init
        initToolbar()
        initInformationHeader()
        initRecyclerView()

        // Observe podcast detail data
        viewModel.detailRequest.observe(viewLifecycleOwner) {
            render(it)
        }

        // A new connection is built for each view. The listeners reach the fragment only through
        // weak references, so the connection holding them does not keep the fragment reachable.
        mediaBrowserConnection = MyMediaBrowserConnection(requireContext(), MediaService2::class.java).apply {
            setConnectionListener(ConnectionListener(weak(this@PodcastDetailFragment)))
            addMediaControllerListener(DataListener(weak(this@PodcastDetailFragment)))
        }

        maskFullStoryElements()
    }

    override fun onStart() {
        super.onStart()

        // Paired with disconnect in onStop, so playback updates arrive only while the fragment is
        // started.
        mediaBrowserConnection.connect()

        // Register to events
        EventsHelper.registerReceiver(requireContext(),
                eventsReceiver,
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE")

        // Removed again in onStop, which keeps registration symmetric with the connection and the
        // receiver.
        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onResume() {
        super.onResume()
        fsPage?.started()
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    override fun onStop() {
        super.onStop()

        mediaBrowserConnection.disconnect()

        // Unregister to events
        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)

        billingModule.removePurchaseListener(purchaseListener)
    }

    // ----------------------------------------------------------------------------
    // * | UI LOGIC
    // ----------------------------------------------------------------------------

    private fun initToolbar() {
        binding.toolbar.apply {
            // Inflate menu items (buttons)
            inflateMenu(R.menu.v_podcast_menu)

            setNavigationIcon(R.drawable.cr_grid_action_back)
            setNavigationOnClickListener { v -> Navigation.findNavController(v).navigateUp() }

            title = podcast?.title
            isVisible = true

            val itemFavorite = binding.toolbar.menu.findItem(R.id.action_favorite)
            // toggleFavoriteSync returns the new favorite state, and that value drives the icon
            // directly. Returning true marks the click as consumed.
            itemFavorite.setOnMenuItemClickListener {
                podcast?.let { podcast ->
                    refreshFavoriteIcon(
                            favoritesUseCase.toggleFavoriteSync(podcast))
                }
                true
            }
            // Clears the stored menu item when the view goes away, after which refreshFavoriteIcon
            // does nothing.
            observeOnDestroyView { favoriteIcon = null }
            favoriteIcon = itemFavorite
            // Sets the initial icon state from the database before any toggle.
            refreshFavoriteIcon(UserSelectedEntityQueries.isFavorite(daoSession, podcast))
        }

        enableToolbarTitleMarquee()
    }

    /**
     * Takes the first TextView child of the toolbar as the title. The marquee only scrolls while
     * the view is selected, and a repeat limit of -1 makes it scroll indefinitely.
     */
    fun enableToolbarTitleMarquee() {
        binding.toolbar.children
                .filterIsInstance<TextView>()
                .firstOrNull()
                ?.apply {
                    isSingleLine = true
                    ellipsize = TextUtils.TruncateAt.MARQUEE
                    isSelected = true
                    marqueeRepeatLimit = -1
                }
    }

    /**
     * With no podcast, the description is cleared and the whole header is hidden instead of
     * showing empty fields.
     */
    fun initInformationHeader() {
        podcast?.apply {
            binding.tvPodcastDescription.text = description
            Picasso.get()
                .load(imageURL)
                .fit()
                .centerCrop()
                .into(binding.ivPodcastIcon)
        } ?: run {
            // Clear TextView
            binding.tvPodcastDescription.text = ""
            // Hide header info
            binding.headerLayout.isVisible = false
        }
    }

    private fun initRecyclerView() {
        // RecyclerView & Adapter
        val glm = WrapContentGridLayoutManager(requireContext(), resources.getInteger(R.integer.v_best_span_total))
        glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Each cell's span comes from the adapter. It falls back to 0 once the adapter has
                // been cleared on view destruction.
                return episodesAdapter?.getSpanSize(requireContext().resources, position) ?: 0
            }
        }
        episodesAdapter = PodcastDetailAdapter(requireContext()).apply {
            // Set adapter listener
            onItemActionListener = (object : PodcastDetailAdapter.OnItemActionListener {
                override fun onItemClicked(item: PodcastEpisode) {
                    // Clicks are ignored while no controller is connected. Otherwise the episode
                    // is played by its media id, and the use case runs in the view's lifecycle
                    // scope, so it is cancelled if the view is destroyed.
                    mediaBrowserConnection.mediaController?.let { controller ->
                        controller.transportControls?.playFromMediaId(item.mediaID, null)
                        viewLifecycleOwner.lifecycleScope.launch { ClickedPlayUseCase(CountryRadiosApplication.instance)() }
                    }
                }
            })
        }
        // Releases the adapter with the view so that a recreated view builds a fresh one.
        observeOnDestroyView {
            episodesAdapter?.onDestroy()
            episodesAdapter = null
        }
        binding.rvEpisodes.layoutManager = glm
        binding.rvEpisodes.adapter = episodesAdapter
    }

    private fun render(requestState: AppAsyncRequest<PodcastDetailData>) {
        val context = requireContext()

        // Loading leaves the adapter's items untouched, so a previous list stays on screen behind
        // the progress bar.
        when (requestState) {
            is AppAsyncRequest.Loading -> {
                binding.pbLoading.isVisible = true
                binding.tvMessage.isVisible = false
            }

            is AppAsyncRequest.Success -> {
                val data = requestState.data

                val episodes = data.episodes

                binding.tvPodcastDescription.text = data.description

                // A null list is passed as empty, which clears any episodes shown before.
                episodesAdapter?.setItems(context, episodes.orEmpty())

                binding.pbLoading.isVisible = false
                binding.tvMessage.apply {
                    // Null episodes mean the load failed, while an empty list means the podcast
                    // has no episodes. For example, emptyList() shows the empty text, null shows
                    // the network error, and both make the message visible. A non-empty list hides
                    // it.
                    text = if (episodes == null) {
                        getString(R.string.TRANS_NETWORK_ERROR)
                    } else {
                        getString(R.string.TRANS_PODCASTS_EPISODES_EMPTY)
                    }
                    isVisible = episodes.isNullOrEmpty()
                }
            }

            is AppAsyncRequest.Failed -> {
                // The adapter is not cleared here, so episodes from an earlier success stay
                // visible under the error message.
                binding.pbLoading.isVisible = false

                binding.tvMessage.text = getString(R.string.TRANS_NETWORK_ERROR)
                binding.tvMessage.isVisible = true
            }
        }
    }

    fun refreshFavoriteIcon(isPodcastFavorite: Boolean) {
        val icon = if (isPodcastFavorite) {
            R.drawable.cr_grid_action_favorite_filled
        } else {
            R.drawable.cr_grid_action_favorite
        }
        favoriteIcon?.setIcon(icon)
    }

    // ----------------------------------------------------------------------------
    // * | MEDIA CONTROLLER
    // ----------------------------------------------------------------------------

    class ConnectionListener(val owner: WeakReference<PodcastDetailFragment>) : MyMediaBrowserConnection.ConnectionListener {
        override fun onConnected(mediaController: MediaControllerCompat) {
            owner.get()?.let {
                it.isPlaying = PlaybackStateUtils.isLoadingOrPlaying(mediaController.playbackState)
                it.currentPlayable = MediaMetadataUtils.fromMetadataToId(mediaController.metadata)
                it.episodesAdapter?.updateSelected(it.isPlaying, it.currentPlayable)
            }
        }

        override fun onDisconnected() {
            owner.get()?.let {
                // Reads state from the connection's controller rather than from a parameter, and
                // refreshes the selection the same way onConnected does.
                val controller = it.mediaBrowserConnection.mediaController!!
                it.isPlaying = PlaybackStateUtils.isLoadingOrPlaying(controller.playbackState)
                it.currentPlayable = MediaMetadataUtils.fromMetadataToId(controller.metadata)
                it.episodesAdapter?.updateSelected(it.isPlaying, it.currentPlayable)
            }
        }
    }

    /**
     * Each callback updates only its own half of the cached state and reuses the other half. A
     * metadata change keeps isPlaying, and a playback change keeps currentPlayable.
     */
    class DataListener(val owner: WeakReference<PodcastDetailFragment>) : MyMediaBrowserConnection.DataListener {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            owner.get()?.let {
                it.currentPlayable = MediaMetadataUtils.fromMetadataToId(metadata)
                it.episodesAdapter?.updateSelected(it.isPlaying, it.currentPlayable)
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            owner.get()?.let {
                it.isPlaying = PlaybackStateUtils.isLoadingOrPlaying(state)
                it.episodesAdapter?.updateSelected(it.isPlaying, it.currentPlayable)
            }
        }
    }

    // ----------------------------------------------------------------------------
    // * | PURCHASE LISTENER
    // ----------------------------------------------------------------------------

    private val purchaseListener = object : BillingModule.PurchaseListener {
        override fun onAppPurchased(appSkuPrice: AppSkuPrice?, isLifetime: Boolean) {
            // Posted to the main looper so that loadData runs on the main thread whichever thread
            // delivers the purchase callback. Reloading lets the view model fetch data again after
            // the purchase.
            Handler(Looper.getMainLooper()).post { viewModel.loadData() }
        }
    }

    // ----------------------------------------------------------------------------
    // * | EVENT RECEIVER
    // ----------------------------------------------------------------------------

    private val eventsReceiver = object : BroadcastReceiver() {
        // Only the favorites update action is handled. Other actions, and intents without an
        // action, are ignored.
        override fun onReceive(context: Context, intent: Intent) {
            intent.action?.let {
                when (it) {
                    "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                        // Re-reads the favorite state from the database, so the icon follows
                        // changes made anywhere else in the app.
                        refreshFavoriteIcon(UserSelectedEntityQueries.isFavorite(daoSession, podcast))
                    }
                }
            }
        }
    }

    /**
     * Marks the toolbar, the podcast image and the description as unmasked for the FullStory
     * session recording.
     */
    private fun maskFullStoryElements() {
        with(FSWrapper) {
            unmask(binding.toolbar)
            unmask(binding.ivPodcastIcon)
            unmask(binding.tvPodcastDescription)
        }
    }
}
