/*
 * Fans SDK initialization outcomes out to callbacks registered by placement id: the Controller is
 * given this single shared object as its init listener, and onInit or onInitError is forwarded to
 * each non-null callback in the map, in HashMap iteration order.
 */
package io.display.adapters.admob;

import io.display.sdk.listeners.SdkInitListener;

import java.util.HashMap;

/**
 * Singleton, custodisce tutte le istanze di sdk listeners
 */

public class DioSdkInitListener implements SdkInitListener {
    public HashMap<String, SdkInitListener> listeners;
    public static DioSdkInitListener instance;

    public static DioSdkInitListener getInstance() {
        if (instance == null) {
            instance = new DioSdkInitListener();
        }
        return instance;
    }

    public DioSdkInitListener() {
        this.listeners = new HashMap<>();
    }

    public void addListener(SdkInitListener l, String key) {
        // A repeated key replaces the earlier callback.
        this.listeners.put(key, l);
    }

    public void removeListener(String key) {
        this.listeners.remove(key);
    }

    @Override
    public void onInit() {
        for (SdkInitListener listener : this.listeners.values()) {
            if (listener != null) listener.onInit();
        }
    }

    @Override
    public void onInitError(String errorString) {
        for (SdkInitListener listener : this.listeners.values()) {
            if (listener != null) listener.onInitError(errorString);
        }
    }
}
