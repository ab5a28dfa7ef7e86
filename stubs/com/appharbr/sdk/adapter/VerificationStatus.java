// Stand-in for the AppHarbr SDK (not served): whether showing an ad waits for its verification.
package com.appharbr.sdk.adapter;

public enum VerificationStatus {
    WAIT, DO_NOT_WAIT
}
