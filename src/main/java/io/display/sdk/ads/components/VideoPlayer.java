/*
 * Builds and drives a VideoView-based ad player. Features and options must be set before render,
 * which reads them once to build the layout: the video filling a RelativeLayout, plus optional
 * labels laid over its corners. start sets the URI, seeks, plays and posts the tick task. The tick
 * repeats every second to update the countdown and reveal the skip button. pause, stop, completion
 * and error remove it. The MediaPlayer exists only after preparation, so volume is applied then
 * and again on each mute toggle. Listeners are always called on a copy of their list.
 */
package io.display.sdk.ads.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Video view for ads. Features (setFeature): defaultMute, soundControl (mute toggle), showTimer
 * (seconds left), adLabel, skippable (a skip button after option "skipAfter" seconds), continuous
 * (resume goes on from where pause stopped instead of restarting), viewabilityChange (the owner
 * reports visibility with setVisible).
 */
public class VideoPlayer {

    public interface OnStartListener {
        void onStart();
    }

    public interface OnCompletionListener {
        void onComplete();
    }

    public interface OnErrorListener {
        void onError(int what, int extra, String message);
    }

    public interface OnSkipListener {
        void onSkip();
    }

    /**
     * An unset feature reads as false, and an unset option reads as 0.
     */
    public HashMap<String, Boolean> features = new HashMap<>();
    public HashMap<String, Integer> options = new HashMap<>();
    public ArrayList<OnStartListener> startListeners = new ArrayList<>();
    public ArrayList<OnCompletionListener> completionListeners = new ArrayList<>();
    public ArrayList<OnErrorListener> errorListeners = new ArrayList<>();
    public ArrayList<OnSkipListener> skipListeners = new ArrayList<>();
    public RelativeLayout view;
    public VideoView videoView;
    public MediaPlayer mediaPlayer;
    public TextView timer;
    public TextView skipButton;
    public boolean muted;
    public boolean visible = true;
    /**
     * Position in milliseconds saved by pause, used by resume when the continuous feature is on.
     */
    public int pausedAt;
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Repeats each second on the main thread until removed. Example: duration 30000 ms at position
     * 12400 shows 17. With skipAfter 5, the skip button appears once the position reaches 5000 ms.
     * With no skipAfter option it appears on the first tick.
     */
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Until the video is prepared the duration is not positive, so the timer text stays
            // empty.
            if (timer != null && videoView.getDuration() > 0) {
                timer.setText(String.valueOf(Math.max(0, (videoView.getDuration() - videoView.getCurrentPosition()) / 1000)));
            }
            if (skipButton != null && videoView.getCurrentPosition() / 1000 >= getOption("skipAfter")) {
                skipButton.setVisibility(View.VISIBLE);
            }
            // The task re-posts itself, so every path that ends playback has to remove it or it
            // keeps running.
            handler.postDelayed(this, 1000);
        }
    };

    public void setFeature(String name, boolean on) {
        features.put(name, on);
    }

    public boolean isFeatureSet(String name) {
        Boolean on = features.get(name);
        return on != null && on;
    }

    public void setOption(String name, int value) {
        options.put(name, value);
    }

    public int getOption(String name) {
        Integer value = options.get(name);
        return value != null ? value : 0;
    }

    public void addOnStartListener(OnStartListener l) {
        startListeners.add(l);
    }

    public void addOnCompleteListener(OnCompletionListener l) {
        completionListeners.add(l);
    }

    public void addOnErrorListener(OnErrorListener l) {
        errorListeners.add(l);
    }

    public void addOnSkipListener(OnSkipListener l) {
        skipListeners.add(l);
    }

    public void render(Context context) {
        // The starting mute state comes from defaultMute and is read only here. Changing the
        // feature after render does not change it.
        muted = isFeatureSet("defaultMute");
        view = new RelativeLayout(context);
        videoView = new VideoView(context);
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.addView(videoView, videoParams);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Any applyVolume before this point does nothing because mediaPlayer is still
                // null. Applying it here puts defaultMute into effect.
                mediaPlayer = mp;
                applyVolume();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(tick);
                for (OnCompletionListener l : new ArrayList<>(completionListeners)) l.onComplete();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                handler.removeCallbacks(tick);
                for (OnErrorListener l : new ArrayList<>(errorListeners)) l.onError(what, extra, "playback error");
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
        // The labels are added after the VideoView, so they draw on top of the video.
        if (isFeatureSet("adLabel")) {
            addLabel(context, "Ad", RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP);
        }
        if (isFeatureSet("showTimer")) {
            timer = addLabel(context, "", RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP);
        }
        if (isFeatureSet("soundControl")) {
            final TextView sound = addLabel(context, muted ? "Unmute" : "Mute", RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM);
            sound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    muted = !muted;
                    applyVolume();
                    sound.setText(muted ? "Unmute" : "Mute");
                }
            });
        }
        // The skip button starts invisible, and only the tick task reveals it.
        if (isFeatureSet("skippable")) {
            skipButton = addLabel(context, "Skip", RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
            skipButton.setVisibility(View.INVISIBLE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (OnSkipListener l : new ArrayList<>(skipListeners)) l.onSkip();
                }
            });
        }
    }

    /**
     * Adds to view, so it may only be called after render has created the layout.
     */
    public TextView addLabel(Context context, String text, int horizontalRule, int verticalRule) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(0x80000000);
        label.setGravity(Gravity.CENTER);
        label.setPadding(12, 6, 12, 6);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(horizontalRule);
        params.addRule(verticalRule);
        view.addView(label, params);
        return label;
    }

    public void applyVolume() {
        if (mediaPlayer != null) {
            float volume = getVolumeLevel();
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * progress is where to begin, in seconds.
     */
    public void start(Uri uri, double progress) {
        videoView.setVideoURI(uri);
        // Seconds are converted to milliseconds and truncated. Example: 2.5 becomes 2500, and
        // 1.9999 becomes 1999.
        if (progress > 0) videoView.seekTo((int) (progress * 1000));
        videoView.start();
        handler.post(tick);
        // Start listeners fire right after playback is requested, before the video has been
        // prepared.
        for (OnStartListener l : new ArrayList<>(startListeners)) l.onStart();
    }

    public void pause() {
        pausedAt = videoView.getCurrentPosition();
        videoView.pause();
        handler.removeCallbacks(tick);
    }

    public void resume() {
        // Without continuous, resume always restarts at 0. Example: after a pause at 7300 ms,
        // continuous resumes at 7300 and otherwise at 0.
        if (!isFeatureSet("continuous")) pausedAt = 0;
        videoView.seekTo(pausedAt);
        videoView.start();
        // Removing before posting keeps a single tick loop, even when resume is called while
        // already playing.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        videoView.stopPlayback();
    }

    public boolean isPlaying() {
        // Before render, videoView is null and this returns false instead of throwing.
        return videoView != null && videoView.isPlaying();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public View getView() {
        return view;
    }

    public void setBackground(Drawable drawable) {
        view.setBackground(drawable);
    }

    public float getVolumeLevel() {
        // Only two levels exist: 0 when muted and 1 otherwise, used for both channels.
        return muted ? 0f : 1f;
    }

    /**
     * In seconds.
     */
    public double getDuration() {
        // Converts milliseconds to seconds. Example: 30500 becomes 30.5.
        return videoView.getDuration() / 1000.0;
    }
}
