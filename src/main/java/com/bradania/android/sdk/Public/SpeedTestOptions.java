/*
 * Holds the mutable settings of a speed test. Each time, count and window setter raises a value
 * below its minimum to that minimum, while setSpeedTestType stores its value unchanged. The
 * sample-time getters can override the stored values with fixed ones, depending on the static
 * ProbeHolder.sampleMode at the moment of the call. copy duplicates another instance through its
 * getters, and getJsonObject exports the stored fields under fixed JSON keys.
 */
package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.transfer.ProbeHolder;

import org.json.JSONObject;

public final class SpeedTestOptions {

    private int downloadTimeMs = 10000;

    private int uploadTimeMs = 10000;

    private int downloadThreadsCount = 3;

    private int uploadThreadsCount = 3;

    private int downloadSampleTimeMs = 100;

    private int uploadSampleTimeMs = 100;

    private int speedLimitForAdditionalThreadsMbps = 90;

    private int additionalThreadsCount = 10;

    private int connectionTimeoutMs = 10 * 1000;

    /**
     * Stored as given, without clamping. It is copied by copy and printed by toString but not
     * exported by getJsonObject.
     */
    private int speedTestType = 0;

    /**
     * Becomes true only through setSlidingWindow, or when copied from an instance where it is
     * already true; no method sets it back to false.
     */
    private boolean isValidSlidingWindow = false;

    /**
     * Takes the default download time of 10000 ms when the object is built and is not linked to it
     * afterwards. setDownloadTimeMs leaves it unchanged, and only setSlidingWindow or copy
     * replaces it.
     */
    private int downloadValidSlidingWindowTimeMs = downloadTimeMs;

    private int uploadValidSlidingWindowTimeMs = uploadTimeMs;

    public SpeedTestOptions() {
    }

    public SpeedTestOptions(SpeedTestOptions speedTestOptions) {
        copy(speedTestOptions);
    }

    public int getDownloadTimeMs() {
        return downloadTimeMs;
    }

    public void setSpeedTestType(int speedTestType) {
        this.speedTestType = speedTestType;
    }

    public int getSpeedTestType() {
        return this.speedTestType;
    }


    public void setDownloadTimeMs(int downloadTimeMs) {
        // Values below one second are raised to 1000, so 500 becomes 1000.
        this.downloadTimeMs = Math.max(downloadTimeMs, 1000);
    }

    public int getUploadTimeMs() {
        return uploadTimeMs;
    }

    public void setUploadTimeMs(int uploadTimeMs) {
        this.uploadTimeMs = Math.max(uploadTimeMs, 1000);
    }

    public int getDownloadThreadsCount() {
        return downloadThreadsCount;
    }

    public void setDownloadThreadsCount(int downloadThreadsCount) {
        // At least one thread is kept, so 0 or a negative value becomes 1.
        this.downloadThreadsCount = Math.max(downloadThreadsCount, 1);
    }

    public int getUploadThreadsCount() {
        return uploadThreadsCount;
    }

    public void setUploadThreadsCount(int uploadThreadsCount) {
        this.uploadThreadsCount = Math.max(uploadThreadsCount, 1);
    }

    public int getDownloadSampleTimeMs() {
        // sampleMode 0 and 4 give 100 ms, 1 gives 33 ms and 2 gives 50 ms. Only other modes return
        // the stored value, so setDownloadSampleTimeMs has an effect only then.
        if (ProbeHolder.sampleMode == 0) return 100;
        if (ProbeHolder.sampleMode == 1) return 33;
        if (ProbeHolder.sampleMode == 2) return 50;
        if (ProbeHolder.sampleMode == 4) return 100;
        return downloadSampleTimeMs;
    }

    public void setDownloadSampleTimeMs(int downloadSampleTimeMs) {
        // Raised to at least 10 ms. Whether the stored value is used still depends on sampleMode
        // in the getter.
        this.downloadSampleTimeMs = Math.max(downloadSampleTimeMs, 10);
    }

    public int getUploadSampleTimeMs() {
        // Same mode table as the download getter: 0 and 4 give 100, 1 gives 33, 2 gives 50, and
        // any other mode gives the stored value.
        if (ProbeHolder.sampleMode == 0) return 100;
        if (ProbeHolder.sampleMode == 1) return 33;
        if (ProbeHolder.sampleMode == 2) return 50;
        if (ProbeHolder.sampleMode == 4) return 100;
        return uploadSampleTimeMs;
    }

    public void setUploadSampleTimeMs(int uploadSampleTimeMs) {
        this.uploadSampleTimeMs = Math.max(uploadSampleTimeMs, 10);
    }

    public int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public void setConnectionTimeoutMs(int connectionTimeoutMs) {
        // Only negative values are changed, to 0; unlike the other setters, 0 itself is kept.
        this.connectionTimeoutMs = Math.max(connectionTimeoutMs, 0);
    }

    public int getSpeedLimitForAdditionalThreadsMbps() {
        return speedLimitForAdditionalThreadsMbps;
    }

    public void setSpeedLimitForAdditionalThreadsMbps(int speedLimitForAdditionalThreadsMbps) {
        // Raised to at least 1 Mbps.
        this.speedLimitForAdditionalThreadsMbps = Math.max(speedLimitForAdditionalThreadsMbps, 1);
    }

    public int getAdditionalThreadsCount() {
        return additionalThreadsCount;
    }

    public void setAdditionalThreadsCount(int additionalThreadsCount) {
        // 0 is allowed here; only negative values become 0.
        this.additionalThreadsCount = Math.max(additionalThreadsCount, 0);
    }

    /**
     * Sets both windows together and switches the flag on. Each window is raised to at least 1000
     * ms, for example 200 becomes 1000.
     */
    public void setSlidingWindow(int downloadValidSlidingWindowTimeMs, int  uploadValidSlidingWindowTimeMs) {
        this.isValidSlidingWindow = true;
        this.downloadValidSlidingWindowTimeMs = Math.max(downloadValidSlidingWindowTimeMs, 1000);
        this.uploadValidSlidingWindowTimeMs = Math.max(uploadValidSlidingWindowTimeMs, 1000);
    }

    public boolean isValidSlidingWindow() {
        return isValidSlidingWindow;
    }

    public int getDownloadValidSlidingWindowTimeMs() {
        return downloadValidSlidingWindowTimeMs;
    }

    public int getUploadValidSlidingWindowTimeMs() {
        return uploadValidSlidingWindowTimeMs;
    }

    @Override
    public String toString() {
        // speedTestType is printed under the key "uploadTestType". The sample times are the stored
        // fields, not the mode-dependent getter values.
        return "SpeedTestOptions{" +
                "downloadTimeMs=" + downloadTimeMs +
                ", uploadTimeMs=" + uploadTimeMs +
                ", downloadThreadsCount=" + downloadThreadsCount +
                ", uploadThreadsCount=" + uploadThreadsCount +
                ", downloadSampleTimeMs=" + downloadSampleTimeMs +
                ", uploadSampleTimeMs=" + uploadSampleTimeMs +
                ", speedLimitForAdditionalThreadsMbps=" + speedLimitForAdditionalThreadsMbps +
                ", additionalThreadsCount=" + additionalThreadsCount +
                ", isValidSlidingWindow=" + isValidSlidingWindow +
                ", downloadValidSlidingWindowTimeMs=" + downloadValidSlidingWindowTimeMs +
                ", uploadValidSlidingWindowTimeMs=" + uploadValidSlidingWindowTimeMs +
                ", connectionTimeoutMs=" + connectionTimeoutMs +
                ", uploadTestType=" + speedTestType +
                '}';
    }

    public String shortInfo() {
        return "SpeedTestOptions{" +
                "downloadTimeMs=" + downloadTimeMs +
                ", uploadTimeMs=" + uploadTimeMs +
                ", connectionTimeoutMs=" + connectionTimeoutMs +
                '}';
    }

    /**
     * The sample times are read through getters, so when sampleMode is 0, 1, 2 or 4 the copy
     * stores that mode's value. For example, with mode 1 a source holding 200 gives 33. Values are
     * copied without clamping again.
     */
    public void copy(SpeedTestOptions speedTestOptions) {
        this.downloadTimeMs = speedTestOptions.getDownloadTimeMs();
        this.uploadTimeMs = speedTestOptions.getUploadTimeMs();
        this.downloadThreadsCount = speedTestOptions.getDownloadThreadsCount();
        this.uploadThreadsCount = speedTestOptions.getUploadThreadsCount();
        this.downloadSampleTimeMs = speedTestOptions.getDownloadSampleTimeMs();
        this.uploadSampleTimeMs = speedTestOptions.getUploadSampleTimeMs();
        this.speedLimitForAdditionalThreadsMbps = speedTestOptions.getSpeedLimitForAdditionalThreadsMbps();
        this.additionalThreadsCount = speedTestOptions.getAdditionalThreadsCount();
        this.connectionTimeoutMs = speedTestOptions.getConnectionTimeoutMs();
        this.speedTestType = speedTestOptions.speedTestType;
        this.isValidSlidingWindow = speedTestOptions.isValidSlidingWindow();
        this.downloadValidSlidingWindowTimeMs = speedTestOptions.getDownloadValidSlidingWindowTimeMs();
        this.uploadValidSlidingWindowTimeMs = speedTestOptions.getUploadValidSlidingWindowTimeMs();
    }

    /**
     * Writes the stored fields directly, so the sample times ignore sampleMode, and speedTestType
     * is left out. If put throws, the exception goes to EDebug.l and the partly filled object is
     * still returned.
     */
    public JSONObject getJsonObject() {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("DownloadTimeMs", downloadTimeMs);
            jsonObject.put("UploadTimeMs", uploadTimeMs);
            jsonObject.put("ConnectionTimeoutMs", connectionTimeoutMs);

            jsonObject.put("DownloadThreadsCount", downloadThreadsCount);
            jsonObject.put("UploadThreadsCount", uploadThreadsCount);

            jsonObject.put("DownloadSampleTimeMs", downloadSampleTimeMs);
            jsonObject.put("UploadSampleTimeMs", uploadSampleTimeMs);

            jsonObject.put("SpeedLimitForAdditionalThreadsMbps", speedLimitForAdditionalThreadsMbps);
            jsonObject.put("AdditionalThreadsCount", additionalThreadsCount);

            jsonObject.put("IsValidSlidingWindow", isValidSlidingWindow);
            jsonObject.put("DownloadValidSlidingWindowTimeMs", downloadValidSlidingWindowTimeMs);
            jsonObject.put("UploadValidSlidingWindowTimeMs", uploadValidSlidingWindowTimeMs);

        } catch (Exception e) {
            EDebug.l(e);
        }

        return jsonObject;
    }

}
