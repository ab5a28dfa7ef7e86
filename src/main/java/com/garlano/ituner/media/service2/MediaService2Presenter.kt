package com.garlano.ituner.media.service2

import com.garlano.gamesapi.model.GamePlayableType
import com.garlano.gamesapi.repository.GamesStartedItem
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.media.player.LocalRemotePlayer
import com.garlano.ituner.media.player.listeners.PlayerStateListener
import com.garlano.ituner.media.player.listeners.RemoteConnectionListener
import com.garlano.ituner.media.service2.dependencies.audiofocus.AudioFocusManager
import com.garlano.ituner.media.service2.dependencies.crashreporter.CrashReporter
import com.garlano.ituner.media.service2.dependencies.metadata.MetadataResponse
import com.garlano.ituner.media.service2.dependencies.metadata.RxMasterMetadataObservable
import com.garlano.ituner.media.service2.dependencies.metadata.toMusicMetadata
import com.garlano.ituner.media.service2.dependencies.quality.RadioStatisticsRepository
import com.garlano.ituner.media.service2.dependencies.radiobroadcasters.StreamModifier
import com.garlano.ituner.media.service2.dependencies.reachability.ReachabilityVerifier
import com.garlano.ituner.media.service2.dependencies.streams.StreamSelector
import com.garlano.ituner.media.service2.dependencies.timestatistics.UpdatePlayTimeUseCase
import com.garlano.ituner.media.service2.dependencies.unavailable.UnavailableSound
import com.garlano.ituner.media.service2.queue.PlaybackQueueManager
import com.garlano.ituner.media.service2.queue.PlaylistOrigin
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState
import com.garlano.ituner.preference.Preferences
import com.garlano.ituner.repositories.AppContentRepository
import com.garlano.ituner.repositories.PlayableContentRepository
import com.garlano.ituner.usagetracker.AppUsageTrackerModule
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.playables.GetRemoteTopStationsUseCase
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.ituner.usecases.volume.UserVolumeChangedUseCase
import com.garlano.mytuner.dataprovider.db.objects.AppSongEvent
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.StreamWrapper
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Presenter for Playback.
 */
class MediaService2Presenter constructor(
    internal var view: MediaService2View,
    internal val queueManager: PlaybackQueueManager,
    private val playableContentRepository: PlayableContentRepository,
    internal val appContentRepository: AppContentRepository,
    internal val nativePlayer: LocalRemotePlayer,
    private val streamSelector: StreamSelector,
    private val reachabilityVerifier: ReachabilityVerifier,
    internal val crashReporter: CrashReporter,
    private val audioFocusManager: AudioFocusManager,
    internal val recentFavorites: RecentFavoritesUseCase,
    private val unavailableSound: UnavailableSound,
    internal val appUsageTrackerModule: AppUsageTrackerModule,
    private val updatePlayTimeUseCase: UpdatePlayTimeUseCase,
    internal val radioStatisticsRepository: RadioStatisticsRepository,
    private val streamModifier: StreamModifier,
    private val analyticsManager: AnalyticsManager2,
    private val userVolumeChangedUseCase: UserVolumeChangedUseCase,
    private val getRemoteTopStations: GetRemoteTopStationsUseCase,
) : CoroutineScope {

    companion object {
        /**
         * Used as both position and duration in every error view update below.
         */
        private const val UNDEFINED_POSITION: Long = 0
    }

    /**
     * Parent of every coroutine launched through this scope, so cancelling it in onDestroy also
     * cancels their unfinished children.
     */
    private val job = Job()
    /**
     * The getter builds a fresh context on each access, so every bare launch in this class starts
     * on BACKGROUND_DISPATCHER unless a dispatcher is passed explicitly.
     */
    override val coroutineContext: CoroutineContext get() = job + BACKGROUND_DISPATCHER + CoroutineName("PresenterBackground")
    /**
     * Kept in a field so the same listener can be detached and reattached around a player reset.
     */
    private var playerListener: PresenterPlayerListener? = null
    /**
     * Gate checked by processNewMetadata, which runs on Rx io threads, hence atomic. It is set
     * true on subscribe and false on unsubscribe, so emissions that arrive after unsubscribing are
     * dropped.
     */
    internal val acceptMetadata: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set only when the user raised the volume while a playable and metadata were both present. It
     * is cleared on any decrease and by resetVolumeState, and its value goes into each
     * AppSongEvent.
     */
    private val volumeIncreased = AtomicBoolean(false)

    /**
     * The setter mirrors every change to the crash reporter, including a change to null.
     */
    internal var currentPlayable: Playable? = null
        set(value) {
            field = value
            crashReporter.setPlayable(value)
        }

    /**
     * Latest accepted metadata, cleared on unsubscribe. Volume events need it to be non-null, and
     * runPostStreamTasks sends it as the final song event.
     */
    internal var lastReceivedMetadata: MetadataResponse? = null

    /**
     * True after a granted focus request and false again after onPlaybackFinished;
     * runPreStreamTasks asks for focus only while it is false.
     */
    internal var hasFocus: Boolean = false
    internal val onFocusChanged: OnFocusChanged = OnFocusChanged()
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * Non-null while a games play start is registered and not yet ended; gamesReportPlayEnded
     * consumes it once.
     */
    private var gamesStartedItem: GamesStartedItem? = null

    /**
     * Open source given with the latest prepareAndPlay call, passed to reportPlayableBegin when
     * stream selection starts.
     */
    private var statisticsCurrentOpenSource: String? = null
    /**
     * Non-null once a stream has loaded. play() uses null to choose a full stream selection over a
     * resume, so prepareAndPlay, stop, a selection failure and an offline error all clear it,
     * while pause keeps it.
     */
    private var lastLoadedStream: StreamSelector.LoadResult? = null
    /**
     * Time the current stream load began. It is cleared on prepared, pause, stop and selection
     * failure; onError without a network uses it to count failures within 60 seconds of the start.
     */
    private var lastLoadedStreamBegin: Instant? = null

    // ===  SERVICE'S LIFECYCLE == //

    init {
        // Both listeners are attached at construction, so player and remote events reach the
        // presenter from first use.
        configurePlayerObservables()
        nativePlayer.remoteConnectionListener = PresenterRemoteListener()
    }

    /**
     * Focus and metadata are released before the job is cancelled. Both player listeners are
     * cleared before stop and release, so those calls reach the presenter through neither
     * listener, and the stop and release calls run on the caller's thread.
     */
    fun onDestroy() {
        unavailableSound.release()
        audioFocusManager.abandonFocus()
        unsubscribeMetadataEvents()
        job.cancel()
        nativePlayer.remoteConnectionListener = null
        unregisterPlayerListener()
        nativePlayer.stop()
        nativePlayer.release()
    }

    // ==  "PUBLIC" FUNCTIONS  == //

    fun prepareAndPlayFromSearch(query: String) {
        // Search handling is left wholly to playSearchResult, which is given this presenter.
        launch {  playSearchResult(query, this@MediaService2Presenter) }
    }

    /**
     * Resolves a media id to a playable and starts it, replacing the current playable unless it is
     * the same one and is already playing.
     */
    fun prepareAndPlay(mediaId: MediaServiceMediaId, statisticsOpenSource: String?, playlistOrigin: PlaylistOrigin?) {
        launch {
            // An id the repository cannot resolve ends the request silently.
            val targetPlayable = playableContentRepository.getPlayable(mediaId) ?: return@launch
            // Only the player dispatcher's checkPlaying call is asked when the ids match. The
            // request goes ahead when the ids differ or checkPlaying returns false, so asking
            // again for the playable that is already playing does nothing.
            if (currentPlayable?.mediaID != targetPlayable.mediaID || !withContext(NATIVE_PLAYER_DISPATCHER) { checkPlaying(this@MediaService2Presenter) }) {

                // Teardown of the previous playable happens only when there was one.
                if (currentPlayable != null) {
                    currentPlayableWillChange()
                }

                // A null origin leaves the existing queue unchanged, which lets skip calls move
                // within the queue without rebuilding it.
                updatePlaylist(targetPlayable, playlistOrigin)

                currentPlayable = targetPlayable
                statisticsCurrentOpenSource = statisticsOpenSource
                // Clearing the loaded stream makes play() select and load a stream afresh instead
                // of resuming.
                lastLoadedStream = null

                // Checks run in this order: geolocation first, then an unavailable radio, then
                // normal play. Both refusals register a failed games start before the error view
                // is shown.
                if (!AppSettingsManager.isGeolocationPermitted(currentPlayable)) {
                    gamesReportPlayStarted(false, targetPlayable)
                    showGeolocationError()
                } else if (targetPlayable is Radio && targetPlayable.isStatusUnavailable) {
                    gamesReportPlayStarted(false, targetPlayable)
                    playUnavailableWarning(targetPlayable)
                } else {
                    play()
                }
            }
        }
    }

    /**
     * Also serves as resume: with a loaded stream kept by pause it only resumes the player.
     */
    fun play() {
        launch {
            val playable = currentPlayable
            // The geolocation check is repeated because play() can be called directly; after it, a
            // null playable does nothing.
            if (!AppSettingsManager.isGeolocationPermitted(playable)) {
                gamesReportPlayStarted(false, playable)
                showGeolocationError()
            } else playable?.let { playable ->
                runPreStreamTasks()
                val isFavorite = isFavorite(playable)

                // Logged on every radio play, whether a fresh load or a resume.
                if (playable is Radio) analyticsManager.stationPlayed(playable.id)

                 if (lastLoadedStream == null) {
                     // We need: a) select a stream, load the audio and start playback
                     launch(VIEW_DISPATCHER) {
                         // The view is notified on the view dispatcher while stream selection
                         // continues in parallel.
                         notifyPlayStarting(
                             this@MediaService2Presenter,
                             isFavorite
                         )
                     }

                     // Starts the window that onError uses to count early failures.
                     lastLoadedStreamBegin = Instant.now()
                     // The selector receives all URLs of the playable; tryNextStream then loads
                     // from them one at a time.
                     streamSelector.prepare(playable.getUrls())
                     tryNextStream()
                } else {
                     // We need: b) resume playback
                     resumePlayer(playable)
                }
            }
        }
    }

    /**
     * Ends the session with a success statistic and a final song event with actionTaken true, then
     * releases focus and ends the games play. lastLoadedStream is kept, so the next play()
     * resumes.
     */
    fun pause() {
        launch {
            runPostStreamTasks(true)
            unsubscribeMetadataEvents()
            gamesReportPlayEnded(false)
            lastLoadedStreamBegin = null
            val playable = currentPlayable
            val isFavorite = isFavorite(playable)
            // notifyPaused gets the playable and favorite state captured before the hop, not
            // values read later.
            launch(NATIVE_PLAYER_DISPATCHER) {
                notifyPaused(this@MediaService2Presenter, playable, isFavorite)
            }
        }
    }

    /**
     * Unlike pause, clears lastLoadedStream, so the next play() selects a stream again.
     */
    fun stop() {
        launch {
            runPostStreamTasks(true)
            unsubscribeMetadataEvents()
            gamesReportPlayEnded(false)
            lastLoadedStream = null
            lastLoadedStreamBegin = null

            // The player reset and the view update are launched separately, with no order between
            // them.
            launch(NATIVE_PLAYER_DISPATCHER) {
                StopResetCoroutine(this@MediaService2Presenter)()
            }

            val isFavorite = isFavorite(currentPlayable)
            launch(VIEW_DISPATCHER) {
                StopUpdateViewCoroutine(this@MediaService2Presenter, isFavorite)()
            }
        }
    }

    /**
     * Only the player is told here; the view learns the new position from onSeekComplete.
     */
    fun seekTo(position: Long) {
        launch(NATIVE_PLAYER_DISPATCHER) {
            nativePlayer.seekTo(position)
        }
    }

    /**
     * Does nothing without a current playable. The captured playable is the one updated, even if
     * the current one changes before the launch runs.
     */
    fun setCurrentIsFavorite(isFavorite: Boolean) {
        currentPlayable?.let { currentPlayable ->
            launch { recentFavorites.setIsFavorite(currentPlayable, isFavorite) }
        }
    }

    /**
     * A null id from the queue means there is no next item. The null origin keeps the queue as it
     * is.
     */
    fun skipToNext() {
        queueManager.skipToNext()?.let { mediaID ->
            prepareAndPlay(mediaID, null, null)
        }
    }

    /**
     * Rebuilds the queue from the list the playable was chosen from and positions it on that
     * playable.
     */
    private fun updatePlaylist(playable: Playable, playlistOrigin: PlaylistOrigin?) {
        if (playlistOrigin == null) return
        val playlist = when (playlistOrigin) {
            // None yields an empty queue.
            PlaylistOrigin.None -> listOf<UserSelectable>()
            // Favorites and recents keep only radios; any other selectable is dropped from the
            // queue.
            PlaylistOrigin.FavoriteStations -> appContentRepository.getFavorites().map { it.selectable }.filterIsInstance<Radio>()
            PlaylistOrigin.RecentStations -> appContentRepository.getRecents().map { it.selectable }.filterIsInstance<Radio>()
            // Top and region lists are capped at 200 stations.
            PlaylistOrigin.TopStations -> appContentRepository.getTopStations(200)
            is PlaylistOrigin.RegionStations -> appContentRepository.getStationsFromRegion(playlistOrigin.regionId, 200)
            PlaylistOrigin.NearMeStations -> appContentRepository.getNearMeStations()
            is PlaylistOrigin.Podcast -> appContentRepository.getPodcastEpisodes(playlistOrigin.podcastId)
        }

        // -1 when the playable is not in the list. For example, favorites [A, B, C] while playing
        // B give position 1, and playing D gives -1, which is passed on to setQueue.
        val listPosition = playlist.indexOfFirst { it.objectId == playable.objectId }
        // The non-null assertion throws if any item's media id cannot be parsed by fromMediaId.
        val mediaNumbers = playlist.map { MediaServiceMediaId.fromMediaId(it.getMediaID())!! }

        queueManager.setQueue(mediaNumbers, listPosition)
    }

    /**
     * Mirror of skipToNext for the previous queue item.
     */
    fun skipToPrevious() {
        queueManager.skipToPrevious()?.let { mediaID ->
            prepareAndPlay(mediaID, null, null)
        }
    }

    /**
     * Volume events count only while something is playing with metadata.
     */
    fun onVolumeChanged(normalizedVolume: Float, increased: Boolean) {
        launch {
            // Example: raising the volume before the first metadata arrives leaves volumeIncreased
            // as it was and posts nothing, while lowering it always clears the flag.
            val canPostEvent = currentPlayable != null && lastReceivedMetadata != null
            if (increased) {
                if (canPostEvent) {
                    // Send event to API only if there's a song
                    // playing when user increased volume
                    volumeIncreased.set(true)
                }
            } else {
                volumeIncreased.set(false)
            }

            // The use case runs under the same condition as the flag update.
            if (canPostEvent) {
                userVolumeChangedUseCase(normalizedVolume)
            }
        }
    }

    // ==  EQUALIZER  == //

    fun setEqualizerPreset(preset: Short) {
        // The preset goes to the player on the player dispatcher.
        launch(NATIVE_PLAYER_DISPATCHER) { nativePlayer.setEqualizerPreset(preset) }
    }

    // ==  INTERNAL FUNCTIONS  == //

    internal fun resetVolumeState() {
        // Called when a stream session ends or completes, so a volume raise does not carry over to
        // the next song event.
        volumeIncreased.set(false)
    }

    /**
     * A null playable gives false without asking the repository.
     */
    internal fun isFavorite(playable: Playable?): Boolean {
        return playable?.let { recentFavorites.isFavorite(it) } ?: false
    }

    /**
     * Stops the unavailable warning and resets the player for a new playable, then reports the
     * change.
     */
    private suspend fun currentPlayableWillChange() {
        unavailableSound.stopWarning()

        // isPlaying is read in the same player-dispatcher block before resetPlayerBeforePrepare
        // runs, so it reflects the outgoing playable.
        val wasPlaying = withContext(NATIVE_PLAYER_DISPATCHER) {
            nativePlayer.isPlaying.also {
                resetPlayerBeforePrepare()
            }
        }

        // If it was not playing, there is no need to send play event
        withContext(BACKGROUND_DISPATCHER) {
            // The report receives whether the outgoing playable was playing.
            currentPlayableWillChangeReport(this@MediaService2Presenter, wasPlaying)
        }

        // Finish play event
        if (wasPlaying) gamesReportPlayEnded(false)
    }

    /**
     * The focus listener is reset before requesting focus, so a loss type from an earlier session
     * does not affect shouldKeepForeground.
     */
    private fun runPreStreamTasks() {
        testNetworkReachability()
        onFocusChanged.reset()
        if (!hasFocus) {
            // hasFocus takes the request result, so a refused request leaves it false and the next
            // play asks again.
            hasFocus = audioFocusManager.requestFocus(onFocusChanged)
        }
    }

    /**
     * Only pause and stop pass true; error paths pass false and so report neither a success
     * statistic nor a final song event.
     */
    private fun runPostStreamTasks(sendMetadataEvent: Boolean) {
        if (sendMetadataEvent) {
            radioStatisticsRepository.reportPlayableEndWithSuccess()
            // Final song event with actionTaken true; nothing is sent when no metadata was
            // received.
            sendAppSongEvent(lastReceivedMetadata, true)
        }

        resetVolumeState()
        onPlaybackFinished()
    }

    /**
     * Stops and syncs play time, then drops focus and clears the focus listener's state.
     */
    internal fun onPlaybackFinished() {
        updatePlayTimeUseCase.stopAndSync()
        onFocusChanged.reset()
        audioFocusManager.abandonFocus()
        hasFocus = false
    }

    /**
     * Geolocation refusal is shown as an error that does not keep the service in the foreground.
     */
    private fun showGeolocationError() {
        val isFavorite = isFavorite(currentPlayable)
        launch(VIEW_DISPATCHER) {
            view.updateView(
                playerState = PlayerState.ERROR,
                position = UNDEFINED_POSITION,
                hasPrevious = queueManager.hasPrevious,
                hasNext = queueManager.hasNext,
                playable = currentPlayable,
                isFavorite = isFavorite,
                duration = UNDEFINED_POSITION,
                metadata = null,
                errorState = ErrorState.GEOLOCATION_INVALID,
                shouldKeepForeground = false
            )
        }
    }

    /**
     * Unlike the other error views, this keeps the foreground, while the warning sound plays with
     * a callback that knows the failed radio.
     */
    private fun playUnavailableWarning(failedRadio: Radio) {
        val isFavorite = isFavorite(currentPlayable)
        launch(VIEW_DISPATCHER) {
            view.updateView(
                playerState = PlayerState.ERROR,
                position = UNDEFINED_POSITION,
                hasPrevious = queueManager.hasPrevious,
                hasNext = queueManager.hasNext,
                playable = currentPlayable,
                isFavorite = isFavorite,
                duration = UNDEFINED_POSITION,
                metadata = null,
                errorState = ErrorState.PLAYABLE_UNAVAIALBLE,
                shouldKeepForeground = true
            )
        }

        launch { unavailableSound.playWarning(playUnavailableWarningCallback(this@MediaService2Presenter, failedRadio)) }
    }

    // == SUGGESTION FUNCTIONALITY
    fun playSuggestedRadio(failedRadio: Radio) {
        // Suggestion handling for a failed radio is left to playSuggestion.
        launch { playSuggestion(failedRadio, this@MediaService2Presenter) }
    }
    // == SUGGESTION FUNCTIONALITY

    private fun testNetworkReachability() {
        // Its latestIsReachable value is what tryNextStream and the failure paths read later.
        reachabilityVerifier.verify(null)
    }

    // ==  PLAYER FUNCTIONS  == //

    private fun configurePlayerObservables() {
        playerListener = PresenterPlayerListener()
        registerPlayerListener()
    }

    private fun registerPlayerListener() {
        // Registration simply overwrites the player's listener field; unregistering sets it to
        // null.
        nativePlayer.stateListener = playerListener
    }


    private fun unregisterPlayerListener() {
        nativePlayer.stateListener = null
    }

    /**
     * Requires a current playable because of the non-null assertion. For the remote player it
     * returns before setting the flag, so any stray metadata stays rejected.
     */
    fun subscribeMetadataEvents() {
        if (!nativePlayer.isUsingLocalPlayer) return  //  No metadata for external player

        FirebaseCrashlytics.getInstance().log("setting acceptMetadata true (SUBSCRIBE)")
        // The flag is set before subscribing, so the first emission is not dropped.
        acceptMetadata.set(true)

        // Both subscription and delivery use the io scheduler, so processNewMetadata runs off the
        // presenter's dispatchers, and a null item throws at the assertion.
        val disposable = RxMasterMetadataObservable.observeMetadata(
            nativePlayer,
            currentPlayable!!.objectId,
            Preferences.getDefaultCountryCode(),
            Preferences.getDeviceToken(),
            AppSettingsManager.appCodename
        )
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe { metadata -> processNewMetadata(metadata!!) }
        // Each call adds a subscription; all of them end together at the next clear.
        compositeDisposable.add(disposable)
    }

    /**
     * The flag is cleared before the subscriptions are disposed, so an emission racing with the
     * disposal is ignored.
     */
    fun unsubscribeMetadataEvents() {
        FirebaseCrashlytics.getInstance().log("setting acceptMetadata false (UNSUBSCRIBE)")
        acceptMetadata.set(false)
        FirebaseCrashlytics.getInstance().log("Will cancel disposable")
        // clear disposes current subscriptions but leaves the composite usable for the next
        // subscribe, unlike dispose.
        compositeDisposable.clear()
        FirebaseCrashlytics.getInstance().log("Disposable cancelled")
        lastReceivedMetadata = null
    }

    /**
     * The listener is detached during reset, so player events raised by the reset do not reach the
     * presenter; it is reattached before the next prepare.
     */
    private fun resetPlayerBeforePrepare() {
        unregisterPlayerListener()
        nativePlayer.reset()
        registerPlayerListener()
    }

    // == METADATA FUNCTIONALITY == //
    private fun processNewMetadata(metadata: MetadataResponse) {
        // Drops anything arriving while unsubscribed or while the remote player is in use.
        if (!acceptMetadata.get()) {
            return
        }

        lastReceivedMetadata = metadata
        // Empty metadata is still stored and forwarded but is not counted as the wrapper having
        // metadata.
        if (!metadata.isEmpty) radioStatisticsRepository.reportWrapperHasMetadata()

        // Regular updates are song events with actionTaken false.
        sendAppSongEvent(metadata, false)
        sendMetadataToView(metadata)
    }

    /**
     * The favorite state is read on the calling io thread, player state is snapshotted on the
     * player dispatcher, and the view is updated from that snapshot on the view dispatcher.
     */
    private fun sendMetadataToView(metadata: MetadataResponse) {
        val musicMetadata = metadata.toMusicMetadata()
        FirebaseCrashlytics.getInstance().log("sendMetadataToView()   playable=${currentPlayable?.mediaID}  accept=${acceptMetadata.get()}  metadata=(source=${metadata.debugSource}, artist=${metadata.artist}, song=${metadata.song})")

        val isFavorite = isFavorite(currentPlayable)
        launch(NATIVE_PLAYER_DISPATCHER) {
            val position = nativePlayer.currentPosition
            val duration = nativePlayer.duration
            val isPlaying = nativePlayer.isPlaying
            val isBuffering = nativePlayer.isBuffering
            val usingLocal = nativePlayer.isUsingLocalPlayer
            launch(VIEW_DISPATCHER) {
                SendMetadataToViewCoroutine(this@MediaService2Presenter, isPlaying, usingLocal, isBuffering, position, isFavorite, duration, musicMetadata)()
            }
        }
    }

    // == PLAY FUNCTIONALITY == //

    internal suspend fun tryNextStream() {
        // Cleared first, so a failure or an unknown result type leaves no stream marked as loaded.
        lastLoadedStream = null

        // While there are streams available, try to extract the next one
        val result = streamSelector.loadNextStream(object : StreamSelector.OnSelectorEvent {
            // Selection start is where the playable begin statistic is reported, with the stored
            // open source.
            override fun onBeginSelector() {
                radioStatisticsRepository.reportPlayableBegin(currentPlayable!!, statisticsCurrentOpenSource)
            }

            override fun onBeginReadingWrapper(wrapper: StreamWrapper) {
                radioStatisticsRepository.reportWrapperBegin(wrapper)
            }

            // Error reading the wrapper
            override fun onEndReadingWrapper(wrapper: StreamWrapper) {
                // The end of a wrapper read is reported as a wrapper error.
                radioStatisticsRepository.reportWrapperError()
            }
        })

        // Type 0 means a stream loaded and type 1 means none could; any other value matches
        // neither branch.
        when(result.resultType) {
            // A stream was loaded
            0 -> {
                // Stored before playback starts, so a later play() resumes this stream.
                lastLoadedStream = result
                // The stream is modified on the background dispatcher, and playback is then handed
                // to TryNextStreamCoroutine on the player dispatcher.
                val stream = withContext(BACKGROUND_DISPATCHER) { streamModifier.modifyStream(result.selectedStream) }
                withContext(NATIVE_PLAYER_DISPATCHER) {
                    TryNextStreamCoroutine(this@MediaService2Presenter, stream)()
                }
            }
            // No stream could be loaded
            1 -> {
                // Failure ends the session without a success report and registers a games stream
                // error.
                lastLoadedStream = null
                lastLoadedStreamBegin = null
                runPostStreamTasks(false)
                gamesReportPlayStreamError(currentPlayable!!)
                radioStatisticsRepository.reportPlayableParseError()
                val playable = currentPlayable
                when (playable) {
                    is Radio -> analyticsManager.radioPlayStartFailed(playable.id, reachabilityVerifier.latestIsReachable)
                    is PodcastEpisode -> analyticsManager.podcastPlayStartFailed(playable.podcastId, reachabilityVerifier.latestIsReachable)
                }
                appUsageTrackerModule.raterReceivedStreamError()

                val isFavorite = isFavorite(playable)
                // Example: reachable true shows PLAYABLE_LOAD_ERROR, and false shows
                // NETWORK_UNREACHABLE.
                val error = if (reachabilityVerifier.latestIsReachable) ErrorState.PLAYABLE_LOAD_ERROR else ErrorState.NETWORK_UNREACHABLE

                withContext(VIEW_DISPATCHER) {
                    view.updateView(
                        playerState = PlayerState.ERROR,
                        position = UNDEFINED_POSITION,
                        hasPrevious = queueManager.hasPrevious,
                        hasNext = queueManager.hasNext,
                        playable = playable,
                        isFavorite = isFavorite,
                        duration = UNDEFINED_POSITION,
                        metadata = null,
                        errorState = error,
                        shouldKeepForeground = false
                    )
                }
            }
        }
    }

    /**
     * Requires a current playable; the subtitle is built from the last known location.
     */
    internal fun playStream(streamToPlay: String) {
        val subTitle = currentPlayable!!.getSubTitle(GetLastLocationAny.invoke())
        val isSeekable = currentPlayable!!.isSeekable
        val title = currentPlayable!!.title
        val imageURL = currentPlayable!!.imageURL
        nativePlayer.prepareDataSource(LocalRemotePlayer.ItemInfo(streamToPlay, isSeekable, title, subTitle, imageURL))
    }

    /**
     * Only radios are treated as streams when resuming.
     */
    private fun resumePlayer(playable: Playable) {
        val isStream = playable is Radio
        val isFavorite = isFavorite(playable)

        launch(NATIVE_PLAYER_DISPATCHER) {
            // ResumePlayerCoroutine is invoked with the player-dispatcher coroutine as its scope.
            ResumePlayerCoroutine(this@MediaService2Presenter, isStream, playable, isFavorite)(this)
        }
    }

    /**
     * Runs after a successful start: metadata subscription, rater count, play time tracking, then
     * a successful games start.
     */
    internal fun onPlaySuccess(playableWithSuccess: Playable) {
        subscribeMetadataEvents()

        appUsageTrackerModule.incrementRaterSuccessfulPlayCount()

        updatePlayTimeUseCase.startTracking()

        gamesReportPlayStarted(true, playableWithSuccess)
    }

    // == GAMES ACTIONS == //
    private fun gamesReportPlayStarted(success: Boolean, playable: Playable?) {
        // Podcast episodes are reported under their podcast id; any other playable type registers
        // nothing.
        val playableId: Long?
        val type: GamePlayableType?
        when (playable) {
            is Radio -> {
                playableId = playable.id
                type = GamePlayableType.RADIO
            }
            is PodcastEpisode -> {
                playableId = playable.podcastId
                type = GamePlayableType.PODCAST
            }
            else -> {
                playableId = null
                type = null
            }
        }

        if (playableId != null && type != null) {
            val isFavorite = isFavorite(currentPlayable)
            val gamesRepository = MyApplication.getInstance().gamesRepository
            // The repository result becomes the open games item that a later end or stream error
            // consumes.
            launch {
                gamesStartedItem = gamesRepository.registerPlayStarted(playableId, type, success, isFavorite)
            }
        }
    }

    /**
     * With a start already open, ends it with fromError true; otherwise registers a failed start.
     */
    private fun gamesReportPlayStreamError(playable: Playable?) {
        if (gamesStartedItem != null) {
            gamesReportPlayEnded(true) //  You need to call gamesReportPlayStarted before calling this method.
        } else {
            gamesReportPlayStarted(false, playable)
        }
    }

    internal fun gamesReportPlayEnded(fromError: Boolean) {
        // The item is taken and cleared synchronously, so a second call in a row does nothing.
        val item = gamesStartedItem ?: return
        gamesStartedItem = null

        val gamesRepository = MyApplication.getInstance().gamesRepository
        launch { reportGamesPlayEnded(gamesRepository, item, fromError, this@MediaService2Presenter) }
    }

    // == APP SONG EVENT == //
    internal fun sendAppSongEvent(metadata: MetadataResponse?, actionTaken: Boolean) {
        // Nothing is sent without metadata, and only radio playables produce song events.
        metadata ?: return

        (currentPlayable as? Radio)?.let { radio ->
            AppSongEvent.reportEvent(
                daoSession = MyApplication.getInstance().daoSession,
                radioId = radio.objectId,
                songId = metadata.itunesSongId,
                rawMetadata = metadata.rawMetadata,
                actionTaken = actionTaken,
                increasedVolume = volumeIncreased.get(),
                metadataStartDate = metadata.requestDate
            )
        }
    }

    // ==  CLASSES  == //

    inner class OnFocusChanged : AudioFocusManager.OnFocusListener {

        /**
         * Read by shouldKeepForeground and cleared by reset.
         */
        internal var lostFocusType: AudioFocusManager.LostFocusType? = null
        internal var wasPlayingWhenFocusLost = false

        fun reset() {
            wasPlayingWhenFocusLost = false
            lostFocusType = null
        }

        /**
         * Example: no loss recorded gives hasFocus; a short or duckable loss gives true; a
         * permanent loss gives false; any other type throws.
         */
        fun shouldKeepForeground(): Boolean {
            val lost = lostFocusType
            return when {
                lost == null -> hasFocus
                lost == AudioFocusManager.LostFocusType.SHORT || lost == AudioFocusManager.LostFocusType.SHORT_CAN_DUCK -> true
                lost == AudioFocusManager.LostFocusType.PERMANENT -> false
                else -> throw NoWhenBranchMatchedException()
            }
        }

        override fun onFocusGained() {
            // Focus gain is handled on the background dispatcher, and focus loss below on the
            // player dispatcher.
            launch { handleFocusGained(this@OnFocusChanged, this@MediaService2Presenter) }
        }

        override fun onFocusLost(type: AudioFocusManager.LostFocusType) {
            FirebaseCrashlytics.getInstance().log("onFocusLost $type    before check")
            launch(NATIVE_PLAYER_DISPATCHER) { handleFocusLost(type, this@MediaService2Presenter, this@OnFocusChanged) }
        }
    }

    // == PLAYER LISTENER == //

    inner class PresenterPlayerListener : PlayerStateListener {

        /**
         * Requires a current playable. Clearing the load start means a later offline error is no
         * longer counted as a start failure.
         */
        override fun onPrepared() {
            val playable = currentPlayable!!
            Timber.d("onPrepared()")
            FirebaseCrashlytics.getInstance().log("onPrepared() => ${currentPlayable?.mediaID}")
            lastLoadedStreamBegin = null

            when(playable) {
                is Radio -> analyticsManager.radioPlayStartSuccess()
                is PodcastEpisode -> analyticsManager.podcastPlayStartSuccess()
            }

            // Player state is snapshotted on the callback thread and passed to both launches.
            val position = nativePlayer.currentPosition
            val duration = nativePlayer.duration
            val isPlaying = nativePlayer.isPlaying
            launch(BACKGROUND_DISPATCHER) { handlePrepared(isPlaying, playable) }
            val isFavorite = isFavorite(currentPlayable)
            launch(VIEW_DISPATCHER) { updateViewOnPrepared(isPlaying, position, isFavorite, duration) }
        }

        override fun onBufferingChanged(isBuffering: Boolean) {
            FirebaseCrashlytics.getInstance().log("onBufferingChanged($isBuffering)   playable=${currentPlayable?.mediaID}")
            val isFavorite = isFavorite(currentPlayable)
            // The favorite state is read here; notifyBufferingChanged runs on the player
            // dispatcher.
            launch(NATIVE_PLAYER_DISPATCHER) { notifyBufferingChanged(this@MediaService2Presenter, isBuffering, isFavorite) }
        }

        override fun onPlayPauseChanged(isPlaying: Boolean) {
            Timber.d("onPlayPauseChanged() => $isPlaying")
            FirebaseCrashlytics.getInstance().log("onPlayPauseChanged($isPlaying)   playable=${currentPlayable?.mediaID}")
            val isFavorite = isFavorite(currentPlayable)
            // Same pattern as buffering: favorite state read here, notification on the player
            // dispatcher.
            launch(NATIVE_PLAYER_DISPATCHER) { notifyPlayPauseChanged(this@MediaService2Presenter, isPlaying, isFavorite) }
        }

        override fun onCompletion() {
            FirebaseCrashlytics.getInstance().log("onCompletion()   playable=$currentPlayable")
            // The volume flag is cleared before completion handling is launched.
            resetVolumeState()
            launch(BACKGROUND_DISPATCHER) { handleCompletion(this@MediaService2Presenter) }
        }

        /**
         * Metadata is unsubscribed in both branches. With a network, recovery is left to
         * handlePlayerError; without one, the session ends with a network error.
         */
        override fun onError(playerTag: String, errorType: Int, errorCode: Int) {

            Timber.d("onError(tag=$playerTag  type=$errorType  code=$errorCode)")
            FirebaseCrashlytics.getInstance().log("onError() from player (tag=$playerTag, type=$errorType)")
            val playable = currentPlayable
            val isNetworkAvailable = MyApplication.getInstance().isNetworkAvailable
            unsubscribeMetadataEvents()

            // There was an error playing the stream. Start from another one if available.
            if (isNetworkAvailable) {
                launch { handlePlayerError(this@MediaService2Presenter, playerTag, errorType, errorCode) }
            }
            // Network reachability indicates absence of network. Show error and disconnect.
            else {
                // The start time is cleared on first use, so one load is counted at most once.
                lastLoadedStreamBegin?.let {
                    lastLoadedStreamBegin = null

                    val duration = Duration.between(it, Instant.now()).toMillis()
                    // Example: an error 45 seconds after the load began (45000 ms) counts as a
                    // start failure with reachable false; one after 90 seconds does not.
                    if (duration <= 60000) {
                        when(playable) {
                            is Radio -> {
                                analyticsManager.radioPlayStartFailed(playable.id, false)
                            }
                            is PodcastEpisode -> {
                                analyticsManager.podcastPlayStartFailed(playable.podcastId, false)
                            }
                        }
                    }
                }
                val isFavorite = isFavorite(playable)
                // false: an offline failure gets no success statistic and no final song event.
                runPostStreamTasks(false)
                gamesReportPlayStreamError(playable)
                // Cleared so the next play() selects a stream instead of resuming.
                lastLoadedStream = null
                launch(VIEW_DISPATCHER) { showNetworkError(playable, isFavorite) }
            }
        }

        override fun onSeekComplete() {
            val position = nativePlayer.currentPosition
            val duration = nativePlayer.duration
            val isPlaying = nativePlayer.isPlaying
            // A seek while not playing is shown as PAUSED.
            val playerState = if (isPlaying) PlayerState.PLAYING else PlayerState.PAUSED
            val isFavorite = isFavorite(currentPlayable)
            launch(VIEW_DISPATCHER) { updateViewOnSeekComplete(playerState, position, isFavorite, duration, isPlaying) }
        }
    }

    inner class PresenterRemoteListener : RemoteConnectionListener {
        override fun onConnectionChanged(isConnected: Boolean, continuePlaying: Boolean) {
            // Connection changes are handled on the background dispatcher by
            // handleConnectionChanged.
            launch(BACKGROUND_DISPATCHER) { handleConnectionChanged(this@MediaService2Presenter, isConnected, continuePlaying) }
        }
    }
}
