/*
 * Runs HTML ad markup as an interstitial inside a CustomWebView and answers a MRAID bridge for it.
 * preload builds a fresh Container and wraps the web view in a FrameLayout sized by getWidth and
 * getHeight. It then loads the markup and reports success from the page-finished listener. Once
 * loaded, renderComponents calls attachToContainer, which re-wraps the view if needed and calls
 * showAd. showAd lets the subclass set up the container, renders it, sends the MRAID events and
 * may schedule CloseAdRunnable. The remaining methods answer MRAID queries as JSON strings
 * measured in dp, and carry out requests to open URIs, play video, change orientation or close the
 * activity.
 */
package io.display.sdk.ads.supers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import io.display.sdk.Controller;
import io.display.sdk.ads.AdUnit;
import io.display.sdk.ads.components.Container;
import io.display.sdk.ads.components.CustomWebView;
import io.display.sdk.ads.components.MraidAdController;
import io.display.sdk.ads.components.VideoPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Parent class that is used to show MRAID-compliant advertisements
 */
public abstract class HtmlAd extends AdUnit implements MraidAdController.MraidAd {

    /**
     * Holds the wrapped web view layout; set in preload and attachToContainer and reset to null by
     * detachLayout, which is why the MRAID getters check it for null.
     */
    public Container container;
    /**
     * Reset to false on each preload; otherwise only read and written through the MraidAd
     * accessors.
     */
    public boolean mraidEnvCreated;
    /**
     * MRAID state string: loading after preload, default once showAd runs; setContainerState also
     * sends a stateChange event to the page.
     */
    public String containerState;
    public boolean isViewable;
    public CustomWebView webView;
    public JSONObject orientationProperties;
    /**
     * While true, a finished page load no longer reports preload success.
     */
    public boolean fallbackTriggered;
    /**
     * Posted on the web view for auto-close; closeAd cancels it, and so does a click on a web URL.
     */
    public CloseAdRunnable closeAdRunnable;
    /**
     * Set while showAd reloads the page after enabling JavaScript, so that reload's page-finished
     * callback does not broadcast preload success.
     */
    public boolean isReloading;


    public HtmlAd(String currentPlacementId, JSONObject adData, JSONObject metaData) {
        super(currentPlacementId, adData, metaData);
    }

    /**
     * Reapplies the web view settings, routes external link clicks, attaches to the container only
     * once loading has finished, and sets the initial zoom from the screen and ad heights.
     */
    public void renderComponents(final Context mContext) {
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setExternalUrlClickListener(new CustomWebView.ExternalUrlClickListener() {
            @Override
            public void onExternalUrlClick(String url) {

                // A click on a web URL cancels the pending auto-close, so the scheduled close does
                // not run afterwards; other URL forms leave the timer in place.
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    webView.removeCallbacks(closeAdRunnable);
                }
                callClickTracking();
                redirect(url);

            }
        });

        if (loaded) {
            attachToContainer();
        }
        // zoom
        int windowHeight = Controller.getInstance().deviceDescriptor.getPxHeight();

        Double windowScale = new Double(windowHeight);
        // Scale is the screen's pixel height over the ad height; for a 1920 px screen and an ad
        // height of 480 this is 4.0, passed below as the percentage 400.
        Double scale = windowScale/new Double(getHeight());

        // The rounded percentage is applied only when it is not negative.
        if((int)Math.round(scale *100) >= 0) {
           webView.setInitialScale((int) Math.round(scale * 100));
        }



    }


    @Override
    public void callImpBeacon() {

        // optString returns an empty string when imp is absent, so the length check skips the
        // beacon in that case.
        String imp = data.optString("imp");
        if (imp.length() > 0) {
            AdUnit.callBeacon(imp);
            Log.d("io.display.sdk.ads", "calling impression beacon: " + imp);
        }
    }

    /**
     * Called by showAd before container.render, so each subclass can configure the container
     * first.
     */
    public abstract void setupContainerFeatures();


    /**
     * Creates a container and wraps the web view when none exists, or re-wraps only when the
     * existing container holds no view; both paths end in showAd.
     */
    public final void attachToContainer() {

        if (container == null) {
            //HTML ADS will attach to container
            container = new Container(context.get());
            wrapWebViewInLayout();

            showAd();
        } else if (container != null ) {

            if (container.getContainedView() == null) {
                wrapWebViewInLayout();
            }

            showAd();
        }


    }


    /**
     * A web view without a parent gets a new FrameLayout sized to the ad. Otherwise its parent is
     * reused, and the cast requires that parent to be a FrameLayout, which is what preload and
     * this method create.
     */
    public final void wrapWebViewInLayout() {


        if (webView.getParent() == null) {

            FrameLayout layout = new FrameLayout(context.get().getApplicationContext());
            layout.addView(webView);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getWidth(), getHeight());
            layout.setLayoutParams(params);
            container.setView(layout);

        } else {
            container.setView(((FrameLayout) webView.getParent()));
        }


    }




    /**
     * Order matters: container features are set up before render, and JavaScript is turned back on
     * before the viewable, state and ready events are sent to the page.
     */
    public final void showAd() {


        setupContainerFeatures();

        webView.setBackgroundColor(Color.BLACK);
        container.render();


        // detachLayout turns JavaScript off, so a shown-again ad enables it and reloads the page;
        // isReloading keeps that reload from reporting preload success.
        if (!webView.getSettings().getJavaScriptEnabled()) {
            webView.getSettings().setJavaScriptEnabled(true);
            isReloading = true;
            webView.reload();

        }

        setViewable(true);

        setContainerState("default");

        this.triggerEvent("ready", new JSONArray());

        // Values in the ad data are seconds, converted here to milliseconds; the countdown
        // defaults to 5 s and the delay before it to 0.
        int xButtonCountdown = data.optInt("xButtonCountdown", 5) * 1000;
        int xButtonAfter = data.optInt("xButtonAfter", 0) * 1000;
        // check close feature
        int totalCountdown = xButtonCountdown + xButtonAfter;
        int autoClose = data.optInt("autoClose", 0) * 1000;

        // With the defaults the total is 5000 ms. An autoClose of 3 gives 3000, which is not past
        // the total, so it is raised to 6000 ms; an autoClose of 10 stays at 10000 ms. Zero or
        // absent disables auto-close.
        if (autoClose > 0) {

            // closes one second after the close button countdown when autoClose is less than or equal to totalCountdown
            if (autoClose <= totalCountdown) {
                autoClose = totalCountdown + 1000;
            }
            // Posting on the web view lets closeAd and the link-click listener cancel it with
            // removeCallbacks.
            webView.postDelayed(closeAdRunnable, autoClose);

        }

    }


    /**
     * Disables JavaScript, which makes a later showAd re-enable it and reload. Releases the
     * container's references when it holds a view, and drops the container so attachToContainer
     * builds a new one.
     */
    public void detachLayout() {



        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(false);
        }

        if (this.container != null && container.getContainedView() != null) {
            container.removeReferences();

        }

        this.container = null;
    }


    /**
     * Fires the clickTracking beacon from the ad data; used for in-page link clicks and for MRAID
     * open requests.
     */
    public void callClickTracking() {

        String clickTracking = data.optString("clickTracking");

        if (clickTracking != null) {
            AdUnit.callBeacon(clickTracking);
        }


    }

    /**
     * Builds the metric beacon by appending the event to the impression URL: an imp ending in
     * ?id=7 with event adLoad gives ...?id=7&metric=adLoad.
     */
    public void callMetricTracking(String event) {

        String imp = data.optString("imp");
        if (imp != null) {

            String clickMetricTracking = new StringBuilder(imp).append("&metric=").append(event).toString();
            Log.d("io.display.sdk.ads", "calling " + event + " metric beacon on " + clickMetricTracking);
            AdUnit.callBeacon(clickMetricTracking);
        }


    }


    /**
     * Resets the load flags, builds a fresh container and web view on the application context, and
     * starts loading the markup; any exception in these steps is only printed.
     */
    @Override
    public void preload() {

        loaded = false;
        fallbackTriggered = false;
        mraidEnvCreated = false;

        Context context = Controller.getInstance().getContext().getApplicationContext();

        container = new Container(context);
        try {

            webView = new CustomWebView(context);
            webView.setPadding(0, 0, 0, 0);

            FrameLayout layout = new FrameLayout(context);

            // The web view fills the FrameLayout, while the FrameLayout itself takes the ad's
            // width and height.
            webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(webView);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getWidth(), getHeight());

            layout.setLayoutParams(params);
            container.setView(layout);

            webView.addPageFinishedListener(new CustomWebView.PageFinishedListener() {
                @Override
                public void onPageFinished() {

                    // Success is reported only for a normal load, not after a fallback and not for
                    // the reload started by showAd.
                    if (!fallbackTriggered && !isReloading) {
                        broadcastPreloadSuccess();
                    }

                    // Clearing the flag here lets a later page finish count again.
                    if (HtmlAd.this.isReloading) {
                        HtmlAd.this.isReloading = false;
                    }

                }
            });

            // Missing markup falls back to an empty html document.
            String markup = this.data.optString("markup", "<html/>");


            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            webView.getSettings().setLoadWithOverviewMode(true);


            // MRAID starting values: state loading, with orientation free to change and none
            // forced; setOrientationProperties updates the same two keys.
            containerState = "loading";

            orientationProperties = new JSONObject();
            try {
                orientationProperties.put("allowOrientationChange", true);
                orientationProperties.put("forceOrientation", "none");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The web view gets this ad as its MRAID counterpart before the markup is loaded.
            webView.enableMraid(this);



            webView.loadMarkup(markup);

            //do metric tracking
            callMetricTracking("adLoad");


            // Created last, so an exception earlier in this block leaves closeAdRunnable as it
            // was.
            closeAdRunnable = new CloseAdRunnable();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean isFallbackTriggered() {
        return this.fallbackTriggered;

    }

    @Override
    public void setFallbackTriggered(boolean fallbackTriggered) {
        this.fallbackTriggered = fallbackTriggered;
    }

    @Override
    public android.content.Context getContext() {
        return this.context.get();
    }

    @Override
    public WebView getCurrentWebView() {
        return webView;
    }

    @Override
    public void createMraidEnvObject() {
        // Injects window.MRAID_ENV as a JSON literal holding the MRAID version, SDK name and SDK
        // version; the evaluation result is ignored.
        JSONObject mraidEnvOptions = new JSONObject();

        try {
            mraidEnvOptions.put("version", "3.0");
            mraidEnvOptions.put("sdk", "display.io SDK");
            mraidEnvOptions.put("sdkVersion", "2.0.1.0");
            String injectJs = new StringBuilder().append("window.MRAID_ENV = ").append(mraidEnvOptions.toString()).append(";").toString();
            webView.evaluateJavascript(injectJs, new android.webkit.ValueCallback() {

                @Override
                public void onReceiveValue(Object o) {
                    this.handleResult((String) o);
                }


                protected void handleResult(String result) {

                }


            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean isMraidEnvObjectCreated() {
        return this.mraidEnvCreated;
    }

    @Override
    public void setMraidEnvObjectCreated(boolean mraidEnvCreated) {
        this.mraidEnvCreated = mraidEnvCreated;
    }

    /**
     * Does nothing without an activity. Otherwise it notifies the listener, fires click tracking,
     * and starts an ACTION_VIEW intent only if some installed activity resolves it, so an
     * unhandled URI is dropped instead of failing at startActivity.
     */
    @Override
    public void openUri(Uri uri) {
        if (activity == null) {
            return;
        }
        if (eventListener != null) {
            eventListener.onClicked(HtmlAd.this);
        }

        callClickTracking();

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // lets check if we can handle this
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager != null) {
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            // if we has some suited apps
            if (activities.size() > 0) {

                activity.startActivity(intent);
            }
        }


    }

    /**
     * Plays the video over the ad inside the container layout. A previous player tagged
     * videoPlayer is removed first. The web view and close button are hidden during playback, and
     * completion, error or skip restore them and hide the player.
     */
    @Override
    public void playVideo(final Uri mArrayUri) {

        final String videoPlayerTag = "videoPlayer";
        if (this.container.getLayout().findViewWithTag(videoPlayerTag) != null) {
            ((ViewGroup) this.container.getLayout()).removeView(this.container.getLayout().findViewWithTag(videoPlayerTag));
        }

        final VideoPlayer mVideoPlayer = new VideoPlayer();

        mVideoPlayer.addOnStartListener(new VideoPlayer.OnStartListener() {
            @Override
            public void onStart() {
                // Back navigation is off while the video plays and is re-enabled by each of the
                // three end listeners.
                activity.setBackEnabled(false);


            }
        });

        mVideoPlayer.addOnCompleteListener(new VideoPlayer.OnCompletionListener() {
            @Override
            public void onComplete() {

                activity.setBackEnabled(true);
                container.getContainedView().setVisibility(View.VISIBLE);

                if (container.getCloseButtonContainedView() != null)
                    container.getCloseButtonContainedView().setVisibility(View.VISIBLE);

                mVideoPlayer.getView().setVisibility(View.GONE);
            }
        });

        mVideoPlayer.addOnErrorListener(new VideoPlayer.OnErrorListener() {
            @Override
            public void onError(int what, int extra, String message) {
                activity.setBackEnabled(true);
                container.getContainedView().setVisibility(View.VISIBLE);

                if (container.getCloseButtonContainedView() != null)
                    container.getCloseButtonContainedView().setVisibility(View.VISIBLE);

                mVideoPlayer.getView().setVisibility(View.GONE);
            }
        });

        mVideoPlayer.addOnSkipListener(new VideoPlayer.OnSkipListener() {
            @Override
            public void onSkip() {
                activity.setBackEnabled(true);
                container.getContainedView().setVisibility(View.VISIBLE);

                if (container.getCloseButtonContainedView() != null)
                    container.getCloseButtonContainedView().setVisibility(View.VISIBLE);

                mVideoPlayer.stop();

                mVideoPlayer.getView().setVisibility(View.GONE);
            }
        });

        mVideoPlayer.setFeature("showTimer", true);
        mVideoPlayer.setFeature("skippable", true);
        mVideoPlayer.setOption("skipAfter", 1);
        mVideoPlayer.setFeature("soundControl", true);
        mVideoPlayer.setFeature("continuous", true);

        mVideoPlayer.render(context.get());
        // The tag lets the next playVideo call find and remove this player.
        mVideoPlayer.getView().setTag(videoPlayerTag);

        mVideoPlayer.getView().setBackgroundColor(Color.BLACK);
        Drawable backgroundDrawable = new ColorDrawable(Color.BLACK);
        mVideoPlayer.setBackground(backgroundDrawable);

        // Playback starts from the beginning.
        double progress = 0;


        mVideoPlayer.start(mArrayUri, progress);


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);


        ((ViewGroup) container.getLayout()).addView(mVideoPlayer.getView(), params);


        // INVISIBLE keeps the ad's layout space while the player covers it.
        container.getContainedView().setVisibility(View.INVISIBLE);

        if (container.getCloseButtonContainedView() != null) {
            container.getCloseButtonContainedView().setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Calls mraidController.triggerEvent in the page only if that object exists. The event name is
     * placed inside double quotes as given and the data as a JSON array, so a viewable value of
     * true produces triggerEvent("viewableChange",[true]).
     */
    public void triggerEvent(String eventName, JSONArray eventData) {
        String triggerEventScript = (new StringBuilder()).append("if(mraidController) mraidController.triggerEvent(\"").append(eventName).append("\",").append(eventData.toString()).append(");").toString();
        webView.evaluateJavascript(triggerEventScript, new android.webkit.ValueCallback() {

            @Override
            public void onReceiveValue(Object o) {
                this.handleResult((String) o);
            }


            protected void handleResult(String result) {

            }


        });
    }

    /**
     * Stores the flag and tells the page through a viewableChange event.
     */
    @Override
    public void setViewable(boolean viewable) {
        this.isViewable = viewable;
        this.triggerEvent("viewableChange", new JSONArray().put(viewable));
    }


    @Override
    public boolean isViewable() {
        return this.isViewable;
    }

    @Override
    public void setContainerState(String containerState) {
        this.containerState = containerState;
        this.triggerEvent("stateChange", (new JSONArray()).put(this.containerState));
    }

    @Override
    public String getContainerState() {
        return this.containerState;
    }


    /**
     * Device pixel size converted to dp; with no container the result is an empty JSON object.
     */
    @Override
    public String getScreenSize() {
        JSONObject screenSize = new JSONObject();

        if (container != null) {
            int width = container.getDpFromPx(Controller.getInstance().deviceDescriptor.getPxWidth());
            int height = container.getDpFromPx(Controller.getInstance().deviceDescriptor.getPxHeight());
            try {
                screenSize.put("width", width);
                screenSize.put("height", height);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return screenSize.toString();

    }

    /**
     * Current size of the container layout in dp; empty object when there is no container or no
     * layout yet, and zeros before the layout is measured.
     */
    @Override
    public String getMaxSize() {
        JSONObject maxSize = new JSONObject();

        try {
            if (container != null) {

                if (container.getLayout() == null) {
                    // no layout yet, so we return an empty object
                    return maxSize.toString();
                }
                int width = container.getDpFromPx(container.getLayout().getWidth());
                int height = container.getDpFromPx(container.getLayout().getHeight());

                maxSize.put("width", width);
                maxSize.put("height", height);


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return maxSize.toString();
    }


    /**
     * Position and size of the contained view within its parent, in dp; empty object when there is
     * no contained view.
     */
    @Override
    public String getCurrentPosition() {

        JSONObject currentPosition = new JSONObject();

        try {
            if (container != null && container.getContainedView() != null) {

                int x = container.getDpFromPx(container.getContainedView().getLeft());
                int y = container.getDpFromPx(container.getContainedView().getTop());
                currentPosition.put("x", x);
                currentPosition.put("y", y);

                int width = container.getDpFromPx(container.getContainedView().getWidth());
                int height = container.getDpFromPx(container.getContainedView().getHeight());

                currentPosition.put("width", width);
                currentPosition.put("height", height);


            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return currentPosition.toString();

    }

    /**
     * Same measures as getCurrentPosition, but taken from the container layout instead of the
     * contained view.
     */
    @Override
    public String getDefaultPosition() {

        JSONObject defaultPosition = new JSONObject();

        try {
            if (container != null && container.getLayout() != null) {

                int x = container.getDpFromPx(container.getLayout().getLeft());
                int y = container.getDpFromPx(container.getLayout().getTop());
                defaultPosition.put("x", x);
                defaultPosition.put("y", y);

                int width = container.getDpFromPx(container.getLayout().getWidth());
                int height = container.getDpFromPx(container.getLayout().getHeight());

                defaultPosition.put("width", width);
                defaultPosition.put("height", height);


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultPosition.toString();
    }

    /**
     * Expand size equals the layout size; custom close is always reported off and the ad as modal.
     */
    @Override
    public String getExpandProperties() {

        JSONObject expandProperties = new JSONObject();

        try {
            if (container != null && container.getLayout() != null) {

                int width = container.getDpFromPx(container.getLayout().getWidth());
                int height = container.getDpFromPx(container.getLayout().getHeight());


                expandProperties.put("width", width);
                expandProperties.put("height", height);


                expandProperties.put("useCustomClose", false);
                expandProperties.put("isModal", true);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return expandProperties.toString();
    }


    /**
     * Maps the activity orientation to landscape or portrait, otherwise null, which JSONObject.put
     * treats as removing the key. locked is true unless the requested orientation is unspecified
     * or sensor.
     */
    @Override
    public String getCurrentAppOrientation() {
        JSONObject orientation = new JSONObject();

        int appOrientation = activity.getOrientation();
        String deviceOrientation = null;
        switch (appOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                deviceOrientation = "landscape";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                deviceOrientation = "portrait";
                break;
        }
        boolean isLocked = !(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR);


        try {
            orientation.put("orientation", deviceOrientation);
            orientation.put("locked", isLocked);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return orientation.toString();
    }

    /**
     * Applies the page's JSON request. allowOrientationChange false pins the orientation with
     * NOSENSOR, and true unlocks it. forceOrientation portrait or landscape requests the
     * sensor-driven form of that orientation, and any other value unlocks. Both are stored in
     * orientationProperties and ignored without an activity.
     */
    @Override
    public void setOrientationProperties(String properties) {

        try {
            // Invalid JSON or a wrong value type is caught by the outer handler; a key already
            // applied before the failure stays applied.
            JSONObject orientationJsonObj = new JSONObject(properties);


            if (orientationJsonObj.has("allowOrientationChange")) {
                if (activity != null) {
                    boolean allowOrientationChange = orientationJsonObj.getBoolean("allowOrientationChange");

                    try {
                        orientationProperties.put("allowOrientationChange", allowOrientationChange);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (!allowOrientationChange) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
            }
            // Handled after allowOrientationChange, so when both keys are present the forced
            // orientation's request is the one left in effect.
            if (orientationJsonObj.has("forceOrientation")) {
                if (activity != null) {

                    String forceOrientation = orientationJsonObj.getString("forceOrientation");

                    try {
                        orientationProperties.put("forceOrientation", forceOrientation);

                        switch (forceOrientation) {
                            case "portrait":
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                break;

                            case "landscape":
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                break;
                            case "none":
                            default:
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns null only if preload never created the object.
     */
    @Override
    public String getOrientationProperties() {

        if (orientationProperties != null) {
            return orientationProperties.toString();
        }
        return null;
    }

    /**
     * Does nothing without an activity. Otherwise it cancels and clears the auto-close timer,
     * removes the container's delayed callbacks, and finishes the activity.
     */
    @Override

    public void closeAd() {


        if (activity != null) {

            if (webView != null) {

                if (closeAdRunnable != null) {
                    webView.removeCallbacks(closeAdRunnable);
                    // Cleared so a second close skips the cancel step.
                    closeAdRunnable = null;
                }

            }

            if (container != null) {
                container.removeDelayedCallbacks();
            }

            activity.finish();
        }
    }


    /**
     * Logs the SSL error locally and reports it to the controller with the failing URL, placement
     * id and ad id.
     */
    @Override
    public void logSslError(String errorString, String sslErrorUrl) {

        JSONObject customLoggingArgs = new JSONObject();

        try {
            customLoggingArgs.put("url", sslErrorUrl);
            customLoggingArgs.put("placementId", placementId);
            customLoggingArgs.put("adId", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("io.display.sdk.ads", "SslError: " + errorString);
        Controller.getInstance().logError("SslError: " + errorString, "", customLoggingArgs);

    }

    /**
     * Every ad of this kind reports the MRAID placement type interstitial.
     */
    @Override
    public String getPlacementType() {
        return "interstitial";
    }


    /**
     * Inner class so run can call this ad's closeAd; the private constructor limits creation to
     * this class, which does it in preload.
     */
    public class CloseAdRunnable implements Runnable {

        private CloseAdRunnable() {
        }

        @Override
        public void run() {
            closeAd();
        }

    }
}
