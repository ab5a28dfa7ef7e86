// Stand-in for the verification engine's full-screen ad wrapper (not in the tree): the base that
// AdMobInterstitialAdapter extends. It holds the loaded ad (weakly), the engine's tracker and verifier for it,
// and the state of the current load request.
package p.haeg.adapters;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.listeners.AHListener;

import java.lang.ref.WeakReference;

public abstract class FullscreenAdWrapper<T> {
    protected WeakReference<T> adRef;
    protected AdTracker adTracker;
    protected final AdVerifier adVerifier = new AdVerifier();
    protected final String adUnitId;
    protected final AHListener ahListener;
    protected RequestState requestState = RequestState.REQUESTED;

    protected FullscreenAdWrapper(AdLoadData adLoadData) {
        this.adUnitId = adLoadData.getAdUnitId();
        this.ahListener = adLoadData.getAhListener();
    }

    /** Starts a new load request. */
    protected void initialize() {
        requestState = RequestState.REQUESTED;
    }

    /** Drops the tracker of an earlier ad. */
    protected void resetState() {
        if (adTracker != null) adTracker.release();
        adTracker = null;
    }

    protected TrackerParams buildTrackerParams(T ad, AdInfo adInfo, String mediationClassName) {
        return new TrackerParams(ad, adInfo, adInfo.getAdSdkSource(), mediationClassName);
    }

    /** A request whose ad was already taken in (loaded) is not handled again. */
    protected boolean isAdRequestHandled(RequestState state, AdFormat adFormat) {
        return state != RequestState.REQUESTED;
    }

    public abstract void onReleaseHook();

    public abstract void registerFullScreenCallback();

    public abstract Object getAdLoadCallback();

    public void releaseResources() {
        onReleaseHook();
        resetState();
        if (adRef != null) adRef.clear();
    }

    public AdTracker getAdTracker() { return adTracker; }

    public AdVerifier getAdVerifier() { return adVerifier; }

    public enum RequestState {
        REQUESTED, LOADED;

        public RequestState next() {
            return this == REQUESTED ? LOADED : this;
        }
    }

    /** What the engine hands a wrapper at a load: the app's load callback, the ad unit and the app's listener. */
    public static class AdLoadData {
        private final Object loadCallback;
        private final String adUnitId;
        private final AHListener ahListener;

        public AdLoadData(Object loadCallback, String adUnitId, AHListener ahListener) {
            this.loadCallback = loadCallback;
            this.adUnitId = adUnitId;
            this.ahListener = ahListener;
        }

        public Object getLoadCallback() { return loadCallback; }
        public String getAdUnitId() { return adUnitId; }
        public AHListener getAhListener() { return ahListener; }
    }
}
