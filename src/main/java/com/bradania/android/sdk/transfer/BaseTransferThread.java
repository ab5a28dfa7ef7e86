/*
 * Declares the calls a speed-test upload worker must answer; it holds no state of its own.
 */
package com.bradania.android.sdk.transfer;

/**
 * An upload worker of the speed test (HTTP, WebSocket or SSE): it connects (ready), waits until
 * told to upload, counts the bytes the server confirms and stops when told to.
 */
public interface BaseTransferThread {
    void start();

    /**
     * start and getState have Thread's signatures, so a Thread subclass gets them without further
     * code.
     */
    Thread.State getState();

    boolean isReady();

    void setUploading(boolean uploading);

    long getUploadedBytes();

    void stopTransfer();

    boolean isFinished();
}
