/*
 * Fetches ads for one placement from the service client and turns the response into an AdProvider.
 * Each AdUnit built from the response is tagged with this request's placement id and generated id
 * before it is queued. A listener set beforehand receives onAdReceived with the provider when at
 * least one unit was built. It receives onNoAds for an empty result, an error response or a thrown
 * SDK exception.
 */
package io.display.sdk;

import io.display.sdk.ads.AdUnit;
import io.display.sdk.exceptions.DioSdkException;
import io.display.sdk.exceptions.DioSdkInternalException;
import io.display.sdk.listeners.AdRequestListener;
import io.display.sdk.listeners.ServiceResponseListener;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequest {

    public String placementId;
    public JSONObject params;
    public AdRequestListener listener;
    public AdProvider adProvider;
    public String id;

    public AdRequest(String placementId) {
        this.placementId = placementId;
        this.generateId();

        this.params = new JSONObject();
    }

    public void setAdRequestListener(AdRequestListener adRequestListener) {
        this.listener = adRequestListener;
    }

    public void requestAd() {
        // Cleared first so getAdProvider returns null until a non-empty response has been handled.
        this.adProvider = null;
        Controller controller = Controller.getInstance();
        ServiceClient serviceClient = controller.getServiceClient();
        /*
         * Trigger the service call
         */
        try {
            // The returned placement is discarded; an exception thrown here skips the service call
            // and is reported as no ads.
            controller.getPlacement(this.placementId);
            serviceClient.requestAds(controller.getAppId(), this.placementId, this.params, new ServiceResponseListener() {

                @Override
                public void onSuccessResponse(JSONObject response) {
                    try {
                        JSONArray adsResponse = response.getJSONArray("ads");
                        LinkedList<AdUnit> adsQueue = new LinkedList<AdUnit>();
                        for (int i = 0; i < adsResponse.length(); i++) {
                            try{
                                JSONObject item = (JSONObject) adsResponse.get(i);
                                // Each item needs an "ad" object, while "offering" is optional and
                                // passes null when absent; a malformed item or a null from the
                                // factory is skipped and the loop continues.
                                AdUnit ad = AdUnit.factory(id, item.getJSONObject("ad"), item.optJSONObject("offering"));
                                if (ad != null) {
                                    ad.setPlacementId(AdRequest.this.placementId);
                                    ad.setRequestId(id);
                                    adsQueue.add(ad);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (adsQueue.size() == 0) {
                            if (listener != null) listener.onNoAds();
                        } else {
                            adProvider = new AdProvider(adsQueue);
                            if (listener != null)
                                listener.onAdReceived(adProvider);
                        }
                    } catch (JSONException e) {
                        // A response without an "ads" array ends here with only a printed stack
                        // trace and no listener call.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(String responseMessage, JSONObject error) {
                    // Any error response is reported as no ads
                    if (listener != null) listener.onNoAds();
                }
            });
        } catch (DioSdkException | DioSdkInternalException e) {
            e.printStackTrace();
            if (listener != null) listener.onNoAds();
        }
    }

    public AdProvider getAdProvider() {
        return this.adProvider;
    }
    public String getId() {
        return id;
    }

    public final void generateId() {
        // Example: an AdRequest whose hashCode is 12345 gets the id "AdRequest@12345"; a subclass
        // would use its own simple name.
        this.id = this.getClass().getSimpleName() + "@" + this.hashCode();
    }
}
