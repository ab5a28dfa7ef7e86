/*
 * Holds the response string of the video test page together with the list of cells seen during the
 * test.
 */
package com.bradania.android.sdk.Public.Model;

import java.util.ArrayList;
import java.util.List;

/** Result of the video test: the page-load response of the test page and the cells seen. */
public class YouTubeTestResult {
    private final String result;
    /**
     * Starts as an empty list, so the getter returns null only if setCellInfoList was given null.
     * The getter hands out this same list, not a copy.
     */
    private List<SCellInfo> cellInfoList = new ArrayList<>();

    public YouTubeTestResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public List<SCellInfo> getCellInfoList() {
        return cellInfoList;
    }

    public void setCellInfoList(List<SCellInfo> cellInfoList) {
        this.cellInfoList = cellInfoList;
    }

    @Override
    public String toString() {
        return "YouTubeTestResult{result=" + result + ", cellInfoList=" + cellInfoList + "}";
    }
}
