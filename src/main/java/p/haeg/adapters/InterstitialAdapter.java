/*
 * Tracks AppLovin interstitials. The constructor builds AdParams with the fullscreen activity
 * names, player and format data and an audio-track request, creates the player helper, loads the
 * AppLovin interstitial AdConfig and then initializes the base adapter. setup builds the
 * AdCallback from the holder's cached ad data, and getAdJson reads JSON back from that callback.
 * onAdShown reports the display, then either uses the current AppLovinFullscreenActivity or
 * schedules polling for one. showInActivity then notifies listeners, reports web events and looks
 * for the player view. waitForActivity, sendImpression, reportWebEvent and showInActivity all
 * dereference adConfig.
 */
package p.haeg.adapters;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.applovin.adview.AppLovinFullscreenActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import kotlinx.coroutines.Dispatchers;

import org.json.JSONObject;

public class InterstitialAdapter extends BaseAdapter {

    public AdConfig adConfig;
    public final AdPlayerHelper playerHelper;

    public InterstitialAdapter(@NonNull AdNetworkParams adNetworkParams) {
        // createRequest is static because it must run before the superclass constructor, when no
        // instance state exists yet.
        super(adNetworkParams, createRequest(adNetworkParams));
        playerHelper = new AdPlayerHelper(adNetworkParams.getRequestConfig().getPlayerData());
        // adConfig is assigned before initialize runs.
        loadAdConfig();
        initialize(adNetworkParams.getAdRef(), adNetworkParams.getRequestConfig(), null);
    }

    public static AdParamsHolder createRequest(AdNetworkParams adNetworkParams) {
        AdParams adParams =
                new AdParams(adNetworkParams.getAdObject(), adNetworkParams.getAdUnitId(),
                        AdSdk.APPLOVIN, getFullscreenActivityNames(), AdFormat.INTERSTITIAL,
                        adNetworkParams.getRequestConfig().getPlayerData(),
                        adNetworkParams.getRequestConfig().getFormatData(),
                        createAudioRequest(adNetworkParams));
        return new AdParamsHolder(adParams);
    }

    public static AudioTrackRequest createAudioRequest(AdNetworkParams adNetworkParams) {
        return new AudioTrackRequestImpl(
                new AdRequestConfig(AdSdk.APPLOVIN,
                        AdFormat.INTERSTITIAL, DataFormat.JSON,
                        adNetworkParams.getAdUnitId(), AdMarkupKey.APPLOVIN_INTERSTITIAL_JSON_AUDIO_TRACK,
                        Dispatchers.getDefault(), Dispatchers.getMain(),
                        AdMarkupKey.APPLOVIN_INTERSTITIAL_JSON_AUDIO_TRACK.toString(),
                        PlayerConfigOwner.AD, null)
        );
    }

    /**
     * Builds a new list on each call with the two AppLovin fullscreen activity class names. The
     * list feeds both AdParams and the isFullscreenAllowed check.
     */
    public static List<String> getFullscreenActivityNames() {
        List<String> fullscreenActivityNames = new ArrayList<>();
        fullscreenActivityNames.add("com.applovin.adview.AppLovinFullscreenActivity");
        fullscreenActivityNames.add("com.applovin.adview.AppLovinFullscreenThemedActivity");
        return fullscreenActivityNames;
    }

    @Nullable
    @Override
    public JSONObject getAdJson(@NonNull Object ad) {
        // Returns null when there is no callback data or its data is null. Non-null data is cast
        // to JSONObject, so any other type throws ClassCastException.
        AdData cachedAdInfo = adCallback.getData();
        if (cachedAdInfo == null) {
            return null;
        }
        Object data = cachedAdInfo.getData();
        return data != null ? (JSONObject) data : null;
    }

    public final void waitForActivity(Object ad) {
        // Delay, timeout and DelayMultiplayer come from adConfig. The first lambda returns the
        // current activity only when it is an AppLovinFullscreenActivity and null otherwise, and
        // the second receives the found activity and shows the ad in it.
        DelayScheduler.delayed.schedule(
                new DelayConfig(adConfig.getDelay().getInitialDelayMS(),
                        adConfig.getDelay().getTimeoutMS(), adConfig.getDelay().getDelayMultiplayer(),
                        getHolder().getPlacementId(), InterstitialAdapter.class.getSimpleName(),
                        InterstitialAdapter.class.getSimpleName()), () -> {
                    Activity foundActivity = CurrentActivity.get();
                    if (foundActivity instanceof AppLovinFullscreenActivity) {
                        return foundActivity;
                    }
                    return null;
                }, (foundActivity) -> {
                    showInActivity((Activity) foundActivity, ad);
                    return Unit.INSTANCE;
                });
    }

    @Override
    public void sendImpression() {
        // Attaches the player helper using the configured player settings and the holder's player
        // data.
        playerHelper.attach(adConfig.getPlayerSettings(), getHolder().getPlayerData());
    }

    public final void loadAdConfig() {
        // Looks up the registry entry for AppLovin interstitials and casts it to AdConfig.
        adConfig = (AdConfig) AdConfigRegistry.findConfig(AdSdk.APPLOVIN, AdFormat.INTERSTITIAL);
    }

    @Override
    public void setup(Object ad, AdSource adSource) {
        AdData cachedAdInfo = getHolder().getAdData();
        // Without cached ad data no callback is created, and adCallback keeps its earlier value.
        if (cachedAdInfo == null) {
            return;
        }
        adCallback = new AdCallback(ad, adSource, AdMarkupType.INTERSTITIAL_AD_JSON, (AdPayload) cachedAdInfo);
    }

    public final void reportWebEvent(Object nativeView, String eventName) {
        // Each event carries the placement id, the webview markup key, the config's jsonMD value,
        // the source, this class and the event name.
        TrackingEvent event = new TrackingEvent(getHolder().getPlacementId(),
                AdMarkupKey.APPLOVIN_INTERSTITIAL_JSON_WEBVIEW, nativeView, adConfig.getMarkup().getJsonMD().intValue(), adSource, InterstitialAdapter.class,
                eventName, null);
        getAdCache().track(event);
    }

    @Nullable
    @Override
    public Object getExtraData(@Nullable Object trackableView) {
        return null;
    }

    @Nullable
    @Override
    public Object trackEvent(@Nullable Object extraData, @Nullable String eventName) {
        // Ignores eventName, always reports "onAdLoadedExcludeData" and returns extraData
        // unchanged.
        reportWebEvent(extraData, "onAdLoadedExcludeData");
        return extraData;
    }

    @Override
    public void onAdShown(@Nullable Object nativeView) {
        // The ad event and ON_AD_DISPLAYED fire before the fullscreen check, so they are sent even
        // when fullscreen handling is not allowed.
        Long eventId = getAdRef().getPlayerData().getEventId();
        reportAdEvent(eventId);
        getListener().onEvent(AdEventType.ON_AD_DISPLAYED, nativeView);

        if (!isFullscreenAllowed(getFullscreenActivityNames())) {
            return;
        }

        Activity currentFullscreenActivity = CurrentActivity.get();
        // The current activity is used right away only when it is an AppLovinFullscreenActivity.
        // Otherwise polling for a fullscreen activity starts.
        if (currentFullscreenActivity instanceof AppLovinFullscreenActivity) {
            showInActivity(currentFullscreenActivity, nativeView);
        } else {
            waitForActivity(nativeView);
        }
    }

    public final void showInActivity(Activity foundActivity, Object ad) {
        // A null activity skips every notification.
        if (foundActivity == null) {
            return;
        }
        // Only an AppLovinFullscreenActivity is handed to the callback. The listener events and
        // web events still fire for any other activity.
        if (foundActivity instanceof AppLovinFullscreenActivity) {
            adCallback.onActivity(foundActivity);
        }
        getListener().onEvent(AdEventType.ON_AD_ACTIVITY_DISPLAYED, foundActivity);
        reportWebEvent(foundActivity, "onAdDisplayed");
        View playerView =
                ViewFinder.findView(foundActivity, adConfig.getConfigFor(DataFormat.JSON).getPlayerViewPackageKeys().toArray(new String[0]));
        if (playerView != null) {
            getListener().onEvent(AdEventType.ON_AD_PLAYER_DATA_READY, playerView);
        }
        // A second "onAdDisplayed" event, this time for the ad object, follows the one sent for
        // the activity.
        reportWebEvent(ad, "onAdDisplayed");
    }

}
