/*
 * Collects a VoIP test's settings, each call's VoIPCallResult and two success counts. Every value
 * is set from outside, and nothing here derives the counts from the list.
 */
package com.bradania.android.sdk.Public;

import java.util.ArrayList;
import java.util.List;

/** Result of a VoIP test: its settings, the call results and the success counts. */
public class VoIPCallTaskResult {
    private int taskCallAttemptCount;
    private long taskCallDuration;
    private long taskRtpTimeout;
    private long taskSipTimeout;
    private PayloadType taskPayloadType;
    private int callSetupSuccessCount;
    private int callCompletionSuccessCount;
    /**
     * Starts empty, so a test with no calls returns an empty list rather than null. The getter
     * returns this same list, so adding to it changes the result.
     */
    private List<VoIPCallResult> callResultList = new ArrayList<>();

    /**
     * The two success counts have independent setters; keeping them consistent with callResultList
     * is up to whoever fills the object.
     */
    public int getTaskCallAttemptCount() { return taskCallAttemptCount; }
    public void setTaskCallAttemptCount(int v) { taskCallAttemptCount = v; }
    public long getTaskCallDuration() { return taskCallDuration; }
    public void setTaskCallDuration(long v) { taskCallDuration = v; }
    public long getTaskRtpTimeout() { return taskRtpTimeout; }
    public void setTaskRtpTimeout(long v) { taskRtpTimeout = v; }
    public long getTaskSipTimeout() { return taskSipTimeout; }
    public void setTaskSipTimeout(long v) { taskSipTimeout = v; }
    public PayloadType getTaskPayloadType() { return taskPayloadType; }
    public void setTaskPayloadType(PayloadType v) { taskPayloadType = v; }
    public int getCallSetupSuccessCount() { return callSetupSuccessCount; }
    public void setCallSetupSuccessCount(int v) { callSetupSuccessCount = v; }
    public int getCallCompletionSuccessCount() { return callCompletionSuccessCount; }
    public void setCallCompletionSuccessCount(int v) { callCompletionSuccessCount = v; }
    public List<VoIPCallResult> getCallResultList() { return callResultList; }
    public void setCallResultList(List<VoIPCallResult> v) { callResultList = v; }

    @Override
    public String toString() {
        // Prints the attempts, both counts and every call via VoIPCallResult.toString, but not the
        // timeouts, duration or payload type.
        return "VoIPCallTaskResult{attempts=" + taskCallAttemptCount + ", setupOk=" + callSetupSuccessCount
                + ", completedOk=" + callCompletionSuccessCount + ", calls=" + callResultList + "}";
    }
}
