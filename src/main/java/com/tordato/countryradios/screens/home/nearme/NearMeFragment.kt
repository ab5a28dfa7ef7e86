/*
 * Shows nearby radio stations in a list or grid, driven by NearMeViewModel's uiState, which render
 * turns into loading, permission-prompt, error or list views. Location permission can be requested
 * in three ways: from the message button, from a snackbar shown when a list loaded without
 * permission, or automatically on resume when remote config asks for it. The permission result
 * logs analytics and may reload the list and open app settings. Between onStart and onStop the
 * fragment is connected to the media service, broadcasts and purchase events, each of which can
 * refresh or reload the list. Playback updates are kept in isPlaying and currentPlayable so the
 * adapter can highlight the playing item, including after a new list arrives.
 */
package com.tordato.countryradios.screens.home.nearme

import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.ituner.MyApplication
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.weak
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
import com.garlano.ituner.location.MytunerLocationManager
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.base.ui.SnackbarUtils
import com.tordato.countryradios.databinding.CrFragmentNearMeBinding
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupLocation
import com.tordato.countryradios.remoteconfig.nearme.shouldRequestLocationPermission
import com.tordato.countryradios.remoteconfig.nearme.toAnalytics
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.main.MainActivityViewModel
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference

class NearMeFragment : Fragment() {

    /**
     * Set in onCreateView and never cleared, so every use assumes onCreateView has already run and
     * refers to the latest view.
     */
    private lateinit var binding: CrFragmentNearMeBinding

    val viewModel: NearMeViewModel by viewModels { NearMeViewModel.Factory() }
    /**
     * Created in configureRecyclerView and set to null when the view is destroyed, so every use
     * goes through a null check and late callbacks leave it untouched.
     */
    private var itemsAdapter: HomeTabItemAdapter? = null

    private val activityViewModel: MainActivityViewModel by activityViewModels()

    /**
     * At most one hint snackbar is kept here, because showLocationSnackbar dismisses the previous
     * one before replacing it.
     */
    var nearMeSnackbar: Snackbar? = null

    /**
     * Lazy, so the application singletons are only read on first use.
     */
    private val billingModule: BillingModule by lazy { MyApplication.getInstance().billingModule }
    private val uiRemoteConfig: CountryRadiosUIRemoteConfig by lazy { CountryRadiosApplication.instance.uiRemoteConfig }

    /**
     * Recomputed on each access, so a changed remote config value or usage count takes effect on
     * the next onResume.
     */
    val showLocationPopupAtStart
        get() = uiRemoteConfig.showNearMePermission().shouldRequestLocationPermission(
            NearMePopupLocation.SHOW_AT_TAB_NEAR_ME,
            CountryRadiosApplication.instance.appUsageTrackerModule
        )
    /**
     * Used only after a permission result, to decide whether to load without location and send the
     * user to the system settings.
     */
    val isLocationPopupDisabled
        get() = uiRemoteConfig.showNearMePermission().doNotShow

    /**
     * Limits the automatic request to one per start: onResume clears it after asking and onStop
     * sets it again, so a resume with no stop in between does not ask twice.
     */
    private var allowLocationRequest = true
    private var fsPage: FSWrapperPage? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CrFragmentNearMeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fsPage = FSWrapper.page("Near Me")

        // The same button serves the first-time and retry states (render sets its label). Without
        // permission it asks for it; with permission it reloads using the location.
        binding.btnFirstTime.setOnClickListener {
            if (!hasLocationPermission()) {
                requestLocation()
            } else {
                viewModel.loadItems(true)
            }
        }

        // The adapter must exist before updateAdapterLayout, which returns early without it, and
        // before the first render pushes items into it.
        configureRecyclerView()
        updateAdapterLayout()
        observeViewModel()

        // Subscribe to some media button events, to change play/pause state
        mediaBrowserConnection = MyMediaBrowserConnection(
            requireContext(), MediaService2::class.java
        ).apply {
            // Both listeners hold the fragment weakly and return early once it is gone, so the
            // connection does not keep the fragment alive.
            val fragmentRef = this@NearMeFragment.weak
            setConnectionListener(ConnectionListener(fragmentRef))
            addMediaControllerListener(DataListener(fragmentRef))
        }

        // Load items, using the location only if the permission is granted
        viewModel.loadItems(hasLocationPermission())
    }

    override fun onStart() {
        super.onStart()

        // Connect, receiver registration and purchase listener are paired with their removal in
        // onStop, so these events only reach the fragment while it is started.
        mediaBrowserConnection?.connect()
        EventsHelper.registerReceiver(
            requireContext(),
            eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED",
            "com.garlano.mytuner.location.LOCATION_UPDATED",
        )

        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onResume() {
        super.onResume()

        // Paired with ended() in onPause, so the page is marked active only while resumed.
        fsPage?.started()

        // On the first resume after a start with the config enabled, this requests permission and
        // clears the flag; a later resume before onStop skips it.
        if (showLocationPopupAtStart && allowLocationRequest) {
            requestLocation()
            allowLocationRequest = false
        }
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    override fun onStop() {
        super.onStop()

        allowLocationRequest = true

        mediaBrowserConnection?.disconnect()
        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)
        billingModule.removePurchaseListener(purchaseListener)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Request code used by requestLocation()
        if (requestCode == 30583) {
            // Passes the result to the location manager before this fragment does its own
            // handling.
            MytunerLocationManager.onRequestPermissionsResult(
                requireActivity(), permissions, grantResults
            )

            CountryRadiosApplication.instance.analyticsManager.apply {
                val uiConfigLocationRequest = uiRemoteConfig.showNearMePermission()
                // Logs granted for coarse or fine permission, and rejected only when a rationale
                // is needed; in any other case no event is logged.
                if (MytunerLocationManager.hasCoarseOrFinePermission(requireActivity())) {
                    permissionLocationGranted(
                        uiConfigLocationRequest.popupLocation.toAnalytics()
                    )
                } else if (MytunerLocationManager.needsAnyPermissionRationale(requireActivity())) {
                    permissionLocationRejected(
                        uiConfigLocationRequest.popupLocation.toAnalytics()
                    )
                }
            }

            if (hasLocationPermission()) {
                dismissNearMeSnackbar()
            }

            // If permission is still missing and the popup is disabled in config, this loads the
            // list without location and opens this app's settings page so the user can grant it
            // there.
            if (!hasLocationPermission() && isLocationPopupDisabled) {
                viewModel.loadItems(false)

                openLocationSettings()
            }
        }
    }

    private fun configureRecyclerView() = with(binding) {
        // Items do not change the list's size, and up to 30 off-screen item views are cached.
        rvList.setHasFixedSize(true)
        rvList.setItemViewCacheSize(30)

        itemsAdapter = PlayableAdapters.bindHomeTabItemAdapter(requireContext(), rvList).apply {
            this.onItemActionListener = (object : HomeTabItemAdapter.OnItemActionListener<Radio> {
                override fun onItemClicked(item: Radio) {
                    // Formats to the fixed source tag HOMETAB:NEAR_ME, which is passed with the
                    // click.
                    val source = "HOMETAB:%s".format("NEAR_ME")
                    activityViewModel.userClickedItem(item, source)
                }

                override fun onFavoriteClicked(item: Radio) {
                    viewModel.toggleFavorite(item)
                }

                override fun onItemLongClicked() { }
            })
        }
        // On view destruction, detaches the listener and destroys the adapter, so nothing holds
        // the old RecyclerView.
        observeOnDestroyView {
            itemsAdapter?.onItemActionListener = (null)
            itemsAdapter?.onDestroy()
            itemsAdapter = null
        }
    }

    private fun updateAdapterLayout() {
        // Returns early before the adapter is created or after it is released.
        val itemsAdapter = itemsAdapter ?: return

        // A missing preference defaults to grid mode.
        val isGrid = PreferencesHelpers.getBooleanSetting(
            context, R.string.pref_key_best_list_is_grid, true
        )

        itemsAdapter.isGridModeEnabled = (isGrid)
        itemsAdapter.refreshLayoutForNativeAds(requireContext())
    }

    private fun observeViewModel() {
        // Observing with viewLifecycleOwner means render only runs while a view exists.
        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            render(state)
        }
    }

    fun render(state: NearMeUiState) {
        val context = requireContext()
        // Loading empties the adapter and clears its selection, so stale stations and highlights
        // do not show under the spinner.
        if (state is NearMeUiState.Loading) {
            binding.groupErrorMessage.isVisible = false
            binding.pbLoading.isVisible = true
            binding.rvList.isVisible = false
            binding.tvMessage.text = ""
            itemsAdapter?.let {
                it.setItems(context, emptyList())
                it.updateSelected(false, null)
            }
        } else if (state is NearMeUiState.RequestPermissionFirstTime) {
            binding.pbLoading.isVisible = false
            binding.rvList.isVisible = false
            binding.groupErrorMessage.isVisible = true
            binding.btnFirstTime.setText(R.string.TRANS_CONTINUE)
            binding.tvMessage.setText(R.string.TRANS_NEAR_ME_DESCRIPTION)
        } else if (state == NearMeUiState.FailedLocation) {
            binding.pbLoading.isVisible = false
            binding.rvList.isVisible = false
            binding.groupErrorMessage.isVisible = true
            binding.btnFirstTime.setText(R.string.TRANS_LIST_RETRY)
            binding.tvMessage.setText(R.string.TRANS_HOME_EMPTY_NEAR_ME)

        } else if (state is NearMeUiState.FailedUnknown) {

            binding.groupErrorMessage.isVisible = false
            binding.pbLoading.isVisible = false
            binding.rvList.isVisible = false
            // Only the message text stays visible here; the button label is blanked.
            binding.btnFirstTime.text = ""

            binding.tvMessage.isVisible = true
            binding.tvMessage.setText(R.string.TRANS_LOGIN_ERROR_UNKNOWN)

        } else if (state is NearMeUiState.Success) {
            binding.groupErrorMessage.isVisible = false
            binding.tvMessage.text = ""
            binding.pbLoading.isVisible = false
            itemsAdapter?.let {
                // Only UserSelectable entries reach the adapter, and others are dropped. The
                // stored play state is reapplied so the playing station stays highlighted after a
                // reload.
                it.setItems(context, state.data.filterIsInstance<UserSelectable>())
                it.updateSelected(isPlaying, currentPlayable)
            }
            binding.rvList.isVisible = true

            // A list loaded without permission shows the hint snackbar; once permission exists,
            // any open snackbar is dismissed.
            if (!hasLocationPermission()) {
                showLocationSnackbar()
            } else {
                nearMeSnackbar?.dismiss()
                nearMeSnackbar = null
            }
        }
    }

    /**
     * Only the coarse permission counts here, while the analytics check accepts coarse or fine.
     */
    fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun requestLocation() {
        // The request code must match the one checked in onRequestPermissionsResult, otherwise the
        // result is ignored.
        MytunerLocationManager.triggerLocationUpdate(this, 30583)
    }

    // region Location Snackbar
    fun showLocationSnackbar() {
        // Replaces every occurrence of a fixed word in the hint, ignoring case, with this app's
        // name.
        val messageText = getString(R.string.TRANS_NEAR_ME_HINT)
            .replace("myTuner", getString(R.string.app_name), ignoreCase = true)

        // Dismissing first keeps repeated Success renders from stacking snackbars. The new one is
        // indefinite and its OK action asks for permission again.
        nearMeSnackbar?.dismiss()
        nearMeSnackbar = SnackbarUtils.showAction(
            binding.snackbarRoot,
            messageText,
            Snackbar.LENGTH_INDEFINITE,
            getString(R.string.TRANS_GENERAL_OK),
            { requestLocation() }
        )

        observeOnDestroyView { dismissNearMeSnackbar() }
    }

    fun dismissNearMeSnackbar() {
        nearMeSnackbar?.dismiss()
        nearMeSnackbar = null
    }

    fun openLocationSettings() {
        // The package URI makes the settings intent open this app's own details page.
        val uri: Uri = Uri.fromParts("package", requireContext().packageName, null)
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
    }
    // endregion

    private val purchaseListener = object : BillingModule.PurchaseListener {
        override fun onAppPurchased(purchase: AppSkuPrice?, isRestored: Boolean) {
            // Posts the reload to the main thread, so the view model call and the permission check
            // run there whatever thread the callback uses.
            Handler(Looper.getMainLooper()).post {
                viewModel.loadItems(hasLocationPermission())
            }
        }
    }

    private val eventsReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only these three actions are handled; any other action is ignored.
            when (intent?.action) {
                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> updateAdapterLayout()
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    val isGrid = PreferencesHelpers.getBooleanSetting(
                        this@NearMeFragment.context, R.string.pref_key_best_list_is_grid, true
                    )
                    // In grid mode a selection update does nothing; in list mode every visible
                    // item is redrawn.
                    if (!isGrid) {
                        itemsAdapter?.updateAllViews()
                    }
                }
                "com.garlano.mytuner.location.LOCATION_UPDATED" -> {
                    // A location update reloads the list, using the location only if permission is
                    // granted.
                    viewModel.loadItems(hasLocationPermission())
                }
            }

        }
    }

    // region Play/Pause Subscription

    private var isPlaying: Boolean = false
    /**
     * Last known playback target, written by both listeners and read by render when a new list is
     * shown.
     */
    private var currentPlayable: MediaServiceMediaId? = null

    private var mediaBrowserConnection: MyMediaBrowserConnection? = null

    /**
     * On connect, seeds the play state from the controller's current state. On disconnect, resets
     * it to not playing with no item, then reapplies the selection.
     */
    class ConnectionListener(
        private val nearMeRef: WeakReference<NearMeFragment>,
    ) : MyMediaBrowserConnection.ConnectionListener {
        override fun onConnected(controller: MediaControllerCompat) {
            val fragment = nearMeRef.get() ?: return
            fragment.isPlaying = PlaybackStateUtils.isLoadingOrPlaying(controller.playbackState)
            fragment.currentPlayable = MediaMetadataUtils.fromMetadataToId(controller.metadata)
            fragment.itemsAdapter?.updateSelected(fragment.isPlaying, fragment.currentPlayable)
        }

        override fun onDisconnected() {
            val fragment = nearMeRef.get() ?: return
            fragment.isPlaying = false
            fragment.currentPlayable = null
            fragment.itemsAdapter?.updateSelected(fragment.isPlaying, fragment.currentPlayable)
        }
    }

    /**
     * Each callback updates one of the two play fields and reapplies both, so a metadata change
     * keeps the last playing flag and a state change keeps the last item.
     */
    class DataListener(
        private val nearMeRef: WeakReference<NearMeFragment>,
    ) : MyMediaBrowserConnection.DataListener {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            val fragment = nearMeRef.get() ?: return
            fragment.currentPlayable = MediaMetadataUtils.fromMetadataToId(metadata)
            fragment.itemsAdapter?.updateSelected(fragment.isPlaying, fragment.currentPlayable)
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            val fragment = nearMeRef.get() ?: return
            fragment.isPlaying = PlaybackStateUtils.isLoadingOrPlaying(state)
            fragment.itemsAdapter?.updateSelected(fragment.isPlaying, fragment.currentPlayable)
        }
    }

    // endregion
}
