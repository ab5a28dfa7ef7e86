/*
 * A WebView for ad markup with JavaScript on. Its client hands every navigation to the
 * external-click listener instead of loading it, cancels loads with SSL errors, and tells
 * page-finished listeners when a page is done. enableMraid sets mraidAd and registers
 * MraidAdController as the "mraidBridge" JavaScript object. loadMarkup then prepends MRAID_JS, so
 * enableMraid has to come before loadMarkup. On the first page finish with an MRAID ad, the ad's
 * environment object is created once.
 */
package io.display.sdk.ads.components;

import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

/**
 * WebView for HTML ads: navigations become external clicks, page loads are reported, and with
 * MRAID enabled the page gets the "mraid" object backed by MraidAdController.
 */
public class CustomWebView extends WebView {

    public interface ExternalUrlClickListener {
        void onExternalUrlClick(String url);
    }

    public interface PageFinishedListener {
        void onPageFinished();
    }

    /**
     * Page side of MRAID: "mraid" calls the "mraidBridge" interface (getters answer JSON text,
     * which is parsed), and the SDK's triggerEvent calls reach listeners added with
     * mraid.addEventListener.
     */
    public static final String MRAID_JS = "<script>(function(){var l={};"
            + "window.mraidController={triggerEvent:function(e,a){(l[e]||[]).slice().forEach(function(f){f.apply(null,a);});}};"
            + "var m={addEventListener:function(e,f){(l[e]=l[e]||[]).push(f);},"
            + "removeEventListener:function(e,f){l[e]=(l[e]||[]).filter(function(g){return g!==f;});},"
            + "setOrientationProperties:function(p){mraidBridge.setOrientationProperties(JSON.stringify(p));}};"
            + "['getVersion','getState','getPlacementType','isViewable','supports','open','close','unload','playVideo','useCustomClose','resize']"
            + ".forEach(function(n){m[n]=function(a){return mraidBridge[n](a);};});"
            + "['getScreenSize','getMaxSize','getCurrentPosition','getDefaultPosition','getExpandProperties','getCurrentAppOrientation','getOrientationProperties']"
            + ".forEach(function(n){m[n]=function(){return JSON.parse(mraidBridge[n]());};});"
            + "window.mraid=m;})();</script>";

    /**
     * Null means taps on links are dropped.
     */
    public ExternalUrlClickListener externalUrlClickListener;
    public ArrayList<PageFinishedListener> pageFinishedListeners = new ArrayList<>();
    public MraidAdController.MraidAd mraidAd;

    public CustomWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The created flag makes createMraidEnvObject run once per ad, even when
                // onPageFinished fires again, for example after a reload.
                if (mraidAd != null && !mraidAd.isMraidEnvObjectCreated()) {
                    mraidAd.createMraidEnvObject();
                    mraidAd.setMraidEnvObjectCreated(true);
                }
                // Listeners are called on a copy, so one that adds a listener while being notified
                // causes no ConcurrentModificationException.
                for (PageFinishedListener l : new ArrayList<>(pageFinishedListeners)) {
                    l.onPageFinished();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (externalUrlClickListener != null) externalUrlClickListener.onExternalUrlClick(url);
                // Returning true stops the WebView from loading the URL itself. This holds even
                // with no listener set, in which case the navigation just does nothing.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel aborts the failing load instead of proceeding. The error is then reported
                // to the MRAID ad, if there is one.
                handler.cancel();
                if (mraidAd != null) mraidAd.logSslError(error.toString(), error.getUrl());
            }
        });
    }

    public void setExternalUrlClickListener(ExternalUrlClickListener listener) {
        this.externalUrlClickListener = listener;
    }

    public void addPageFinishedListener(PageFinishedListener listener) {
        pageFinishedListeners.add(listener);
    }

    public void enableMraid(MraidAdController.MraidAd ad) {
        this.mraidAd = ad;
        // The controller gets a main-looper Handler, since JavaScript interface methods are called
        // on a WebView background thread. The interface takes effect for pages loaded after this
        // call.
        addJavascriptInterface(new MraidAdController(new Handler(Looper.getMainLooper()), ad), "mraidBridge");
    }

    /**
     * With MRAID enabled the bridge script is put in front of the markup.
     */
    public void loadMarkup(String markup) {
        String html = mraidAd != null ? MRAID_JS + markup : markup;
        // With a null base URL the page's origin is about:blank. The markup is passed as text and
        // declared as UTF-8.
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
