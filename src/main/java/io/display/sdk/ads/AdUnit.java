/*
 * Provides the shared base for rendered ads. A factory turns an ad JSON object into a banner or
 * interstitial unit, and that unit then tracks its context, listeners, Open Measurement session,
 * and impression, click and close events. Subclasses supply render and callImpBeacon.
 * markImpressed fires the impression beacon, records openTime, and notifies the OM session and
 * event listener, once. Clicks go through redirect, which either hands the click URL to a
 * DioGenericActivity context or launches DioActivity with a redirect command. Beacons run on a
 * thread-pool AsyncTask, and close ends the OM session and asks the Controller's placement to drop
 * this unit's ad request.
 */
package io.display.sdk.ads;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.iab.omid.library.displayio.adsession.AdSession;

import io.display.sdk.Controller;
import io.display.sdk.DioActivity;
import io.display.sdk.DioGenericActivity;
import io.display.sdk.ads.components.OmController;
import io.display.sdk.exceptions.AdViewException;
import io.display.sdk.exceptions.DioSdkException;
import io.display.sdk.exceptions.DioSdkInternalException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic Ad Unit
 */

public abstract class AdUnit extends Ad {

    public OnFinishListener finishListener;
    /**
     * Held weakly so the ad does not keep an activity alive. redirect and getPxToDp dereference it
     * without a null check, so it must be set before they run, and detachActivityRefs can clear
     * it.
     */
    public WeakReference<Context> context;
    public DioGenericActivity activity;
    public OnErrorListener errorListener;
    public AdSession omAdSession;
    public int loadState = 0;
    /**
     * Milliseconds since the epoch of the first impression, or 0 until markImpressed runs;
     * wasShown tests it.
     */
    public long openTime = 0;

    public AdUnit(String id, JSONObject data, JSONObject offering) {
        super(id, data, offering);
    }

    /**
     * Returns true once the connection has opened and its stream has closed; a network failure
     * surfaces as an IOException rather than as false.
     */
    public static boolean pingUrl(URL url) throws IOException {

        return connectToUrl(url);

    }
    /**
     * Filled by addPreloadListener, which keeps duplicates, so each copy of a listener is called.
     */
    public ArrayList<OnPreloadListener> preloadListeners = new ArrayList<>();


    public void preload()
        throws DioSdkInternalException
    {
        /*
         * Most ad units need no preloading
         */

    }


    /**
     * Reads the required "data", "type" and "subtype" keys; a missing key raises JSONException,
     * which is logged and yields null. A type other than "banner" or "interstitial", or a subtype
     * the builders reject, also yields null. For example, type "banner" with subtype "videoVast"
     * gives a VideoVastBanner flagged isBanner.
     */
    public static AdUnit factory(String id, JSONObject adData, JSONObject offering) {
        AdUnit ad = null;
        try {

            final JSONObject data = adData.getJSONObject("data");
            final String adType = adData.getString("type");


            switch (adType) {
                case "banner":
                    ad = Banner.createVastBanner(adData.getString("subtype"), id, data, offering);
                    if (ad != null) {
                        ad.isBanner = true;
                        // Banners get a no-op finish listener, so their finishListener is set from
                        // creation.
                        ad.setOnFinishListener(new OnFinishListener(){
                            @Override
                            public void onFinish() {

                            }
                        });
                    }

                    break;
                case "interstitial":
                    ad = Interstitial.createInterstitial(adData.getString("subtype"), id, data, offering);
                    if (ad != null) {
                        ad.isInterstitial = true;
                    }

                    break;
                default:
                    break;
            }
            return ad;
        } catch (JSONException e) {
            Log.e("io.display.sdk.ads", e.getLocalizedMessage(), e);
        }
        return null;

    }


    public abstract void callImpBeacon();

    public void setFormat(String format) {
        this.format = format;
    }
    @Override
    public void createAdView(Context mContext)
            throws AdViewException {


    }

    public abstract void render(Context context)
        throws DioSdkInternalException;

    /**
     * Pings only the first URL it is given, off the UI thread; an IOException becomes false, and
     * callBeacon ignores the result.
     */
    public static class CallBeaconTask
            extends AsyncTask< URL, URL, Boolean > {

            @Override
            public Boolean doInBackground(URL... url) {
                try {
                    return pingUrl(url[0]);
                } catch (IOException ignored) {
                    return false;
                }

            }


    }

    /**
     * Opens the connection through Firebase Performance instrumentation. getInputStream already
     * performs the request, so a failing response throws before connect is reached. The finally
     * block closes the stream whether connect succeeds or not.
     */
    public static boolean connectToUrl(URL url) throws IOException {

        URLConnection conn = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        InputStream in = conn.getInputStream();

        try {
            conn.connect();
        } finally {
            in.close();
        }
        return true;

    }
    public void markImpressed(){
        // The impressed guard makes repeated viewability callbacks produce only one beacon, one OM
        // impression and one onShown.
        if (!impressed)
        {
            Log.d("io.display.sdk.ads" , "Impression event on placement "  + placementId);
            openTime = System.currentTimeMillis();
            impressed = true;
            callImpBeacon();
            OmController.getInstance().impressionOccured(omAdSession);
            if (null != eventListener){
                eventListener.onShown(this);
            }
        }
    }

    /**
     * The click listener is notified before navigation. An offering "type" of "app" takes the app
     * path with the offering's "id" and "cpn"; any other type does an external redirect of clk.
     * Every exception, including one from a cleared context, is caught and printed, so a failed
     * click goes unnoticed by the caller.
     */
    public void redirect(String clk){
        try {
            final JSONObject jo = offering;
            if (null != eventListener){
                eventListener.onClicked(this);
            }
             final String type = jo.optString("type");

            if (context.get() instanceof DioGenericActivity) {
                final DioGenericActivity dioAct = (DioGenericActivity) context.get();
                if ("app".equals(type)){
                    dioAct.redirectToApp(clk, jo.optString("id"), jo.optString("cpn"));
                }
                else {
                    dioAct.doExtRedirect(clk);
                }
            } else{
                // Outside a DioGenericActivity, the click is passed to DioActivity as extras;
                // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an activity.
                Intent intent = new Intent(context.get(), DioActivity.class);
                intent.putExtra("clk", clk);
                intent.putExtra("cmd", "redirect");
                if ("app".equals(type)){
                    intent.putExtra("appId", jo.optString("id"));
                    intent.putExtra("cpnId", jo.optString("cpn"));
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.get().startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire and forget: a malformed URL is logged and nothing is sent. THREAD_POOL_EXECUTOR lets
     * beacons run in parallel instead of queueing on AsyncTask's serial default executor.
     */
    public static void callBeacon(String s){
        URL[] bu;
        bu = new URL[1];
        try {
            bu[0] = new URL(s);
            CallBeaconTask bt = new CallBeaconTask();
            bt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bu);
        } catch (MalformedURLException e) {
            Log.e("io.display.sdk.ads", e.getLocalizedMessage());
        }

    }

    /**
     * The listener hears onClosed first. The OM session is then finished and cleared, so a second
     * close does not finish it again. Last, the placement destroys the request for requestId; a
     * lookup failure is only logged.
     */
    public void close(){
        if (null != this.eventListener){
            this.eventListener.onClosed(this);
        }
        if (omAdSession != null){
            Log.i("io.display.sdk.ads", "OM session finish");

            omAdSession.finish();
            omAdSession = null;
        }
        try {
            Controller.getInstance().getPlacement(placementId).destroyAdRequest(requestId);
        } catch (DioSdkException e) {
            Log.e("io.display.sdk.ads", e.getLocalizedMessage(), e);
        }
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public static abstract class OnPreloadListener {

        public abstract void onError();

        public abstract void onLoaded();

        public void onNoFill(){}

    }

    public static abstract class OnClickListener{
    }

    public void activityPaused(){}

    public void activityResumed(){}

    public void setRequestId(String requestId){
        this.requestId = requestId;
    }

    /**
     * Treats the argument as dp and returns pixels for the current display density, truncated
     * toward zero; for example, 300 at density 2.0 gives 600.
     */
    public int getPxToDp(int px){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, context.get().getResources().getDisplayMetrics());
    }

    public static abstract class OnFinishListener{
        public abstract void onFinish();
    }

    public static abstract class OnErrorListener{
        public abstract void onError();
    }

    public void setOmAdSession(AdSession omAdSession) {
        this.omAdSession = omAdSession;
    }

    /**
     * Drops the activity and error-listener references; context is nulled only when its referent
     * is still alive.
     */
    public void detachActivityRefs(){
        if (activity != null){

            activity = null;
        }
        if (context != null && context.get() != null ){
            context = null;
        }
        errorListener = null;
    }

    public void setOnFinishListener(OnFinishListener finishListener){
        this.finishListener = finishListener;
    }

    public void setOnErrorListener(OnErrorListener listener){
        this.errorListener = listener;
    }

    public void broadcastPreloadSuccess(){
        // The loaded flag means listeners hear onLoaded only on the first call.
        if (!loaded )
        {
            loaded = true;
            for (OnPreloadListener l : preloadListeners) {
                l.onLoaded();
            }
        }
    }

    public void addPreloadListener(OnPreloadListener l){
        preloadListeners.add(l);
    }

    /**
     * Declared size from the ad data's "w" and "h" keys, or 0 when a key is absent.
     */
    public int getWidth(){
        return  data.optInt("w");
    }
    public int getHeight(){
        return data.optInt("h");
    }

    public boolean wasShown(){
        return openTime > 0;
    }

}
