/*
 * Wraps the Open Measurement SDK in one shared instance. init activates the measurement library,
 * then fills partner and omScript, which later sessions and script injection read. Until
 * activation succeeds, omActivated stays false and both session factories return null. HTML ads
 * register their WebView as the ad view, while video ads get a native session built from JSON
 * verification resources. Once a caller holds an AdSession, impressionOccured and callVideoEvent
 * report events against it.
 */
package io.display.sdk.ads.components;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.displayio.Omid;
import com.iab.omid.library.displayio.ScriptInjector;
import com.iab.omid.library.displayio.adsession.AdEvents;
import com.iab.omid.library.displayio.adsession.AdSession;
import com.iab.omid.library.displayio.adsession.AdSessionConfiguration;
import com.iab.omid.library.displayio.adsession.AdSessionContext;
import com.iab.omid.library.displayio.adsession.Owner;
import com.iab.omid.library.displayio.adsession.Partner;
import com.iab.omid.library.displayio.adsession.VerificationScriptResource;
import com.iab.omid.library.displayio.adsession.video.VideoEvents;

import io.display.sdk.ads.tools.Utils;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OmController {

    public static OmController instance = null;
    public boolean omActivated;
    public Partner partner;
    public String omScript;

    /**
     * Creates the instance on the first call and returns the same one afterwards, so the state set
     * by init is shared by every caller that goes through here.
     */
    public static OmController getInstance() {
        if(instance == null) {
            instance = new OmController();
        }

        return instance;
    }

    public void init(Context context) {
        try {
            // Activation runs only when the library is not already active. Otherwise omActivated,
            // partner and omScript keep their current values, so a second init call changes
            // nothing.
            if (!Omid.isActive()) {
                omActivated = Omid.activateWithOmidApiVersion(Omid.getVersion(), context.getApplicationContext());
                if(!omActivated) {
                    Log.e("io.display.sdk.ads", "Open Measurement SDK failed to activate");
                }
                else {
                    partner = createPartner();
                    // Loaded only after activation succeeds, so omScript stays null whenever
                    // omActivated is false.
                    omScript = readOmScript();
                }
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the bundled script from the classpath resource /scripts/omsdk-v1.js and decodes it as
     * UTF-8. That text is injected into HTML and passed to native video sessions.
     */
    public final String readOmScript() {
        InputStream raw = this.getClass().getResourceAsStream("/scripts/omsdk-v1.js");
        String result = Utils.getStringFromStream(raw, Charset.forName("UTF-8"));
        return result;
    }

    public final Partner createPartner() {
        return Partner.createPartner("ExampleVendor", "2.0.1.0");
    }

    public AdSession createHtmlAdSession(WebView webView, View ctaOverlayView) {
        if(!omActivated) {
            Log.i("io.display.sdk.ads", "Open Measurement SDK is not activated");
            return null;
        }

        AdSessionContext context = createHtmlSessionContext(webView);
        // Impressions are owned by native code, and no video-event owner is given, so this session
        // carries no video events.
        AdSessionConfiguration config = AdSessionConfiguration.createAdSessionConfiguration(
                Owner.NATIVE,
                null,
                false
        );

        AdSession session = AdSession.createAdSession(config, context);
        session.registerAdView(webView);
        // A supplied call-to-action overlay is declared a friendly obstruction, so the library
        // does not count it as covering the WebView.
        if(ctaOverlayView != null) {
            session.addFriendlyObstruction(ctaOverlayView);
        }
        // Started before it is returned, so callers receive a session that is already measuring.
        session.start();

        Log.i("io.display.sdk.ads", "OM session start");

        return session;
    }

    public final AdSessionContext createHtmlSessionContext(WebView webView) {
        return AdSessionContext.createHtmlAdSessionContext(
                partner,
                webView,
                ""
        );
    }

    /**
     * Uses the omScript loaded by init, so init must have run first.
     */
    public String injectScriptContentIntoHtml(String html) {
        return ScriptInjector.injectScriptContentIntoHtml(omScript, html);
    }

    public AdSession createVideoAdSession(View videoAdContainer, JSONArray resources) {
        if(!omActivated) {
            Log.i("io.display.sdk.ads", "Open Measurement SDK is not activated");
            return null;
        }

        List<VerificationScriptResource> verRes = new ArrayList<>();
        // Each entry supplies vendorKey, url and params. An entry whose url does not parse, or
        // which the library rejects, is printed and skipped, so the session may be built from
        // fewer resources, or none.
        for(int i = 0; i < resources.length(); ++i) {
            try {
                String vendorKey = resources.optJSONObject(i).optString("vendorKey");
                URL url = new URL(resources.optJSONObject(i).optString("url"));
                String params = resources.optJSONObject(i).optString("params");
                verRes.add(
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        vendorKey,
                        url,
                        params
                    )
                );
                Log.i("io.display.sdk.ads", "OM adding verification resource - vendor:" + vendorKey
                        + " url:" + url
                        + " params" + params);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        AdSession session = null;

        try {
            AdSessionContext context = AdSessionContext.createNativeAdSessionContext(
                    partner,
                    omScript,
                    verRes,
                    ""
            );

            // Both impressions and video events are owned by native code, which matches the events
            // sent from the player through callVideoEvent.
            AdSessionConfiguration config = AdSessionConfiguration.createAdSessionConfiguration(
                    Owner.NATIVE,
                    Owner.NATIVE,
                    false
            );


            // Unlike the HTML path, the session is registered here but not started. If creating
            // the context or the session throws IllegalArgumentException, the error is printed and
            // null is returned.
            session = AdSession.createAdSession(config, context);
            session.registerAdView(videoAdContainer);
            Log.i("io.display.sdk.ads", "OM creating video ad session");
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return session;
    }

    /**
     * A null session is ignored. A new AdEvents object is created on each call, and library errors
     * are printed instead of thrown.
     */
    public void impressionOccured(AdSession adSession) {
        if(adSession == null) return;

        try {
            AdEvents adEvents = AdEvents.createAdEvents(adSession);
            adEvents.impressionOccurred();
            Log.i("io.display.sdk.ads", "OM impression");
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps player event names onto VideoEvents calls. Any name not listed reaches the default case
     * and sends nothing.
     */
    public void callVideoEvent(VideoEvents videoEvents, String eventName, VideoPlayer videoPlayer) {

        try {
            switch (eventName) {
                case "complete":
                    Log.i("io.display.sdk.ads", "OM triggering video event 'complete'");
                    videoEvents.complete();
                    break;

                case "pause":
                    Log.i("io.display.sdk.ads", "OM triggering video event 'pause'");
                    videoEvents.pause();
                    break;

                case "resume":
                    Log.i("io.display.sdk.ads", "OM triggering video event 'resume'");
                    videoEvents.resume();
                    break;

                case "start":
                    Log.i("io.display.sdk.ads", "OM triggering video event 'start' with volume " + videoPlayer.getVolumeLevel());
                    // The duration is cast to float and sent together with the volume level, both
                    // read from the player when the start event fires.
                    videoEvents.start((float) videoPlayer.getDuration(), videoPlayer.getVolumeLevel());
                    break;

                case "firstQuartile":
                    Log.i("io.display.sdk.ads", "OM triggering video event 'firstQuartile'");
                    videoEvents.firstQuartile();
                    break;

                case "midpoint":
                    Log.i("io.display.sdk.ads", "OM triggering video event 'midpoint'");
                    videoEvents.midpoint();
                    break;

                case "thirdQuartile":
                    Log.i("io.display.sdk.ads", "OM triggering video event 'thirdQuartile'");
                    videoEvents.thirdQuartile();
                    break;

                case "skip":
                    Log.i("io.display.sdk.ads", "OM triggering video event 'skip'");
                    videoEvents.skipped();
                    break;

                case "mute":
                // Mute and unmute share one branch: both report the player's current volume level
                // through volumeChange.
                case "unmute":
                    Log.i("io.display.sdk.ads", "OM triggering video event 'volume change' with value " + videoPlayer.getVolumeLevel());
                    videoEvents.volumeChange(videoPlayer.getVolumeLevel());
                    break;

                default:
                    break;
            }
        }
        catch (IllegalStateException e) {
            // An IllegalStateException from the library is logged here and not rethrown, so the
            // caller never sees it.
            Log.e("io.display.sdk.ads", e.getLocalizedMessage());
        }
    }
}
