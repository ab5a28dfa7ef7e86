/*
 * A mutable set of flags. A fresh one allows collecting, sending and active location requests,
 * with the time limit not reached and no aggressive requests.
 */
package com.bradania.android.sdk.module;

/** What the passive service may do now (see PMModeHelper). */
public class PMMode {
    public boolean enableDataCollection = true;
    public boolean enableSendingMessages = true;
    /** An active location request may be made when no stored location is found. */
    public boolean activeLocation = true;
    /** The day's collection time is used up. */
    public boolean reachMaxCollectionTime = false;
    /** Too little was collected so far: locations are asked for even when costly. */
    public boolean isAggressiveLocationRequest = false;
}
