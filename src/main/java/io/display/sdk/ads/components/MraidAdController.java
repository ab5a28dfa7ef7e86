/*
 * Exposes a JavaScript bridge through which ad creative in a WebView queries and drives its native
 * ad container, reporting version "3.0". Queries for sizes, state, positions and orientation are
 * answered at once by delegating to the MraidAd held in ad. Actions that change the container
 * (open, playVideo, close, unload, fallback, setOrientationProperties) are posted to handler and
 * run later on that handler's thread. Feature support is checked against the device and app
 * through MraidHelper. Both fields must be set before script can call in, since most methods
 * dereference them.
 */
package io.display.sdk.ads.components;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MraidAdController {

    /***************AD CONTAINER****************/
    public interface MraidAd {

        boolean isFallbackTriggered();

        void setFallbackTriggered(boolean isFallbackTriggered);

        void createMraidEnvObject();

        boolean isMraidEnvObjectCreated();

        void setMraidEnvObjectCreated(boolean isMraidEnvObjectCreated);

        void logSslError(String mraidUrl, String error);

        Context getContext();

        WebView getCurrentWebView();

        boolean isViewable();

        String getContainerState();

        String getScreenSize();

        String getMaxSize();

        void openUri(Uri unescapedUri);

        void playVideo(Uri unescapedUri);

        void closeAd();

        void useCustomClose(boolean shouldUseCustomClose);

        String getCurrentAppOrientation();

        String getPlacementType();

        String getExpandProperties();

        String getCurrentPosition();

        void fallback();

        String getDefaultPosition();

        /**
         * Sets the orientation properties.
         */
        void setOrientationProperties(String properties);

        /**
         * Returns the orientation properties.
         */
        String getOrientationProperties();

        void setViewable(boolean isViewable);

        void setContainerState(String state);
    }

    /**
     * Receives every delegated query and action. It is public and mutable, and posted runnables
     * read this field only when they run, so replacing it also redirects actions already queued.
     */
    public MraidAd ad;
    /**
     * JavascriptInterface methods run on a WebView-owned background thread, so the
     * container-changing actions are queued onto this handler's looper instead.
     */
    public Handler handler;

    public MraidAdController(Handler handler, MraidAd ad) {
        this.ad = ad;
        this.handler = handler;
    }

    @JavascriptInterface
    public String getVersion() {
        // A fixed string, independent of the container.
        return "3.0";
    }

    @JavascriptInterface
    public boolean resize() {
        // Always reports true and never touches the container.
        return true;
    }

    @JavascriptInterface
    public boolean supports(final String feature) {
        // Starts false, so a null context or any feature name not listed below, e.g. "camera",
        // reports unsupported.
        boolean result = false;
        Context context = ad.getContext();
        if (context != null) {
            switch (feature) {
                // Both "sms" and "tel" share one check: the device must have telephony hardware.
                case "sms":
                case "tel":
                    result = context.getPackageManager()
                            .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                    break;
                case "calendar":
                    result = MraidHelper.isCalendarAvailable(context);
                    break;
                case "storePicture":
                    result = MraidHelper.isStorePictureSupported(context);
                    break;
                case "inlineVideo":
                    // Inline video needs an Activity whose window can be inspected; any other
                    // context leaves result false.
                    if (context instanceof Activity) {
                        result = MraidHelper.isInlineVideoAvailable((Activity) context, ad.getCurrentWebView());
                    }
                    break;
                case "location":
                    result = MraidHelper.isGPSLocationAccessAvailable(context);
                    break;
            }
        }
        return result;
    }

    @JavascriptInterface
    @Deprecated
    public boolean isViewable() {
        return ad.isViewable();
    }

    @JavascriptInterface
    public String getScreenSize() {
        return ad.getScreenSize();
    }

    @JavascriptInterface
    public String getMaxSize() {
        return ad.getMaxSize();
    }

    @JavascriptInterface
    public void open(final String uri) {
        // The string is parsed only when the runnable runs, so script gets no return value or
        // error from the open itself.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ad.openUri(Uri.parse(uri));
            }
        });
    }

    @JavascriptInterface
    public void playVideo(final String uri) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ad.playVideo(Uri.parse(uri));
            }
        });
    }

    @JavascriptInterface
    public void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Viewability and state are set before closeAd, so the container already reports
                // not viewable and "hidden" while it tears down.
                ad.setViewable(false);
                ad.setContainerState("hidden");
                ad.closeAd();
            }
        });
    }

    @JavascriptInterface
    public void unload() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike close, this leaves viewability and state untouched and only closes.
                ad.closeAd();
            }
        });
    }

    @JavascriptInterface
    @Deprecated
    public void useCustomClose(boolean shouldUseCustomClose) {
        // Applied directly on the calling thread, not posted to the handler.
        ad.useCustomClose(shouldUseCustomClose);
    }

    @JavascriptInterface
    public String getPlacementType() {
        return ad.getPlacementType();
    }

    @JavascriptInterface
    public String getState() {
        return ad.getContainerState();
    }

    @JavascriptInterface
    public String getExpandProperties() {
        return ad.getExpandProperties();
    }

    @JavascriptInterface
    public String getCurrentPosition() {
        return ad.getCurrentPosition();
    }

    @JavascriptInterface
    public void fallback() {
        // Same not-viewable and "hidden" sequence as close, then hands off to the container's
        // fallback instead of closing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ad.setViewable(false);
                ad.setContainerState("hidden");
                ad.fallback();
            }
        });
    }

    @JavascriptInterface
    public String getDefaultPosition() {
        return ad.getDefaultPosition();
    }

    @JavascriptInterface
    public String getCurrentAppOrientation() {
        return ad.getCurrentAppOrientation();
    }

    @JavascriptInterface
    public void setOrientationProperties(String properties) {
        // Captured for the runnable and passed through unparsed.
        final String props = properties;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ad.setOrientationProperties(props);
            }
        });

    }

    @JavascriptInterface
    public String getOrientationProperties() {
        return ad.getOrientationProperties();
    }

}
