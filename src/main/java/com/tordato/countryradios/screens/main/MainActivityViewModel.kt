/*
 * Collects main-screen UI actions and deeplink results and hands them to observers through
 * LiveEvent streams, which are exposed only as read-only LiveData. The UI methods post a
 * UserAction directly. The radio and podcast loaders look up data on the IO dispatcher, check
 * favourite status through the shared UserContentRepository and post one result. The two
 * add-to-favourites methods take those results back and mark the item as a favourite through
 * RecentFavoritesUseCase. clearDeeplinkData resets both deeplink streams.
 */
package com.tordato.countryradios.screens.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.MyApplication
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.parsers.model.AppProxyAction
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipData
import com.hadilq.liveevent.LiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivityViewModel : ViewModel() {

    /**
     * Shared by the favourite checks in the loaders and by the use cases built in the
     * add-to-favourites methods; it is created on first access.
     */
    val userContentRepository by lazy { UserContentRepository() }

    private var _userActions: LiveEvent<UserAction?> = LiveEvent()
    val userActions: LiveData<UserAction?> = _userActions.readOnly()
    /**
     * Each case is posted by exactly one of the four UI methods below.
     */
    sealed interface UserAction {
        data class DeeplinkSelectHomeTab(val tabKey: String?) : UserAction
        data class TooltipHighlightHomeTab(val message: String, val type: TooltipData.HighlightHomeTab, val preferenceName: String) : UserAction
        object ClickedSearchBar : UserAction
        data class ClickedItem(val item: NavigationEntityItem, val statisticsOpenSource: String?) : UserAction
    }

    /**
     * The first value of the pair is the statisticsOpenSource passed to loadRadioDeepLink.
     */
    private var _deepLinkPlayRadio: LiveEvent<Pair<String?, RadioDeeplinkInfo>?> = LiveEvent()
    val deepLinkPlayRadio: LiveData<Pair<String?, RadioDeeplinkInfo>?> = _deepLinkPlayRadio.readOnly()

    private var _podcastInfo: LiveEvent<PodcastDeeplinkInfo?> = LiveEvent()
    val podcastInfo: LiveData<PodcastDeeplinkInfo?> = _podcastInfo.readOnly()

    /**
     * Setting value directly must happen on the main thread, and observers receive these nulls, so
     * they must accept a null payload.
     */
    fun clearDeeplinkData() {
        _deepLinkPlayRadio.value = null
        _podcastInfo.value = null
    }

    /**
     * postValue can be called from any thread, but several posts made before the main thread runs
     * are merged, so only the last one is delivered.
     */
    fun deeplinkSelectHomeTab(tabKey: String?) {
        _userActions.postValue(UserAction.DeeplinkSelectHomeTab(tabKey))
    }
    fun showTooltipHomeTab(message: String, type: TooltipData.HighlightHomeTab, preferenceName: String) {
        _userActions.postValue(UserAction.TooltipHighlightHomeTab(message, type, preferenceName))
    }
    fun userClickedSearchBar() {
        _userActions.postValue(UserAction.ClickedSearchBar)
    }
    fun userClickedItem(item: NavigationEntityItem, statisticsOpenSource: String?) {
        _userActions.postValue(UserAction.ClickedItem(item, statisticsOpenSource))
    }

    /**
     * If both the id and the slug are given, for example id 5 and slug "abc", only Radio.get with
     * 5 runs. If the lookup finds nothing, nothing is posted.
     */
    fun loadRadioDeepLink(action: AppProxyAction.PlayRadio, statisticsOpenSource: String?) {
        val radioId = action.eitherRadioID
        val websiteSlug = action.eitherWebsiteSlug
        if (radioId == null && websiteSlug == null) return

        viewModelScope.launch(Dispatchers.IO) {
            val daoSession = MyApplication.getInstance().daoSession

            // The id takes precedence; the slug is only used when there is no id
            val radio =
                (if (radioId != null) Radio.get(daoSession, radioId)
                else websiteSlug?.let { Radio.getBySlug(daoSession, websiteSlug) })
                    ?: return@launch

            // This favourite flag is read once here, so later favourite changes are not reflected
            // in the posted result.
            val isFavorite = userContentRepository.isFavorite(radio)

            _deepLinkPlayRadio.postValue(
                statisticsOpenSource to RadioDeeplinkInfo(id = radio.id, title = radio.title, isFavorite = isFavorite, radio = radio)
            )
        }
    }

    /**
     * Returns the Job so the caller can wait for it or cancel it. A result is posted even when
     * both lookups return null, with podcast null, isFavorite false and the requested id.
     */
    fun loadPodcastInfo(podcastId: Long): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // The local copy is tried first, and getPodcastInfo is used only when that returns
            // null.
            val podcast = PodcastsRepository.getLocalPodcast(podcastId)
                ?: PodcastsRepository.getPodcastInfo(podcastId)

            val isFavorite = podcast?.let { userContentRepository.isFavorite(it) } ?: false

            _podcastInfo.postValue(
                PodcastDeeplinkInfo(id = podcastId, isFavorite = isFavorite, podcast = podcast)
            )
        }
    }

    /**
     * A new use case is built on each call, and when radio is null the coroutine ends without
     * doing anything.
     */
    fun addRadioToFavorites(radioDeeplinkInfo: RadioDeeplinkInfo) = viewModelScope.launch(Dispatchers.IO) {
        RecentFavoritesUseCase(
            userContentRepository = userContentRepository,
            analyticsManager = MyApplication.getInstance().analyticsManager,
            podcastsRepository = PodcastsRepository,
        ).apply {
            radioDeeplinkInfo.radio?.let { setIsFavorite(it, true) }
        }
    }

    /**
     * Same as addRadioToFavorites; a null podcast leaves favourites unchanged.
     */
    fun addPodcastToFavorites(podcastDeeplinkInfo: PodcastDeeplinkInfo) = viewModelScope.launch(Dispatchers.IO) {
        RecentFavoritesUseCase(
            userContentRepository = userContentRepository,
            analyticsManager = MyApplication.getInstance().analyticsManager,
            podcastsRepository = PodcastsRepository,
        ).apply {
            podcastDeeplinkInfo.podcast?.let { setIsFavorite(it, true) }
        }
    }

}
