package com.bradania.android.sdk.measurement.modules;

/** A module's per-subscription or per-cell block of counts. */
public interface BlockStatus {
    /** The block holds enough to report. */
    boolean hasData();
}
