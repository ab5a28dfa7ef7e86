/*
 * Holds RTP quality figures as immutable fields that Gson serializes under the annotated names.
 * The received count is derived from the jitter map, and packet loss and a reduced RtpResult are
 * computed from the stored values.
 */
package com.bradania.android.sdk.VoIP.Rtp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.Public.RtpResult;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.Map;

public class RtpQoSResult {

	/**
	 * Its size is taken as receivedPackets, which caps the two sequential counts and drives the
	 * loss figure.
	 */
	@Expose
	@SerializedName(value="jitterMap")
	final Map<Integer, Float> jitterMap;
	@Expose
	@SerializedName(value="maxJitter")
	final long maxJitter;
	@Expose
	@SerializedName(value="meanJitter")
	final long meanJitter;
	@Expose
	@SerializedName(value="skew")
	final long skew;
	@Expose
	@SerializedName(value="maxDelta")
	final long maxDelta;
	@Expose
	@SerializedName(value="outOfOrder")
	final int outOfOrder;
	@Expose
	@SerializedName(value="receivedPackets")
	final int receivedPackets;
	@Expose
	@SerializedName(value="minSequential")
	final int minSequential;
	@Expose
	@SerializedName(value="maxSequential")
	final int maxSequential;
	@Expose
	@SerializedName(value="numberOfStalls")
	final int numberOfStalls;
	@Expose
	@SerializedName(value="avgStallTime")
	final long  avgStallTime;
	@Expose
	@SerializedName(value="numPackets")
	final int numPackets;
	@Expose
	@SerializedName(value="MOS")
	final Float mos;

	public RtpQoSResult(final long maxJitter, final long meanJitter, final long skew, 
			final long maxDelta, final int outOfOrder, final int minSequential, final int maxSequential,
			final int numberOfStalls, final long avgStallTime, final Map<Integer, Float> jitterMap, final int numPackets,final Float mos) {
		this.jitterMap = jitterMap;
		this.maxJitter = maxJitter;
		this.meanJitter = meanJitter;
		this.skew = skew;
		this.maxDelta= maxDelta;
		this.outOfOrder = outOfOrder;
		// jitterMap must be non-null here, or construction fails with a NullPointerException;
		// receivedPackets has to be set before the two clamps below read it.
		this.receivedPackets = jitterMap.size();
		this.minSequential = Math.min(minSequential,receivedPackets); // this number shouldn't be higher than receivedPackets
		this.maxSequential = Math.min(maxSequential,receivedPackets); // this number shouldn't be higher than receivedPackets
		this.numberOfStalls = numberOfStalls;
		this.avgStallTime = avgStallTime;
		this.numPackets = numPackets;
		this.mos = mos;
	}

	/**
	 * Loss is the share of numPackets not received: 45 of 50 received gives (1 - 0.9) * 100 = 10.
	 * Zero expected packets returns 0 instead of dividing by zero.
	 */
	public float getPacketLossPercentage(){
		return ( numPackets == 0 ?
				0 :
				( 1   -  (float)receivedPackets /  numPackets)*100f
		);
	}
	
	@Override
	public String toString() {
		// packetLossPercentage is recomputed on every call, not stored.
		return "RtpQoSResult{" +
				"receivedPackets=" + receivedPackets +
				", numPackets=" + numPackets +
				", packetLossPercentage=" + getPacketLossPercentage()+"%"+
				", maxJitter=" + maxJitter +
				", meanJitter=" + meanJitter +
				", skew=" + skew +
				", maxDelta=" + maxDelta +
				", outOfOrder=" + outOfOrder +
				", minSequential=" + minSequential +
				", maxSequential=" + maxSequential +
				", numberOfStalls=" + numberOfStalls +
				", avgStallTime=" + avgStallTime +
				", MOS=" + mos +
				'}';
	}

	/**
	 * mos is unboxed here, so a null mos makes this throw; jitterMap, skew and maxDelta are not
	 * carried over.
	 */
	public RtpResult toRtpResult() {
		return new RtpResult(receivedPackets,
				maxJitter,
				meanJitter,
				outOfOrder,
				minSequential,
				maxSequential,
				numberOfStalls,
				avgStallTime,
				numPackets,
				NetworkUtils.roundFloat(mos.floatValue(),2)
				);
	}
}
