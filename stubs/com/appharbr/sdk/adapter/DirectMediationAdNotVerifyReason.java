// Stand-in for the AppHarbr SDK (not served): why a directly mediated ad was not verified.
package com.appharbr.sdk.adapter;

public enum DirectMediationAdNotVerifyReason {
    AD_NETWORK_NOT_SUPPORTED
}
