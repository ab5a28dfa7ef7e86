/*
 * Builds and runs a muted in-feed video banner from VAST data. createVastBanner maps the subtype
 * "videoVast" to a VideoVastBanner and returns null for any other subtype. preload parses the
 * media file and downloads its URL, reporting success or error to every preload listener. render
 * builds the player, starts a viewability tracker that shows and plays the video only while more
 * than half of it is visible, and plays from the downloaded file. Completion or close collapses
 * the view's height to zero over 400 ms and stops tracking and playback.
 */
package io.display.sdk.ads;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import io.display.sdk.ads.components.VideoPlayer;
import io.display.sdk.ads.components.ViewabilityMeasurer;
import io.display.sdk.ads.supers.BannerAdInterface;
import io.display.sdk.ads.supers.VastAd;
import io.display.sdk.ads.tools.FileLoader;
import io.display.sdk.exceptions.AdViewException;
import io.display.sdk.exceptions.DioSdkInternalException;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class Banner {

    public static AdUnit createVastBanner(final String type, final String id, final JSONObject data, final JSONObject offering){
        switch (type){
            case "videoVast":
                VideoVastBanner banner = new VideoVastBanner(id, data, offering);
                banner.setFormat("video");
                return banner;

            default:
                return null;
        }
    }
    public static class VideoVastBanner
            extends VastAd
            implements BannerAdInterface{

        public VideoVastBanner(String id, JSONObject data, JSONObject offering) {
            super(id, data, offering);
        }

        public ViewabilityMeasurer viewabilityMeasurer;
        @Override
        public void render(Context context) throws DioSdkInternalException {

            // Stored before renderAdComponents runs; AdUnit's redirect and getPxToDp read it
            // later.
            this.context = new WeakReference<Context>(context);
            renderAdComponents();

            beenRendered = true;
            // The measurer is built with 50, and the listener counts only values strictly above 50
            // as visible. At 50 the player hides and pauses; at 51 it shows, marks the impression
            // once and resumes.
            viewabilityMeasurer = new ViewabilityMeasurer(50);
            viewabilityMeasurer.setOnViewabilityChangeListener(new ViewabilityMeasurer.OnViewabilityChangeListener()  {
                @Override
                public void onViewabilityChange(int viewability) {
                    boolean visible = viewability > 50;
                    player.setVisible(visible);
                    if (visible ){
                        if (!impressed ){
                            markImpressed();
                        }
                        if (!player.isPlaying())
                        {
                            player.resume();
                        }
                    }
                    else{
                        if (player.isPlaying()){
                            player.pause();
                        }
                    }
                }
            });
            viewabilityMeasurer.track(player.getView());
            playFromFile();
        }

        @Override
        public void preload(){
            // A parse failure is only printed; the videoData null check that follows is what turns
            // it into onError for each listener.
            try {
                parseMediaFile();
            } catch (DioSdkInternalException e) {
                e.printStackTrace();
            }
            if (videoData == null ){
                for (final OnPreloadListener l : preloadListeners) {
                    l.onError();
                }
                return;
            }
            url = videoData.optString("url");
            // Downloads the file at the media "url"; the download result, not the parse, decides
            // between onLoaded and onError.
            FileLoader fl = new FileLoader(url);
            fl.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    for (final OnPreloadListener l : preloadListeners) {
                        l.onLoaded();
                    }

                }

                @Override
                public void onLoadError() {
                    for (final OnPreloadListener l : preloadListeners) {
                        l.onError();
                    }
                }
            });
            fl.exec();
        }

        /**
         * Banner video starts muted, with a sound toggle, timer, ad label and viewability
         * reporting, and finishing playback closes the ad.
         */
        @Override
        public void setVideoFeatures() {
            player.setFeature("defaultMute", true);
            player.setFeature("soundControl", true);
            player.setFeature("showTimer", true);
            player.setFeature("continuous", true);
            player.setFeature("adLabel", true);
            player.setFeature("viewabilityChange", true);

            player.addOnCompleteListener(new VideoPlayer.OnCompletionListener() {
                @Override
                public void onComplete() {
                    close();
                }
            });
        }

        @Override
        public void close() {
            // super.close runs first, so listeners and the OM session are finished before the
            // collapse starts.
            super.close();
            try {
                final View view = this.getView();
                final int start = view.getLayoutParams().height;
                // A view already at zero height is left alone, which also makes a repeated close
                // skip the animation and the stop calls.
                if (start == 0){
                    return;
                }
                // Animates the height from its current value to 0 over 400 ms, scaling the margins
                // with it and requesting a layout on each frame.
                final ValueAnimator va = ValueAnimator.ofInt(start, 0);
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getView().getLayoutParams();
                va.setDuration(400).addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation )
                    {
                        layoutParams.height = (Integer) animation.getAnimatedValue();
                        layoutParams.topMargin *= (Integer) animation.getAnimatedValue() / start;
                        layoutParams.bottomMargin *= (Integer) animation.getAnimatedValue() / start;
                    view.requestLayout();
                    }
                });
                va.start();
                // Tracking stops at once rather than when the animation ends, so viewability
                // callbacks during the collapse no longer drive the player.
                viewabilityMeasurer.stopTracking();
                player.stop();
            } catch (AdViewException e) {
                Log.e("io.display.sdk.ads", "Player is not defined.");
            }
        }
    }
}
