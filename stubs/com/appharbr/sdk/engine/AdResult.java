// Stand-in for the AppHarbr SDK (not served): the verdict on one ad with the reasons behind it.
// A verdict only moves towards the stronger one (UNKNOWN < VERIFIED < REPORTED < BLOCKED).
package com.appharbr.sdk.engine;

import java.util.ArrayList;
import java.util.List;

public class AdResult {
    public final List<String> blockReasons = new ArrayList<>();
    public final List<String> reportReasons = new ArrayList<>();
    private AdStateResult adStateResult;

    public AdResult() { this(AdStateResult.UNKNOWN); }

    public AdResult(AdStateResult adStateResult) { this.adStateResult = adStateResult; }

    public AdStateResult getAdStateResult() { return adStateResult; }

    public List<String> getBlockReasons() { return blockReasons; }

    public void changeAdStateIfNeeded(AdStateResult newState) {
        if (newState.ordinal() > adStateResult.ordinal()) adStateResult = newState;
    }

    public void releaseResources() {
        blockReasons.clear();
        reportReasons.clear();
    }
}
