/*
 * Holds one speed test's measurements and context. The nested Builder writes the private fields
 * directly, and callers read them through getters. After build, only the five location setters and
 * the public locationTime field can change the object. isValid decides whether the core figures
 * are present, toString prints a short summary, and each instance receives its own random UUID
 * when it is constructed.
 */
package com.bradania.android.sdk.Public;

import android.content.Context;

import com.bradania.android.sdk.Public.Model.SCellInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Result of a speed test (speeds in Mbps, ping and jitter in ms, length in ms), built by ProbeHolder.
 */
public class SpeedTestResult {
    /**
     * Generated once per object, so a result keeps the same id however many builder setters run;
     * calling build again returns the same object and the same id.
     */
    private final String testUUID = UUID.randomUUID().toString();
    /** Time of the location fix, null when the test had none. */
    public Long locationTime;
    private Date date;
    private Server server;
    private String indoorOutdoorStatus;
    /**
     * The packet-loss values are boxed, so an unmeasured value stays null instead of reading as 0.
     */
    private Double packetLoss;
    private Double packetLossUL;
    private Double packetLossDL;
    private String userIP;
    private String userISP;
    /**
     * ping and both speeds are boxed; isValid checks each one for null before comparing it with 0.
     */
    private Integer ping;
    private Float downloadSpeed;
    private Float uploadSpeed;
    /**
     * length is a primitive and reads 0 when the builder never set it.
     */
    private long length;
    /**
     * The location values are primitives, so a test without a fix holds 0 in each. Check
     * locationTime for null before relying on them.
     */
    private double locationLatitude;
    private double locationLongitude;
    private float locationAccuracy;
    private float locationSpeed;
    private double locationAltitude;
    private double downloadTransferredMb;
    private double uploadTransferredMb;
    /**
     * Sample lists are stored exactly as the builder received them and returned as the same
     * objects, so a later change to a list shows up in the result.
     */
    private ArrayList<Long> downloadSamples;
    private ArrayList<Long> uploadSamples;
    private ArrayList<Double> pingToRouterSamples;
    private ArrayList<Double> linkSpeedSamples;
    private ArrayList<Integer> rssiSamples;
    /**
     * The cross-traffic values are nullable Floats and stay null when the builder never set them.
     */
    private Float downloadCrossTrafficSpeed;
    private Float uploadCrossTrafficSpeed;
    private Float downloadCrossTrafficTransferredMb;
    private Float uploadCrossTrafficTransferredMb;
    private String crossTrafficStatsErrors;
    /**
     * Thread counts are primitives and read 0 when unset; the per-sample thread lists below are
     * null when unset.
     */
    private int downloadThreadsUsed;
    private int uploadThreadsUsed;
    private SpeedTestOptions testOptions;
    /**
     * jitter is a primitive int, unlike ping, so it reads 0 rather than null when never set.
     */
    private int jitter;
    private List<Float> preTestPingSamples;
    private ArrayList<Integer> downloadUsedThreadSamples;
    private ArrayList<Integer> uploadUsedThreadSamples;
    private String deviceInfo;
    private int connectionType;
    private String connectionTypeHuman;
    private String cityName;
    private List<SCellInfo> cellInfoList;

    public Date getDate() { return date; }
    public Server getServer() { return server; }
    public String getIndoorOutdoorStatus() { return indoorOutdoorStatus; }
    public Double getPacketLoss() { return packetLoss; }
    public Double getPacketLossUL() { return packetLossUL; }
    public Double getPacketLossDL() { return packetLossDL; }
    public String getUserIP() { return userIP; }
    public String getUserISP() { return userISP; }
    public Integer getPing() { return ping; }
    public Float getDownloadSpeed() { return downloadSpeed; }
    public Float getUploadSpeed() { return uploadSpeed; }
    public long getLength() { return length; }
    public double getLocationLatitude() { return locationLatitude; }
    public double getLocationLongitude() { return locationLongitude; }
    public float getLocationAccuracy() { return locationAccuracy; }
    public float getLocationSpeed() { return locationSpeed; }
    public double getLocationAltitude() { return locationAltitude; }
    public double getDownloadTransferredMb() { return downloadTransferredMb; }
    public double getUploadTransferredMb() { return uploadTransferredMb; }
    public ArrayList<Long> getDownloadSamples() { return downloadSamples; }
    public ArrayList<Long> getUploadSamples() { return uploadSamples; }
    public ArrayList<Double> getPingToRouterSamples() { return pingToRouterSamples; }
    public ArrayList<Double> getLinkSpeedSamples() { return linkSpeedSamples; }
    public ArrayList<Integer> getRSSISamples() { return rssiSamples; }
    public Float getDownloadCrossTrafficSpeed() { return downloadCrossTrafficSpeed; }
    public Float getUploadCrossTrafficSpeed() { return uploadCrossTrafficSpeed; }
    public Float getDownloadCrossTrafficTransferredMb() { return downloadCrossTrafficTransferredMb; }
    public Float getUploadCrossTrafficTransferredMb() { return uploadCrossTrafficTransferredMb; }
    public String getCrossTrafficStatsErrors() { return crossTrafficStatsErrors; }
    public int getDownloadThreadsUsed() { return downloadThreadsUsed; }
    public int getUploadThreadsUsed() { return uploadThreadsUsed; }
    public SpeedTestOptions getTestOptions() { return testOptions; }
    public int getJitter() { return jitter; }
    public List<Float> getPreTestPingSamples() { return preTestPingSamples; }
    public ArrayList<Integer> getDownloadUsedThreadSamples() { return downloadUsedThreadSamples; }
    public ArrayList<Integer> getUploadUsedThreadSamples() { return uploadUsedThreadSamples; }
    public String getDeviceInfo() { return deviceInfo; }
    public int getConnectionType() { return connectionType; }
    public String getConnectionTypeHuman() { return connectionTypeHuman; }
    public String getCityName() { return cityName; }
    public List<SCellInfo> getCellInfoList() { return cellInfoList; }
    public String getTestUUID() { return testUUID; }
    /**
     * These five setters, plus the public locationTime field, are the only ways to change a result
     * after build.
     */
    public void setLocationLatitude(double locationLatitude) { this.locationLatitude = locationLatitude; }
    public void setLocationLongitude(double locationLongitude) { this.locationLongitude = locationLongitude; }
    public void setLocationAccuracy(float locationAccuracy) { this.locationAccuracy = locationAccuracy; }
    public void setLocationAltitude(double locationAltitude) { this.locationAltitude = locationAltitude; }
    public void setLocationSpeed(float locationSpeed) { this.locationSpeed = locationSpeed; }

    /** A test is valid when it has a server, a ping and both speeds. */
    public boolean isValid() {
        // Example: ping 25, download 40.5 and upload 0 fail because the upload speed must be above
        // 0. The null checks come first so that a missing ping returns false instead of throwing
        // when ping > 0 unboxes it.
        return server != null && ping != null && ping > 0 && downloadSpeed != null && downloadSpeed > 0
                && uploadSpeed != null && uploadSpeed > 0;
    }

    @Override
    public String toString() {
        // Prints only the server's Domain, or null when there is no server, so toString does not
        // dereference a missing server.
        return "SpeedTestResult{date=" + date + ", server=" + (server != null ? server.Domain : null) + ", ping=" + ping
                + ", jitter=" + jitter + ", download=" + downloadSpeed + ", upload=" + uploadSpeed + ", length=" + length + "}";
    }

    /**
     * Writes straight into a single SpeedTestResult created together with the builder, so nothing
     * is copied at build time.
     */
    public static class Builder {
        /**
         * The object under construction; every builder method sets one field on it and returns
         * this so calls can be chained.
         */
        private final SpeedTestResult r = new SpeedTestResult();

        public Builder(Context context) {
        }

        public Builder date(Date v) { r.date = v; return this; }
        public Builder targetServer(Server v) { r.server = v; return this; }
        public Builder indoorOutdoorStatus(String v) { r.indoorOutdoorStatus = v; return this; }
        public Builder packetLoss(Double v) { r.packetLoss = v; return this; }
        public Builder packetLossUL(Double v) { r.packetLossUL = v; return this; }
        public Builder packetLossDL(Double v) { r.packetLossDL = v; return this; }
        public Builder setUserIP(String v) { r.userIP = v; return this; }
        public Builder setUserISP(String v) { r.userISP = v; return this; }
        /**
         * ping, downloadSpeed and uploadSpeed take primitives and box them, so once called those
         * fields are not null.
         */
        public Builder ping(int v) { r.ping = v; return this; }
        public Builder downloadSpeed(float v) { r.downloadSpeed = v; return this; }
        public Builder uploadSpeed(float v) { r.uploadSpeed = v; return this; }
        public Builder length(long v) { r.length = v; return this; }
        public Builder latitude(double v) { r.locationLatitude = v; return this; }
        public Builder longitude(double v) { r.locationLongitude = v; return this; }
        /**
         * The double argument is narrowed to the float field type.
         */
        public Builder accuracy(double v) { r.locationAccuracy = (float) v; return this; }
        public Builder speed(float v) { r.locationSpeed = v; return this; }
        public Builder altitude(double v) { r.locationAltitude = v; return this; }
        public Builder downloadTransferredMb(double v) { r.downloadTransferredMb = v; return this; }
        public Builder uploadTransferredMb(double v) { r.uploadTransferredMb = v; return this; }
        public Builder downloadSamples(ArrayList<Long> v) { r.downloadSamples = v; return this; }
        public Builder uploadSamples(ArrayList<Long> v) { r.uploadSamples = v; return this; }
        public Builder pingToRouterSamples(ArrayList<Double> v) { r.pingToRouterSamples = v; return this; }
        public Builder linkSpeedSamples(ArrayList<Double> v) { r.linkSpeedSamples = v; return this; }
        public Builder RSSISamples(ArrayList<Integer> v) { r.rssiSamples = v; return this; }
        public Builder downloadCrossTrafficSpeed(Float v) { r.downloadCrossTrafficSpeed = v; return this; }
        public Builder uploadCrossTrafficSpeed(Float v) { r.uploadCrossTrafficSpeed = v; return this; }
        public Builder downloadCrossTrafficTransferredMb(Float v) { r.downloadCrossTrafficTransferredMb = v; return this; }
        public Builder uploadCrossTrafficTransferredMb(Float v) { r.uploadCrossTrafficTransferredMb = v; return this; }
        public Builder crossTrafficStatsErrors(String v) { r.crossTrafficStatsErrors = v; return this; }
        public Builder downloadThreadsUsed(int v) { r.downloadThreadsUsed = v; return this; }
        public Builder uploadThreadsUsed(int v) { r.uploadThreadsUsed = v; return this; }
        public Builder testOptions(SpeedTestOptions v) { r.testOptions = v; return this; }
        public Builder jitter(int v) { r.jitter = v; return this; }
        public Builder preTestPingSamples(List<Float> v) { r.preTestPingSamples = v; return this; }
        public Builder downloadUsedThreadSamples(ArrayList<Integer> v) { r.downloadUsedThreadSamples = v; return this; }
        public Builder uploadUsedThreadSamples(ArrayList<Integer> v) { r.uploadUsedThreadSamples = v; return this; }
        public Builder deviceInfo(String v) { r.deviceInfo = v; return this; }
        public Builder connectionType(int v) { r.connectionType = v; return this; }
        public Builder connectionTypeHuman(String v) { r.connectionTypeHuman = v; return this; }
        public Builder cityName(String v) { r.cityName = v; return this; }
        public Builder cellInfoList(List<SCellInfo> v) { r.cellInfoList = v; return this; }
        /**
         * 0 is stored as null, so "no location time" reads as null. For example, locationTime(0)
         * leaves the field null, while locationTime(1500) stores 1500L.
         */
        public Builder locationTime(long v) { r.locationTime = v != 0 ? v : null; return this; }

        /**
         * Returns the same object on every call, so setter calls made after build change a result
         * that has already been handed out.
         */
        public SpeedTestResult build() {
            return r;
        }
    }
}
