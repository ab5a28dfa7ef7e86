/*
 * Wraps a Google Cast receiver session in a local media-player API, so callers can load, play,
 * pause, seek and query a stream and get results through MediaPlayerListener. The constructor
 * starts CastContext setup on the main thread and retries it every 5 seconds for up to 30 seconds.
 * The isInitialized flag gates every access to the session manager until setup succeeds.
 * setDataSource stops the current media, then startChromecast registers the shared status callback
 * and loads the new stream. The load result and later receiver status updates are turned into
 * listener calls, and the shared isPreparing flag hides PAUSED updates while a load or live-edge
 * seek is in progress. Session changes are exposed separately as an Observable of ConnectionStatus
 * values through SessionListener.
 */
package com.garlano.coreprovider.cast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.garlano.coreprovider.GooglePlayServices;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.dynamite.DynamiteModule;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class GoogleCastMediaPlayer {

    /**
     * onError gets the Cast status code as its first argument only when a load request fails;
     * every other failure path passes 0, and the second argument is 0 on every call in this class.
     */
    public interface MediaPlayerListener {
        void onPrepared();
        void onCompletion();
        void onBufferingChanged(boolean buffering);
        void onError(int errorCode, int httpErrorStatusCode);
        void onSeekComplete();
        void onPlayPauseChanged();
    }

    /**
     * The stream URL is used both as the media content ID and, through guessMimeTypeFromStream, to
     * pick the content type; title, subtitle and image become receiver metadata.
     */
    public static class DataSourceInfo {

        private final String streamUrl;
        private final String title;
        private final String subtitle;
        private final String imageUrl;

        public DataSourceInfo(String streamUrl, String title, String subtitle, String imageUrl) {
            this.streamUrl = streamUrl;
            this.title = title;
            this.subtitle = subtitle;
            this.imageUrl = imageUrl;
        }

        public String getStreamUrl() {
            return streamUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    public enum ConnectionStatus {
        NOT_CONNECTED, CONNECTING, CONNECTED, DISCONNECTING
    }

    /**
     * Maps session callbacks to emissions: starting or resuming gives CONNECTING, started or
     * resumed gives CONNECTED, ending gives DISCONNECTING, and any start or resume failure or end
     * gives NOT_CONNECTED.
     */
    public class SessionListener implements SessionManagerListener<CastSession> {

        /**
         * Each subscription to observeConnectionStatus gets its own listener and emitter, and the
         * listener is removed from the session manager when that subscription is disposed.
         */
        private final ObservableEmitter rxEmitter;

        public SessionListener(ObservableEmitter emitter) {
            this.rxEmitter = emitter;
        }

        @Override
        public void onSessionStarting(@NonNull CastSession session) {
            rxEmitter.onNext(ConnectionStatus.CONNECTING);
        }

        @Override
        public void onSessionStarted(@NonNull CastSession session, @NonNull String sessionId) {
            rxEmitter.onNext(ConnectionStatus.CONNECTED);
        }

        @Override
        public void onSessionStartFailed(@NonNull CastSession session, int error) {
            final String statusCode = CastStatusCodes.getStatusCodeString(error);
            rxEmitter.onNext(ConnectionStatus.NOT_CONNECTED);
        }

        @Override
        public void onSessionEnding(@NonNull CastSession session) {
            rxEmitter.onNext(ConnectionStatus.DISCONNECTING);
        }

        @Override
        public void onSessionEnded(@NonNull CastSession session, int error) {
            final String statusCode = CastStatusCodes.getStatusCodeString(error);
            rxEmitter.onNext(ConnectionStatus.NOT_CONNECTED);
        }

        @Override
        public void onSessionResuming(@NonNull CastSession session, @NonNull String sessionId) {
            rxEmitter.onNext(ConnectionStatus.CONNECTING);
        }

        @Override
        public void onSessionResumed(@NonNull CastSession session, boolean wasSuspended) {
            rxEmitter.onNext(ConnectionStatus.CONNECTED);
        }

        @Override
        public void onSessionResumeFailed(@NonNull CastSession session, int error) {
            final String statusCode = CastStatusCodes.getStatusCodeString(error);
            rxEmitter.onNext(ConnectionStatus.NOT_CONNECTED);
            // There was an error trying to connect to previous session
            // Make sure the previous session is really ended
            endCurrentSession();
        }

        @Override
        public void onSessionSuspended(@NonNull CastSession session, int reason) {
            // A suspension emits no ConnectionStatus, so subscribers keep the last value that was
            // pushed.
            final String legacyErrorDescription = getLegacyErrorDescription(reason);
        }

        /**
         * Two reason codes get fixed names here, and every other code is named by
         * CastStatusCodes.getStatusCodeString.
         */
        private String getLegacyErrorDescription(int errorCode) {
            switch(errorCode) {
                case 2251:
                    return "CAUSE_SERVICE_DISCONNECTED";
                case 2256:
                    return "CAUSE_NETWORK_LOST";
                default:
                    return CastStatusCodes.getStatusCodeString(errorCode);
            }
        }
    }

    /**
     * May be null; callback paths that check it skip the notification.
     */
    private MediaPlayerListener mListener;
    /**
     * Stays null until CastContext.getSharedInstance succeeds; session access goes through the
     * isInitialized checks before reading it.
     */
    private CastContext castContext;
    private final Context applicationContext;
    /**
     * True on init attempts after the first while setup has not succeeded; initCastContext uses it
     * to choose which failures to record.
     */
    private boolean isRetryingInit;
    private boolean isInitialized;
    /**
     * Set when a load or live-edge seek starts. It is cleared by a successful load or seek, by a
     * caught load exception, and by an UNKNOWN or IDLE status update; while it is true, PAUSED
     * updates are not reported.
     */
    private boolean isPreparing;
    /**
     * Holds the init retry subscription, so release can stop pending retries.
     */
    private final CompositeDisposable rxDisposable;

    public GoogleCastMediaPlayer(@NonNull Context applicationContext) {
        // Keeps only the application context, so the player does not hold on to an Activity passed
        // in by the caller.
        this.applicationContext = applicationContext.getApplicationContext();
        this.isRetryingInit = false;
        this.isInitialized = false;
        this.isPreparing = false;
        this.rxDisposable = new CompositeDisposable();

        rxInitCastContext();
    }

    /**
     * Example: setDataSource(info, true, -1) loads info as a live stream with autoplay and no
     * start position. The session is read on the calling thread, and the rest of the work runs on
     * the main looper.
     */
    public void setDataSource(DataSourceInfo dataSourceInfo, boolean playWhenReady, long initialPosition) {
        CastSession castSession = getCastSession();
        if (castSession == null) {
            mListener.onError(0, 0);
            return;
        }
        // RemoteMediaClient is meant to be used from the main thread, so the stop and load steps
        // are posted there.
        runOnMainThread(() -> {
            isPreparing = true;
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                // The callback is unregistered before stop, so status updates caused by stopping
                // the old item do not reach the listener; startChromecast registers it again
                // before loading.
                remoteMediaClient.unregisterCallback(mOnStatusUpdatedListener);
                remoteMediaClient.stop();
            } else {
                // Without a media client the load cannot start, so the failure is reported here.
                isPreparing = false;
                if (mListener != null) {
                    mListener.onError(0, 0);
                }
                return;
            }
            startChromecast(castSession, remoteMediaClient,
                buildMediaInfo(dataSourceInfo, true),
                buildMediaLoadOptions(playWhenReady, initialPosition));
        });
    }

    /**
     * Without a session this does nothing; otherwise the request is sent, and the state change
     * arrives later as onPlayPauseChanged from the PLAYING status update.
     */
    public void start() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            runOnMainThread(() -> remoteMediaClient.play());
        }
    }

    /**
     * Like start: the PAUSED status update reports the change, unless isPreparing is set.
     */
    public void pause() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            runOnMainThread(() -> remoteMediaClient.pause());
        }
    }

    /**
     * With the callback removed, the listener gets no status-driven events until the next
     * setDataSource registers it again.
     */
    public void reset() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            runOnMainThread(() -> {
                remoteMediaClient.unregisterCallback(mOnStatusUpdatedListener);
                remoteMediaClient.stop();
            });
        }
    }

    /**
     * Clearing the disposable stops any pending init retry. If setup never succeeded, there is no
     * session to end.
     */
    public void release() {
        rxDisposable.clear();
        if (!isInitialized) {
            return;
        }
        runOnMainThread(this::endCurrentSession);
    }

    /**
     * Returns the receiver-reported duration in milliseconds, or -1 when there is no session or
     * client.
     */
    public long getDuration() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            return remoteMediaClient.getStreamDuration();
        }
        return -1L;
    }

    /**
     * The position is estimated locally by RemoteMediaClient between receiver updates; -1 means
     * there is no session or client.
     */
    public long getCurrentPosition() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            return remoteMediaClient.getApproximateStreamPosition();
        }
        return -1L;
    }

    /**
     * target is in milliseconds. Keeping the resume state unchanged preserves play or pause, and
     * only a successful seek calls onSeekComplete.
     */
    public void seekTo(long target) {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            runOnMainThread(() -> {

                MediaSeekOptions seekOptions =
                new MediaSeekOptions.Builder()
                    .setPosition(target)
                    .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
                    .setCustomData(null)
                    .build();

                remoteMediaClient.seek(seekOptions).setResultCallback(seekResult -> {
                    if(seekResult.getStatus().isSuccess() && mListener != null) {
                        mListener.onSeekComplete();
                    }
                });
            });
        }
    }

    /**
     * Seeks to the live edge of the stream. isPreparing is set first so the receiver's PAUSED
     * update during the jump is not reported; if the seek fails, the flag stays set until an IDLE
     * or UNKNOWN update or a load result clears it.
     */
    public void seekToDefaultPosition() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            runOnMainThread(() -> {
                isPreparing = true;
                MediaSeekOptions seekOptions =
                    new MediaSeekOptions.Builder()
                        .setIsSeekToInfinite(true)
                        .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
                        .setCustomData(null)
                        .build();
                remoteMediaClient.seek(seekOptions).setResultCallback(result -> {
                    if (result.getStatus().isSuccess()) {
                        isPreparing = false;
                    }
                });
            });
        }
    }

    /**
     * LOADING counts as buffering; a missing client or status gives false.
     */
    public boolean isBuffering() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return false;
        }
        MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
        if (mediaStatus == null) {
            return false;
        }
        final int playerState = mediaStatus.getPlayerState();
        return (playerState == MediaStatus.PLAYER_STATE_BUFFERING
            || playerState == MediaStatus.PLAYER_STATE_LOADING);
    }

    /**
     * BUFFERING and LOADING count as playing, so in those states both isPlaying and isBuffering
     * return true; PAUSED, IDLE and UNKNOWN give false.
     */
    public boolean isPlaying() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return false;
        }
        MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
        if (mediaStatus == null) {
            return false;
        }
        final int playerState = mediaStatus.getPlayerState();
        return (playerState == MediaStatus.PLAYER_STATE_PLAYING
                || playerState == MediaStatus.PLAYER_STATE_BUFFERING
                || playerState == MediaStatus.PLAYER_STATE_LOADING);
    }

    public void setMediaListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Each subscription registers its own SessionListener on the main thread and emits only
     * changes seen after subscribing. If CastContext is still null, the error triggers a
     * resubscribe after 5 seconds, repeating until setup has succeeded.
     */
    public Observable observeConnectionStatus() {
        return Observable.create(emitter -> {
                if (castContext == null) {
                    emitter.onError(new NullPointerException("CastContext wasn't initialized yet"));
                } else {
                    final SessionListener sessionListener = new SessionListener(emitter);
                    castContext.getSessionManager()
                        .addSessionManagerListener(sessionListener, CastSession.class);
                    emitter.setDisposable(Disposables
                        .fromRunnable(() -> castContext.getSessionManager()
                            .removeSessionManagerListener(sessionListener, CastSession.class)));
                }
            }
        )
        .subscribeOn(AndroidSchedulers.mainThread())
        .retryWhen(errors -> errors.delay(5, TimeUnit.SECONDS));
    }

    /**
     * Runs initCastContext on the main thread; after each pass, repeatWhen waits 5 seconds and
     * stops once setup has succeeded or 30 seconds have passed since the first try. Example: if
     * every try fails, tries run at about 0, 5, 10, 15, 20 and 25 seconds; the check after the
     * last one sees about 30 seconds elapsed and ends the loop, for about six tries.
     */
    private void rxInitCastContext() {
        final long initTime = System.currentTimeMillis();
        Disposable disposable = Completable.fromRunnable(this::initCastContext)
            .subscribeOn(AndroidSchedulers.mainThread())
            .repeatWhen(o -> o.delay(5, TimeUnit.SECONDS).flatMap(value -> {
                // Marks later passes as retries, so initCastContext can skip recording repeated
                // module-loading failures.
                isRetryingInit = !isInitialized;
                if ((System.currentTimeMillis() - initTime) >= 30 * 1000) {
                    // The flag is reset on giving up, so a later failure would be recorded again.
                    isRetryingInit = false;
                    return Flowable.empty();
                }
                return isInitialized ? Flowable.empty() : Flowable.just(value);
            }))
            .subscribe();
        rxDisposable.add(disposable);
    }

    /**
     * On failure, the Play services availability result is logged for context. The first failure
     * is always recorded; on retries, failures caused by DynamiteModule.LoadingException are only
     * logged, and other causes are still recorded.
     */
    private void initCastContext() {
        try {
            castContext = CastContext.getSharedInstance(applicationContext);
            isInitialized = true;
        } catch (Exception exception) {
            isInitialized = false;
            try {
                final int currentStatus = GooglePlayServices.getAvailabilityResult(applicationContext);
                String message = "Play services current availability for cast is " + currentStatus;
                FirebaseCrashlytics.getInstance().log(message);
            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().log(
                    "Could not retrieve play services availability for cast error");
            }
            if (!isRetryingInit) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } else if (!(exception.getCause() instanceof DynamiteModule.LoadingException)) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        }
    }

    /**
     * Passing true asks the receiver to stop casting as well as disconnecting. The guard keeps a
     * null castContext from being used.
     */
    private void endCurrentSession() {
        if (!isInitialized) {
            return;
        }
        castContext.getSessionManager().endCurrentSession(true);
    }

    /**
     * Null both before setup succeeds and when no Cast session is connected.
     */
    private CastSession getCastSession() {
        return isInitialized ? castContext.getSessionManager().getCurrentCastSession() : null;
    }

    private RemoteMediaClient getRemoteMediaClient() {
        CastSession castSession = getCastSession();
        if (castSession != null) {
            return castSession.getRemoteMediaClient();
        }
        return null;
    }

    /**
     * The metadata is typed as a music track, with the subtitle stored as the artist and a single
     * image built from the image URL.
     */
    private static MediaInfo buildMediaInfo(DataSourceInfo dataSourceInfo, boolean isLive) {

        final String title = dataSourceInfo.getTitle();
        final String subtitle = dataSourceInfo.getSubtitle();
        final Uri imageUrl = Uri.parse(dataSourceInfo.getImageUrl());

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        movieMetadata.putString(MediaMetadata.KEY_ARTIST, subtitle);
        movieMetadata.addImage(new WebImage(imageUrl));

        final String streamUrl = dataSourceInfo.getStreamUrl();

        StringBuilder sb = new StringBuilder();
        sb.append("Cast stream: ").append(streamUrl).append("\n");
        sb.append("Mime type: ").append(guessMimeTypeFromStream(streamUrl));

        return new MediaInfo.Builder(streamUrl)
            .setContentType(guessMimeTypeFromStream(streamUrl))
            .setStreamType(isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(movieMetadata)
            .build();
    }

    private static String guessMimeTypeFromStream(@NonNull String streamUrl) {
        Uri streamUri = Uri.parse(streamUrl);

        String streamMinusQuery = streamUri.buildUpon().clearQuery().toString();

        if (streamMinusQuery.endsWith(".mpd")) {
            return "application/dash+xml";
        } else if (streamMinusQuery.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        } else if (streamMinusQuery.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) {
            return "application/vnd.ms-sstr+xml";
        } else if (streamMinusQuery.endsWith(".mp3")) {
            return "audio/mp3";
        } else if (streamMinusQuery.endsWith(".aac")) {
            return "audio/mp4";
        }
        return "audio/wav";
    }

    /**
     * A negative startPosition leaves the position unset, so the receiver picks its own start; 0
     * or more is sent as an explicit position in milliseconds.
     */
    private static MediaLoadOptions buildMediaLoadOptions(boolean playWhenReady, long startPosition) {
        MediaLoadOptions.Builder builder = new MediaLoadOptions.Builder()
            .setAutoplay(playWhenReady);

        if (startPosition >= 0) {
            builder.setPlayPosition(startPosition);
        }
        return builder.build();
    }

    // Private Methods
    private void runOnMainThread(Runnable runnable) {
        // Posting defers the work to a later loop pass even when the caller is already on the main
        // thread, so every call using this returns before its work runs.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Processes the reason for the player being idle and notifies the listener.
     */
    private void processIdleReason(MediaStatus mediaStatus) {
        // Only FINISHED and ERROR reach the listener; any other idle reason, such as a stop or
        // replacement, is ignored.
        switch (mediaStatus.getIdleReason()) {
            case MediaStatus.IDLE_REASON_FINISHED:
                if (mListener != null) {
                    mListener.onCompletion();
                }
                break;
            case MediaStatus.IDLE_REASON_ERROR:
                if (mListener != null) {
                    mListener.onError(0, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the constant's name for each player state, "UNKNOWN" for any other value, and null
     * for a null status.
     */
    private static String statusCodeToString (MediaStatus mediaStatus) {
        if (mediaStatus == null) {
            return null;
        }
        switch (mediaStatus.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_IDLE:
                return "PLAYER_STATE_IDLE";
            case MediaStatus.PLAYER_STATE_PLAYING:
                return "PLAYER_STATE_PLAYING";
            case MediaStatus.PLAYER_STATE_PAUSED:
                return "PLAYER_STATE_PAUSED";
            case MediaStatus.PLAYER_STATE_BUFFERING:
                return "PLAYER_STATE_BUFFERING";
            case MediaStatus.PLAYER_STATE_LOADING:
                return "PLAYER_STATE_LOADING";
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                return "PLAYER_STATE_UNKNOWN";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * The order is: register for status updates, route the client's namespace messages to it, then
     * load. A synchronous exception from these calls clears isPreparing and reports onError(0, 0).
     * A failed load result reports the Cast status code but leaves isPreparing set until a later
     * IDLE or UNKNOWN update.
     */
    private void startChromecast(CastSession castSession, RemoteMediaClient remoteMediaClient, MediaInfo mediaInfo, MediaLoadOptions mediaLoadOptions) {
        try {
            remoteMediaClient.registerCallback(mOnStatusUpdatedListener);
            castSession.setMessageReceivedCallbacks(remoteMediaClient.getNamespace(), remoteMediaClient);
            remoteMediaClient.load(mediaInfo, mediaLoadOptions)
                .setResultCallback(result -> {
                    Status status = result.getStatus();
                    if (status.isSuccess()) {
                        isPreparing = false;
                        if (mListener != null) {
                            mListener.onPrepared();
                            mListener.onPlayPauseChanged();
                        }
                        // Autoplay is already set in the load options; play is also called here
                        // when autoplay was requested.
                        if (mediaLoadOptions.getAutoplay()) {
                            remoteMediaClient.play();
                        }
                    } else {
                        int errorCode = status.getStatusCode();
                        if (mListener != null) {
                            mListener.onError(errorCode, 0);
                        }
                    }
                }
            );
        } catch (IllegalArgumentException | IOException | IllegalStateException | SecurityException e) {
            e.getMessage();
            isPreparing = false;
            if (mListener != null) {
                mListener.onError(0, 0);
            }
        }
    }

    /**
     * One shared instance, so the unregisterCallback calls in setDataSource and reset remove the
     * same object that startChromecast registered. Each update reads the current session's client
     * and does nothing without a listener, client or status.
     */
    private final RemoteMediaClient.Callback mOnStatusUpdatedListener = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
            if (mListener != null && remoteMediaClient != null && remoteMediaClient.getMediaStatus() != null) {
                MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                String status = statusCodeToString(mediaStatus);
                switch (mediaStatus.getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_UNKNOWN:
                        // UNKNOWN clears isPreparing without notifying, so later PAUSED updates
                        // are reported again.
                        isPreparing = false;
                        break;
                    case MediaStatus.PLAYER_STATE_IDLE:
                        isPreparing = false;
                        processIdleReason(mediaStatus);
                        break;
                    case MediaStatus.PLAYER_STATE_PAUSED:
                        // ignore while the media is still being prepared
                        if (!isPreparing) {
                            if (mListener != null) {
                                mListener.onPlayPauseChanged();
                            }
                        }
                        break;
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        if (mListener != null) {
                            mListener.onPlayPauseChanged();
                        }
                        break;
                    // Buffering and loading states produce no listener call here; callers can poll
                    // isBuffering instead.
                    case MediaStatus.PLAYER_STATE_BUFFERING:
                    case MediaStatus.PLAYER_STATE_LOADING:
                    default:
                        break;
                }
            }
        }
    };
}
