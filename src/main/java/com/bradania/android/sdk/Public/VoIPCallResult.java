/*
 * Mutable record of one call, filled through setters. The state and both RTP results stay null
 * until set, and error text accumulates.
 */
package com.bradania.android.sdk.Public;

/** One call of the VoIP test: setup time (ms), both RTP directions, state and errors. */
public class VoIPCallResult {
    public enum VoIPCallResultState { OK, ERROR, TIMEOUT }

    private int id;
    private long callSetupTime;
    private RtpResult downloadRtpResult;
    private RtpResult uploadRtpResult;
    private VoIPCallResultState resultState;
    /**
     * Starts as an empty string so the first append yields just the message, not "null" followed
     * by it.
     */
    private String errorMessages = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public long getCallSetupTime() { return callSetupTime; }
    public void setCallSetupTime(long callSetupTime) { this.callSetupTime = callSetupTime; }
    public RtpResult getDownloadRtpResult() { return downloadRtpResult; }
    public void setDownloadRtpResult(RtpResult result) { this.downloadRtpResult = result; }
    public RtpResult getUploadRtpResult() { return uploadRtpResult; }
    public void setUploadRtpResult(RtpResult result) { this.uploadRtpResult = result; }
    public VoIPCallResultState getResultState() { return resultState; }
    public void setResultState(VoIPCallResultState resultState) { this.resultState = resultState; }
    public String getErrorMessages() { return errorMessages; }
    /**
     * Messages are joined with no separator, so appending "a" and then "b" yields "ab"; any
     * separator must be part of the message.
     */
    public void appendErrorMessages(String message) { errorMessages += message; }

    @Override
    public String toString() {
        return "VoIPCallResult{id=" + id + ", state=" + resultState + ", setup=" + callSetupTime + ", DL=" + downloadRtpResult
                + ", UL=" + uploadRtpResult + ", errors=" + errorMessages + "}";
    }
}
