/*
 * Declares the controls the media service uses on a player: loading and preparing a source,
 * playback, seeking, volume, metadata and the equalizer. It also declares two listener interfaces
 * through which preparation, buffering, play or pause changes, completion, errors, seek completion
 * and stream metadata come back to the service.
 */
package com.garlano.mytunercustomplayer;

/**
 * A player the media service drives: the local ExoPlayer adapter and the cast adapter implement it.
 */
public interface AbstractMediaPlayer {

    void release();

    void setDataSource(String streamUrl, String metaTitle, String metaSubtitle, String metaImageUrl);

    void prepareAsync(boolean shouldAutoPlay, long startPosition);

    void play();

    void pause();

    void reset();

    void seekTo(long millis);

    void seekToDefaultPosition();

    void setVolume(float volume);

    boolean isPlaying();

    boolean isBuffering();

    long getDuration();

    long getCurrentPosition();

    String getIcyMetadata();

    void setOnStateListener(OnStateListener listener);

    void setOnMetadataListener(OnMetadataListener listener);

    void initEqualizer();

    void setEqualizerPreset(short preset);

    interface OnStateListener {
        void onPrepared();

        void onBufferingChanged(boolean isBuffering);

        void onPlayPauseChanged();

        void onCompletion();

        void onError(String playerTag, int errorType, int errorCode);

        void onSeekComplete();
    }

    interface OnMetadataListener {
        void onMetadataUpdate(String metadata);
    }
}
