/*
 * Places a banner ad's view into a host ViewGroup for one ad request of a banner placement. bindTo
 * looks up the request's ad and renders it if needed through loadAd. It then sizes the view to 300
 * by 250 dp with 32 dp vertical margins, centered, moves it out of any earlier parent, adds it and
 * marks the container bound. getAdView supplies a full-width, wrap-height RelativeLayout for use
 * as the host.
 */
package io.display.sdk.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.display.sdk.BannerPlacement;
import io.display.sdk.Placement;
import io.display.sdk.ads.supers.BannerAdInterface;
import io.display.sdk.exceptions.AdViewException;
import io.display.sdk.exceptions.DioSdkException;
import io.display.sdk.exceptions.DioSdkInternalException;

public class BannerAdContainer {

    public String adRequestId;
    public Placement placement;
    public View adView;
    public AdUnit adUnit;
    /**
     * Set only after a successful add; bindTo returns early once it is true, so a container binds
     * to a single parent.
     */
    public boolean bound;
    public Context context;
    public BannerAdContainer(final Context context, final BannerPlacement placement, final String requestId) {
        this.context = context;
        adRequestId = requestId;
        this.placement = placement;
        bound = false;
    }

    public void bindTo(ViewGroup parentView){
        if (bound){
            return;
        }
        try{
            // A lookup failure is logged; the null checks below then abort without setting bound,
            // so a later bindTo can try again.
            loadAd(placement.getAdRequestById(adRequestId).getAdProvider().getAd());
        } catch (DioSdkException e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
        }
        if (adUnit == null || adView == null){
            return;
        }
        // getPxToDp turns these dp sizes into pixels through the ad's context, which render set
        // during loadAd.
        RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(adUnit.getPxToDp(300), adUnit.getPxToDp(250));

        adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adViewLayoutParams.topMargin = adUnit.getPxToDp(32);
        adViewLayoutParams.bottomMargin = adUnit.getPxToDp(32);
        adView.setLayoutParams(adViewLayoutParams);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The host's own layout params are replaced with full width, wrap height and centering.
        parentView.setLayoutParams(params);
        // A view reused from an earlier parent must be removed from it first, because addView
        // rejects a child that already has a parent.
        final ViewGroup vp = (ViewGroup) adView.getParent();
        if (null != vp){
            vp.removeView(adView);
        }
        parentView.addView(adView);
        bound = true;
    }

    /**
     * A null unit is ignored, and a unit not implementing BannerAdInterface throws.
     * hasBeenRendered ensures the unit is rendered only once. Render and view errors are only
     * logged, leaving adView unset so bindTo stops.
     */
    public final void loadAd(AdUnit au ) throws DioSdkException{
        if (au !=  null){
            if (!(au instanceof BannerAdInterface)){
                throw new DioSdkException("trying to load a non-infeed ad as infeed");
            }
            adUnit = au;
            try {
                if (!adUnit.hasBeenRendered()){
                    adUnit.render(context);
                }
                adView = ((BannerAdInterface) adUnit).getView();

            } catch (DioSdkInternalException e) {
                Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
            } catch (AdViewException e) {
                Log.e(getClass().getSimpleName(), "Player is not defined");
            }
        }


    }
    public static RelativeLayout getAdView(Context context){
        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.setLayoutParams(relativeParams);
        return rl;
    }

}
