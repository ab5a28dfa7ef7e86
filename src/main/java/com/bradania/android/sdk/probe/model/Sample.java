/*
 * Mutable holder; AkamaiTest treats a receiveNanoTime of 0 as a packet without an answer.
 */
package com.bradania.android.sdk.probe.model;

/** One probe packet of the gateway latency tests: when it was sent and when its answer came. */
public class Sample {
    public long sendTime;
    public long sendNanoTime;
    public long receiveNanoTime;
    public int responseLength;
}
