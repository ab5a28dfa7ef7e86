/*
 * Callback through which a network-type lookup hands back its one string answer.
 */
package com.bradania.android.sdk.Public;

/** Receives the current network type ("WIFI", "LTE", "5G", ...). */
public interface INetworkTypeCallback {
    void onComplete(String networkType);
}
