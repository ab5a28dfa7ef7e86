// Stand-in for the AppHarbr SDK (not served): the verdict on an ad.
package com.appharbr.sdk.engine;

public enum AdStateResult {
    UNKNOWN, VERIFIED, REPORTED, BLOCKED
}
