package io.display.sdk.ads;

import android.content.Context;

import io.display.sdk.DioGenericActivity;
import io.display.sdk.ads.components.OmController;
import io.display.sdk.ads.supers.HtmlAd;
import io.display.sdk.exceptions.DioSdkInternalException;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class Interstitial {

    /**
     * Only the "html" subtype is supported; any other value returns null.
     */
    public static AdUnit createInterstitial(final String type, final String id, final JSONObject data, final JSONObject offering) {
        switch (type) {
            case "html":
                HtmlInterstitial ad = new HtmlInterstitial(id, data, offering);
                ad.setFormat("html");
                return ad;
            default:
                return null;
        }
    }

    /**
     * An MRAID HTML ad shown full screen in the SDK's activity, with the SDK's close button.
     */
    public static class HtmlInterstitial extends HtmlAd {

        public HtmlInterstitial(String id, JSONObject data, JSONObject offering) {
            super(id, data, offering);
        }

        /**
         * context must be the SDK's activity. The impression counts once the page is on screen.
         */
        @Override
        public void render(Context context) throws DioSdkInternalException {
            this.context = new WeakReference<Context>(context);
            activity = (DioGenericActivity) context;
            renderComponents(context);
            if (container == null || container.getLayout() == null) {
                throw new DioSdkInternalException("The ad has not finished loading");
            }
            activity.setContentView(container.getLayout());
            beenRendered = true;
            setOmAdSession(OmController.getInstance().createHtmlAdSession(webView, null));
            markImpressed();
        }

        /**
         * The close button appears once the delay and the countdown from the ad data have passed.
         */
        @Override
        public void setupContainerFeatures() {
            int delay = (data.optInt("xButtonCountdown", 5) + data.optInt("xButtonAfter", 0)) * 1000;
            container.setCloseButton(delay, new Runnable() {
                @Override
                public void run() {
                    closeAd();
                }
            });
        }

        /**
         * The SDK always draws its own close button (see getExpandProperties), so this is ignored.
         */
        @Override
        public void useCustomClose(boolean shouldUseCustomClose) {
        }

        /**
         * The creative gave up: the ad counts as failed to show and is closed.
         */
        @Override
        public void fallback() {
            setFallbackTriggered(true);
            if (eventListener != null) eventListener.onFailedToShow(this);
            closeAd();
        }
    }
}
