package io.display.sdk;

import android.content.Context;
import android.util.Log;

import io.display.sdk.ads.components.OmController;
import io.display.sdk.exceptions.DioSdkException;
import io.display.sdk.listeners.SdkInitListener;
import io.display.sdk.listeners.ServiceResponseListener;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Process-wide entry point of the SDK: init fetches the app's placements from the ad server, after
 * which ads are requested per placement.
 */
public class Controller {
    public static Controller instance;
    public Context context;
    public String appId;
    public boolean initialized;
    public boolean initializing;
    public SdkInitListener sdkInitListener;
    public ServiceClient serviceClient = new ServiceClient();
    public DeviceDescriptor deviceDescriptor;
    public HashMap<String, Placement> placements = new HashMap<>();

    public static Controller getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    /**
     * A call while an init is running is ignored; its listener hears the running one's result.
     */
    public void init(Context context, String appId) {
        if (initializing) return;
        initializing = true;
        this.context = context.getApplicationContext();
        this.appId = appId;
        deviceDescriptor = new DeviceDescriptor(this.context);
        OmController.getInstance().init(this.context);
        serviceClient.getPlacements(appId, new ServiceResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                initializing = false;
                JSONObject list = response.optJSONObject("placements");
                if (list != null) {
                    for (Iterator<String> it = list.keys(); it.hasNext(); ) {
                        String id = it.next();
                        JSONObject item = list.optJSONObject(id);
                        String type = item != null ? item.optString("type") : "";
                        placements.put(id, "banner".equals(type) ? new BannerPlacement(id) : new InterstitialPlacement(id));
                    }
                }
                initialized = true;
                if (sdkInitListener != null) sdkInitListener.onInit();
            }

            @Override
            public void onErrorResponse(String responseMessage, JSONObject error) {
                initializing = false;
                if (sdkInitListener != null) sdkInitListener.onInitError(responseMessage);
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Placement getPlacement(String placementId) throws DioSdkException {
        if (!initialized) throw new DioSdkException("The SDK is not initialized");
        Placement placement = placements.get(placementId);
        if (placement == null) throw new DioSdkException("No placement with id " + placementId);
        return placement;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public ServiceClient getServiceClient() {
        return serviceClient;
    }

    public SdkInitListener getSdkInitListener() {
        return sdkInitListener;
    }

    public void setSdkInitListener(SdkInitListener sdkInitListener) {
        this.sdkInitListener = sdkInitListener;
    }

    /**
     * Logged here and sent to the ad server's error log with the app id.
     */
    public void logError(String message, String trace, JSONObject args) {
        Log.e("io.display.sdk", message + " " + args);
        serviceClient.logError(appId, message, trace, args);
    }
}
