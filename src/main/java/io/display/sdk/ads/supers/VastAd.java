/*
 * A video ad built from the VAST XML in the ad data's "markup". parseMediaFile walks the XML once
 * and collects impression, click-through, click-tracking and per-event tracking URLs, plus the
 * first MP4 media file. renderAdComponents creates the player and lets the subclass set features
 * before render. It wires start and completion to tracking beacons and the event listener, errors
 * to onFailedToShow, and taps to click tracking and redirect. playFromFile plays the cached
 * download for url, so the file must already be downloaded. The order is parse, then render, then
 * play.
 */
package io.display.sdk.ads.supers;

import android.net.Uri;
import android.util.Xml;
import android.view.View;

import io.display.sdk.ads.AdUnit;
import io.display.sdk.ads.components.VideoPlayer;
import io.display.sdk.ads.tools.FileLoader;
import io.display.sdk.exceptions.AdViewException;
import io.display.sdk.exceptions.DioSdkInternalException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * A video ad described by the VAST XML in data "markup": its media file, impression, click and
 * tracking URLs.
 */
public abstract class VastAd extends AdUnit {
    public VideoPlayer player;
    public JSONObject videoData;
    public String url;
    public String clickThrough;
    /**
     * These lists only grow. A second parseMediaFile call adds every URL again.
     */
    public ArrayList<String> impressionUrls = new ArrayList<>();
    public ArrayList<String> clickTrackingUrls = new ArrayList<>();
    public HashMap<String, ArrayList<String>> trackingEvents = new HashMap<>();

    public VastAd(String id, JSONObject data, JSONObject offering) {
        super(id, data, offering);
    }

    public abstract void setVideoFeatures();

    /**
     * Sets videoData to the first video/mp4 media file ("url", "width", "height"); it stays null
     * when the VAST has none.
     */
    public void parseMediaFile() throws DioSdkInternalException {
        String vast = data.optString("markup");
        // optString gives an empty string when the key is missing, so absent and empty markup both
        // throw.
        if (vast.isEmpty()) throw new DioSdkInternalException("The ad has no VAST markup");
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(vast));
            // Only start tags are handled. nextText reads an element's text and moves to its end
            // tag.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                switch (parser.getName()) {
                    case "Impression":
                        impressionUrls.add(parser.nextText().trim());
                        break;
                    case "ClickThrough":
                        clickThrough = parser.nextText().trim();
                        break;
                    case "ClickTracking":
                        clickTrackingUrls.add(parser.nextText().trim());
                        break;
                    case "Tracking":
                        // URLs are grouped by event name. Example: two Tracking tags with event
                        // "start" give "start" a list of two URLs. A tag without the attribute is
                        // stored under the null key.
                        String name = parser.getAttributeValue(null, "event");
                        if (!trackingEvents.containsKey(name)) trackingEvents.put(name, new ArrayList<String>());
                        trackingEvents.get(name).add(parser.nextText().trim());
                        break;
                    case "MediaFile":
                        String type = parser.getAttributeValue(null, "type");
                        String width = parser.getAttributeValue(null, "width");
                        String height = parser.getAttributeValue(null, "height");
                        String mediaUrl = parser.nextText().trim();
                        // Only the first video/mp4 file is kept, and later media files are
                        // skipped. A missing width or height becomes 0, while a non-numeric one
                        // raises NumberFormatException, which is wrapped below.
                        if (videoData == null && "video/mp4".equals(type)) {
                            videoData = new JSONObject().put("url", mediaUrl)
                                    .put("width", width != null ? Integer.parseInt(width) : 0)
                                    .put("height", height != null ? Integer.parseInt(height) : 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException | NumberFormatException | java.io.IOException | org.xmlpull.v1.XmlPullParserException e) {
            // JSON, number, I/O and XML failures all surface as a single DioSdkInternalException
            // carrying the cause's message.
            throw new DioSdkInternalException("Invalid VAST: " + e.getMessage());
        }
    }

    public void callTrackingEvent(String name) {
        ArrayList<String> urls = trackingEvents.get(name);
        // An event with no tracking URLs does nothing.
        if (urls == null) return;
        for (String u : urls) AdUnit.callBeacon(u);
    }

    @Override
    public void callImpBeacon() {
        for (String u : impressionUrls) AdUnit.callBeacon(u);
    }

    /**
     * Builds the player with the subclass's features; a tap on it is the ad's click.
     */
    public void renderAdComponents() {
        player = new VideoPlayer();
        // Features must be set before render, which reads them once.
        setVideoFeatures();
        player.addOnStartListener(new VideoPlayer.OnStartListener() {
            @Override
            public void onStart() {
                callTrackingEvent("start");
            }
        });
        player.addOnCompleteListener(new VideoPlayer.OnCompletionListener() {
            @Override
            public void onComplete() {
                callTrackingEvent("complete");
                if (eventListener != null) eventListener.onAdCompleted(VastAd.this);
            }
        });
        player.addOnErrorListener(new VideoPlayer.OnErrorListener() {
            @Override
            public void onError(int what, int extra, String message) {
                // A playback error is reported as a failure to show. No tracking event is sent for
                // it.
                if (eventListener != null) eventListener.onFailedToShow(VastAd.this);
            }
        });
        player.render(context.get());
        player.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click-tracking beacons fire on every tap, even when there is no click-through
                // URL.
                for (String u : clickTrackingUrls) AdUnit.callBeacon(u);
                if (clickThrough != null) redirect(clickThrough);
            }
        });
    }

    public void playFromFile() {
        // Plays from the start, from the file FileLoader.getFile maps url to.
        player.start(Uri.fromFile(FileLoader.getFile(url)), 0);
    }

    public View getView() throws AdViewException {
        // Calling this before renderAdComponents throws instead of returning null.
        if (player == null) throw new AdViewException("Player is not defined");
        return player.getView();
    }
}
