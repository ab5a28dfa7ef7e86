/*
 * Turns periodic phone-state samples into per-subscription voice statistics: incoming and outgoing
 * call counts and durations, LTE camping, and dropped-call and bad-quality counts split by GSM, 3G
 * and LTE. start() copies the location and posts each batch of samples to a HandlerThread. On that
 * thread every sample updates a SubStats entry keyed by subscription id, plus a static
 * CallStateTracker that follows the call state sequence. getJsonResult(), hasData(), reset() and
 * getResult() read or clear the same subStats map under the instance lock, which the worker also
 * takes while looking up entries. Counters accumulate until reset(); getJsonResult() only restarts
 * the start and finish timestamps.
 */
package com.bradania.android.sdk.measurement.modules;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.cellinfo.PCellInfo;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.module.MeasurementModule;
import com.bradania.android.sdk.module.SubscriptionHelper;
import com.bradania.android.sdk.network.LocationUtils;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.HashMap;
import java.util.Stack;

import org.json.JSONObject;

public class VoiceTrafficAndQualityModule implements MeasurementModule {
	/**
	 * Set by the first sample processed after a report; getJsonResult stamps finishTime and then
	 * puts both back to -1, which means no period is open.
	 */
	private volatile long startTime = -1;
	private volatile long finishTime = -1;
	private Context context;
	/**
	 * Copy of the last non-null location passed to start(); hasData() reports nothing until it is
	 * set, and the same value is written for every subscription.
	 */
	private Location location = null;
	/**
	 * All sample processing runs on this thread in posting order; start() recreates it when it is
	 * missing or terminated.
	 */
	private HandlerThread handlerThread;
	/**
	 * Keyed by subscription id; entries are created by the worker and removed only by reset().
	 */
	private HashMap<Integer, SubStats> subStats = new HashMap<>();


	/**
	 * Per-subscription counters, plus the signal values and timestamps that carry failure and
	 * quality detection from one sample to the next. Timestamps use Integer.MAX_VALUE or -1 for
	 * "not set". Current epoch milliseconds are far above Integer.MAX_VALUE, so now minus either
	 * marker exceeds every window checked and an unset stamp never matches.
	 */
	public class SubStats implements BlockStatus {
		int mtcCount;
		int mocCount;
		/**
		 * Durations count OFFHOOK samples, not milliseconds, so their unit is the interval at
		 * which start() is called.
		 */
		int mtcDuration;
		int mocDuration;
		int volteAvailable;
		int campedLteTotal;
		int cdrGsmCount;
		int cdr3gCount;
		int cdrLteCount;
		int badMosGsmCount;
		int badMos3gCount;
		int badMosLteCount;
		/**
		 * Incremented once for each OFFHOOK sample, whatever the network type.
		 */
		int offhookCounter;

		volatile boolean pmOos = false;
		/**
		 * Readings for the current sample only; Integer.MAX_VALUE marks a value that was not
		 * reported, and every threshold check skips it. The field rsrp receives the LTE RSRQ
		 * reading.
		 */
		volatile int lteRsrp = Integer.MAX_VALUE;
		volatile int rsrp = Integer.MAX_VALUE;
		volatile int gsmBer = Integer.MAX_VALUE;
		volatile int gsmRssi = Integer.MAX_VALUE;
		volatile int wcdmaRscp = Integer.MAX_VALUE;

		//total number of consecutive BAD measurements, reset when good measurement
		int badSampleCount = 0;

		//Last time of BAD connection (GSM)
		long lastBadGsmTime = -1;
		//Last time of BAD connection (3G)
		long lastBad3gTime = -1;
		//Last time of BAD connection (LTE)
		long lastBadLteTime = -1;

		//is signal is currently bad (GSM)
		boolean badGsmBefore = false;
		//is signal is currently bad (3G)
		boolean bad3gBefore = false;
		//is signal is currently bad (LTE)
		boolean badLteBefore = false;

		// the latest time when a poor network condition has caused a call failure (GSM)
		long lastGsmFailureTime = Integer.MAX_VALUE;

		// same for 3G
		long last3gFailureTime = Integer.MAX_VALUE;

		// same for LTE
		long lastLteFailureTime = Integer.MAX_VALUE;

		// PMOOS -> CallState: OFFHOOK
		long pmOosOffhookTime = Integer.MAX_VALUE;

		// CallState: IDLE -> PMOOS
		long callEndTime = Integer.MAX_VALUE;

		// Last known non-zero network type
		int lastNetworkType = 0;

		// Network type of the previous sample
		int previousNetworkType = 0;

		private SubStats() {

		}

		@Override
		public boolean hasData() {
			// Counters only grow from zero, so a positive sum means at least one of them is
			// non-zero.
			return (
				mtcCount + mocCount + mtcDuration +
					mocDuration + volteAvailable + cdrGsmCount +
					campedLteTotal + cdr3gCount + cdrLteCount +
					badMosGsmCount + badMos3gCount + badMosLteCount +
					offhookCounter
			) > 0;
		}
	}

	/**
	 * Follows one subscription's sequence of call states so that a return to IDLE can be classed
	 * as an incoming or an outgoing call.
	 */
	public class CallStateTracker {
		/**
		 * Non-IDLE states entered since the last IDLE, with the latest on top.
		 */
		private Stack<Integer> stateHistory = new Stack<>();
		/**
		 * True once RINGING has been followed by OFFHOOK, so the remaining OFFHOOK samples of that
		 * call count as incoming duration.
		 */
		private boolean inCall = false;
		private int lastState = -1;

		private CallStateTracker() {

		}
	}

	/**
	 * Static, so trackers are shared by all module instances and survive reset(), which clears
	 * only subStats.
	 */
	private static HashMap<Integer, CallStateTracker> callStateTrackers = new HashMap<>();

	public VoiceTrafficAndQualityModule(final Context pContext) {
		// The application context is kept for the out-of-service broadcast sent from the worker.
		context = pContext.getApplicationContext();
		reset();
	}

	/**
	 * Merges the non-zero counters of each subscription into a "subId_<id>" child of the caller's
	 * object, reusing a child that already exists. It optionally adds the period timestamps and
	 * the shared location.
	 */
	@Override
	public synchronized void getJsonResult(JSONObject jsonObject, boolean putLocation, boolean addTimeStamp) {
		EDebug.l("VoiceTrafficAndQualityModule::getJsonResult()");

		// Nothing is written when no subscription has data or no location is known.
		if (!hasData()) {
			EDebug.l("VoiceTrafficAndQualityModule::getJsonResult: INVALID result");
			return;
		}
		finishTime = System.currentTimeMillis();
		try {
			for (Integer subId : subStats.keySet()) {
				SubStats stats = subStats.get(subId);
				if (stats == null) continue;
				if (!jsonObject.has("subId_" + subId)) {
					jsonObject.put("subId_" + subId, new JSONObject());
				}
				// This is either the object created just above or the one the caller already had
				// under that key.
				JSONObject subIdJson = (JSONObject) jsonObject.get("subId_" + subId);
				if (stats.mtcCount != 0)
					subIdJson.put("MTC_Num", stats.mtcCount);

				if (stats.mocCount != 0)
					subIdJson.put("MOC_Num", stats.mocCount);

				if (stats.mtcDuration != 0)
					subIdJson.put("MTC_Dur", stats.mtcDuration);

				if (stats.mocDuration != 0)
					subIdJson.put("MOC_Dur", stats.mocDuration);

				if (stats.volteAvailable != 0)
					subIdJson.put("Volte_ava", stats.volteAvailable);

				if (stats.campedLteTotal != 0)
					subIdJson.put("Camped_lte_tot", stats.campedLteTotal);

				if (stats.cdrGsmCount != 0)
					subIdJson.put("CDr_Num_gsm", stats.cdrGsmCount);

				if (stats.cdr3gCount != 0)
					subIdJson.put("CDr_Num_3g", stats.cdr3gCount);

				if (stats.cdrLteCount != 0)
					subIdJson.put("CDr_Num_lte", stats.cdrLteCount);

				if (stats.badMosGsmCount != 0)
					subIdJson.put("BadMos_Num_gsm", stats.badMosGsmCount);

				if (stats.badMos3gCount != 0)
					subIdJson.put("BadMos_Num_3g", stats.badMos3gCount);

				if (stats.badMosLteCount != 0)
					subIdJson.put("BadMos_Num_Lte", stats.badMosLteCount);

				if (stats.offhookCounter != 0)
					subIdJson.put("OffhookCounter", stats.offhookCounter);

				if (addTimeStamp) {
					subIdJson.put("StartTimestamp", startTime);
					subIdJson.put("FinishTimestamp", finishTime);
				}
				if (putLocation) {
					// The single module location is repeated under every subscription.
					subIdJson.put("Location", LocationUtils.convertLocationToJson(location));
				}
			}
		} catch (Exception e) {
			// An error stops the remaining subscriptions; fields already put stay in the caller's
			// object.
			EDebug.l(e);
		}
		// Only the period stamps reset; counters carry over into the next report until reset() is
		// called.
		startTime = -1;
		finishTime = -1;
	}

	/**
	 * @return true when a subscription has collected data and a location is known
	 */
	@Override
	public synchronized boolean hasData() {
		for (Integer subId : subStats.keySet()) {
			BlockStatus status = subStats.get(subId);
			if (status != null && status.hasData() && location != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return JSON String module/block name
	 */
	@Override
	public String getName() {
		return "VoiceTrafficAndQuality";
	}

	/**
	 * Processes one sample of phone states on the module's handler thread.
	 *
	 * @param pState phone state
	 */
	@Override
	public void start(Location pLocation, PhoneState... pState) {

		// This happens only when null is passed explicitly; no thread is started and the location
		// is not stored.
		if (pState == null) {
			EDebug.l("@ VoiceTrafficAndQualityModule::start(): pState == null");
			return;
		}

		// After stop() has let the thread terminate, a later start() builds a new one.
		if (
			handlerThread == null ||
				handlerThread.getState() == Thread.State.TERMINATED
		) {
			handlerThread = new HandlerThread("VoiceTrafficAndQuality");
			handlerThread.start();
		}

		if (pLocation != null) {
			// The copy keeps later changes to the caller's Location out of the stored value.
			location = new Location(pLocation);
		}

		// The runnable captures pState, so the samples are read on the worker after start() has
		// returned.
		Handler handler = new Handler(handlerThread.getLooper());
		handler.post(() -> {
			try {
				// Only the first sample of a period sets the start time; later batches keep it.
				if (startTime == -1) {
					startTime = System.currentTimeMillis();
				}
				for (PhoneState pS : pState) {
					SubStats subStat;
					// Inside the lambda, this is the module, so the lookup shares the lock used by
					// getJsonResult, hasData, reset and getResult.
					synchronized (this) {
						if (
							!subStats.containsKey(pS.subscriptionId) ||
								subStats.get(pS.subscriptionId) == null
						) {
							subStats.put(pS.subscriptionId, new SubStats());
						}
						subStat = subStats.get(pS.subscriptionId);
					}

					if (
						!callStateTrackers.containsKey(pS.subscriptionId) ||
							callStateTrackers.get(pS.subscriptionId) == null
					) {
						callStateTrackers.put(pS.subscriptionId, new CallStateTracker());
					}
					CallStateTracker callStateTracker = callStateTrackers.get(pS.subscriptionId);

					// Each reading is reset to unknown per sample, so a value missing from this
					// sample is not carried over from the previous one.
					subStat.rsrp = Integer.MAX_VALUE;
					subStat.lteRsrp = Integer.MAX_VALUE;
					subStat.gsmBer = Integer.MAX_VALUE;
					subStat.gsmRssi = Integer.MAX_VALUE;
					subStat.wcdmaRscp = Integer.MAX_VALUE;

					subStat.pmOos = pS.serviceState == ServiceState.STATE_OUT_OF_SERVICE;
					if (subStat.pmOos) {
						if (NetworkUtils.isProbeApiTestApp(context)) {

							Bundle bundle = new Bundle();
							bundle.putString("state", "PM_OOS");
							NetworkUtils.sendStateBroadcast(context, bundle);
						}
					}

					PCellInfo pc = pS.servingCell;
					// Serving cell values take priority; a getter returning null leaves the
					// unknown marker in place.
					if (pc != null) {
						if (pc.latestGsmRssi() != null) {
							subStat.gsmRssi = pc.latestGsmRssi();
						}
						if (pc.latestGsmBer() != null) {
							subStat.gsmBer = pc.latestGsmBer();
						}
						if (pc.latestWcdmaRscp() != null) {
							subStat.wcdmaRscp = pc.latestWcdmaRscp();
						}
						if (pc.latestLteRsrp() != null) {
							subStat.lteRsrp = pc.latestLteRsrp();
						}
						if (pc.latestLteRsrq() != null) {
							subStat.rsrp = pc.latestLteRsrq();
						}
					} else {
						// Without a serving cell the raw values are used as they are, and a BER of
						// 99 is mapped to the unknown marker.
						subStat.gsmRssi = pS.gsmRssiRaw;
						subStat.gsmBer = pS.gsmBerRaw;
						subStat.wcdmaRscp = pS.wcdmaRscpRaw;
						subStat.lteRsrp = pS.lteRsrpRaw;
						subStat.rsrp = pS.lteRsrqRaw;

						if (subStat.gsmBer == 99) {
							subStat.gsmBer = Integer.MAX_VALUE;
						}
					}

					int networkType = pS.networkType;
					int callState = pS.callState;
					// Falls back to lCallState when callState is unset.
					if (callState == Integer.MAX_VALUE) {
						callState = pS.lCallState;
					}

					// The sample is skipped before any counter or tracker changes, so it neither
					// extends nor ends a call.
					if (networkType == Integer.MAX_VALUE || callState == Integer.MAX_VALUE) {
						EDebug.l("@ VoiceTrafficAndQualityModule:: NT, CS - UNAVAILABLE");
						continue;
					}

					Integer dataSubscriptionId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
					// When a default subscription is known and differs from this one, OFFHOOK is
					// treated as IDLE, so calls are attributed only to the default subscription.
					if (dataSubscriptionId != null && dataSubscriptionId.intValue() != pS.subscriptionId && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
						callState = TelephonyManager.CALL_STATE_IDLE;
					}

					// Type 0 keeps the last known type, which the out-of-service checks fall back
					// to.
					if (networkType != 0) {
						subStat.lastNetworkType = networkType;
					}

					// OFFHOOK
					if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
						subStat.offhookCounter++;
					}

					// A new call within 30 s of a recorded failure counts one dropped call for
					// that network and clears the stamp so it is not counted twice. Example: bad
					// 2G samples during a call at 0 s and 1 s set lastBadGsmTime to 1 s. An IDLE
					// sample at 4 s is within 5 s, so lastGsmFailureTime becomes 4 s. RINGING at
					// 20 s is 16 s later, so cdrGsmCount rises by one.
					if (callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING) {
						if (System.currentTimeMillis() - subStat.lastGsmFailureTime < 30000) {
							subStat.cdrGsmCount++;
							subStat.lastGsmFailureTime = Integer.MAX_VALUE;
						}
						if (System.currentTimeMillis() - subStat.last3gFailureTime < 30000) {
							subStat.cdr3gCount++;
							subStat.last3gFailureTime = Integer.MAX_VALUE;
						}
						if (System.currentTimeMillis() - subStat.lastLteFailureTime < 30000) {
							subStat.cdrLteCount++;
							subStat.lastLteFailureTime = Integer.MAX_VALUE;
						}
					}

					// GSM
					boolean badGsm =
						(
							(subStat.gsmRssi != Integer.MAX_VALUE && subStat.gsmRssi < -95) ||
								(subStat.gsmBer != Integer.MAX_VALUE && subStat.gsmBer > 4)
						);
					// GSM is bad when RSSI is below -95 or BER above 4. Only the second
					// consecutive bad 2G sample during a call stamps lastBadGsmTime: the first
					// just sets badGsmBefore, and any other sample clears it.
					if (badGsm && NetworkUtils.is2G(networkType) && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
						if (subStat.badGsmBefore)
							subStat.lastBadGsmTime = System.currentTimeMillis();
						subStat.badGsmBefore = true; //relevant measurement
					} else {
						subStat.badGsmBefore = false;
					}
					// Being out of service during a call stamps the time at once, using the last
					// known type when the current one is not 2G.
					if (callState == TelephonyManager.CALL_STATE_OFFHOOK && subStat.pmOos && (NetworkUtils.is2G(networkType) || NetworkUtils.is2G(subStat.lastNetworkType))) {
						subStat.lastBadGsmTime = System.currentTimeMillis();
					}
					// 3G
					boolean bad3g = (subStat.wcdmaRscp != Integer.MAX_VALUE && subStat.wcdmaRscp < -99);
					// 3G is bad when RSCP is below -99, and it uses the same two-sample rule as
					// GSM.
					if (bad3g && NetworkUtils.is3G(networkType) && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
						if (subStat.bad3gBefore)
							subStat.lastBad3gTime = System.currentTimeMillis();
						subStat.bad3gBefore = true; //relevant measurement
					} else {
						subStat.bad3gBefore = false;
					}
					if (callState == TelephonyManager.CALL_STATE_OFFHOOK && subStat.pmOos && (NetworkUtils.is3G(networkType) || NetworkUtils.is3G(subStat.lastNetworkType))) {
						subStat.lastBad3gTime = System.currentTimeMillis();
					}

					// LTE
					boolean badLte = (
						((subStat.lteRsrp != Integer.MAX_VALUE && subStat.lteRsrp < -113) ||
							(subStat.rsrp != Integer.MAX_VALUE && subStat.rsrp < -18))
					);
					// LTE is bad when lteRsrp is below -113 or the RSRQ held in rsrp is below -18.
					if (badLte && NetworkUtils.is4G(networkType) && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
						if (subStat.badLteBefore)
							subStat.lastBadLteTime = System.currentTimeMillis();
						subStat.badLteBefore = true; //relevant measurement
					} else {
						subStat.badLteBefore = false;
					}
					if (callState == TelephonyManager.CALL_STATE_OFFHOOK && subStat.pmOos && (NetworkUtils.is4G(networkType) || NetworkUtils.is4G(subStat.lastNetworkType))) {
						subStat.lastBadLteTime = System.currentTimeMillis();
					}

					// All
					if (callState == TelephonyManager.CALL_STATE_OFFHOOK && subStat.pmOos) {
						// The first out-of-service OFFHOOK sample stamps the time. Once a later
						// such sample is at least 4 s after it, one dropped call goes to the first
						// match in 2G, 3G, 4G order and the stamp clears, so an ongoing outage
						// counts again after another 4 s. Any other sample clears the stamp.
						if (subStat.pmOosOffhookTime == Integer.MAX_VALUE) {
							subStat.pmOosOffhookTime = System.currentTimeMillis();
						}
						if (System.currentTimeMillis() - subStat.pmOosOffhookTime >= 4000) {
							if (NetworkUtils.is2G(networkType) || NetworkUtils.is2G(subStat.lastNetworkType)) {
								subStat.cdrGsmCount++;
							} else if (NetworkUtils.is3G(networkType) || NetworkUtils.is3G(subStat.lastNetworkType)) {
								subStat.cdr3gCount++;
							} else if (NetworkUtils.is4G(networkType) || NetworkUtils.is4G(subStat.lastNetworkType)) {
								subStat.cdrLteCount++;
							}
							subStat.pmOosOffhookTime = Integer.MAX_VALUE;
						}
					} else {
						subStat.pmOosOffhookTime = Integer.MAX_VALUE;
					}

					// callEndTime is set only when a call is classed further down, so this check
					// fires on a later IDLE sample. For example, a call ends at 100 s and an
					// out-of-service IDLE sample at 106 s counts one dropped call.
					if (callState == TelephonyManager.CALL_STATE_IDLE && subStat.pmOos && subStat.callEndTime != Integer.MAX_VALUE && System.currentTimeMillis() - subStat.callEndTime <= 10000) { // call ended at most 10 s ago and the phone is out of service
						if (NetworkUtils.is2G(networkType) || NetworkUtils.is2G(subStat.lastNetworkType)) {
							subStat.cdrGsmCount++;
						} else if (NetworkUtils.is3G(networkType) || NetworkUtils.is3G(subStat.lastNetworkType)) {
							subStat.cdr3gCount++;
						} else if (NetworkUtils.is4G(networkType) || NetworkUtils.is4G(subStat.lastNetworkType)) {
							subStat.cdrLteCount++;
						}
						subStat.callEndTime = Integer.MAX_VALUE;
					}

					if (callState == TelephonyManager.CALL_STATE_IDLE) {
						// On IDLE, a bad stamp at most 5 s old becomes a failure time, which the
						// RINGING/OFFHOOK check above confirms within 30 s. Setting the stamp to
						// -1 keeps one bad stretch from producing two failures.
						if (System.currentTimeMillis() - subStat.lastBadGsmTime <= 5000) {
							subStat.lastGsmFailureTime = System.currentTimeMillis();
							subStat.lastBadGsmTime = -1;
						}
						if (System.currentTimeMillis() - subStat.lastBad3gTime <= 5000) {
							subStat.last3gFailureTime = System.currentTimeMillis();
							subStat.lastBad3gTime = -1;
						}
						if (System.currentTimeMillis() - subStat.lastBadLteTime <= 5000) {
							subStat.lastLteFailureTime = System.currentTimeMillis();
							subStat.lastBadLteTime = -1;
						}
					}

					// Counts consecutive OFFHOOK samples that are bad on any network or out of
					// service; any other sample restarts the count at zero.
					if (callState == TelephonyManager.CALL_STATE_OFFHOOK && (badGsm || bad3g || badLte || subStat.pmOos))
						subStat.badSampleCount++; //poor connection counter for: GSM, 3G, LTE (triple ORd)
					else subStat.badSampleCount = 0;
					// previousNetworkType is updated only at the end of the loop, so here it still
					// holds the prior sample's type, and a 3G-to-2G change during a call counts
					// against 3G.
					if (
						callState == TelephonyManager.CALL_STATE_OFFHOOK &&
							NetworkUtils.is2G(networkType) &&
							NetworkUtils.is3G(subStat.previousNetworkType) // 3G -> 2G
					)
						subStat.badMos3gCount++;
					//three or more consecutive bad samples (or out of service) during a call count as bad MOS
					if (
						callState == TelephonyManager.CALL_STATE_OFFHOOK &&
							(subStat.badSampleCount >= 3 || subStat.pmOos)
					) {
						// Once three bad samples in a row (or out of service) are reached, every
						// further bad call sample adds one for each network whose check matches.
						// badGsm, bad3g and badLte ignore the current type, so one sample can
						// count on several networks.
						if (badGsm || (subStat.pmOos && (NetworkUtils.is2G(networkType) || NetworkUtils.is2G(subStat.lastNetworkType))))
							subStat.badMosGsmCount++;
						if (bad3g || (subStat.pmOos && (NetworkUtils.is3G(networkType) || NetworkUtils.is3G(subStat.lastNetworkType))))
							subStat.badMos3gCount++;
						if (badLte || (subStat.pmOos && (NetworkUtils.is4G(networkType) || NetworkUtils.is4G(subStat.lastNetworkType))))
							subStat.badMosLteCount++;
					}

					// Camped LTE
					if (networkType == 13) //TelephonyManager.NETWORK_TYPE_LTE
						subStat.campedLteTotal++;

					// MTC + MOC | Duration

					// if previous state was RINGING and current is OFFHOOK => it's an incoming call

					if (callStateTracker.lastState == TelephonyManager.CALL_STATE_RINGING &&
						callState == TelephonyManager.CALL_STATE_OFFHOOK
					) {
						// lastState still holds the previous sample's state here, because it is
						// updated only further down.
						callStateTracker.inCall = true;
					}

					// Each OFFHOOK sample adds one unit to either the incoming or the outgoing
					// duration.
					if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
						if (callStateTracker.inCall)
							subStat.mtcDuration++; //incoming call duration
						else
							subStat.mocDuration++; //outgoing call duration
					}

					//changed from last state
					if (callStateTracker.lastState != callState) {
						// On each change of state, a non-IDLE state is pushed and IDLE reads the
						// history. IDLE, RINGING, OFFHOOK, IDLE pops OFFHOOK then RINGING and
						// counts an incoming call. IDLE, OFFHOOK, IDLE counts an outgoing call.
						// RINGING then IDLE pops RINGING and counts nothing.
						callStateTracker.lastState = callState;
						if (callStateTracker.lastState == TelephonyManager.CALL_STATE_IDLE) {
							//let's check the stateHistory
							// last state was OFFHOOK && prev state was RINGING
							if (!callStateTracker.stateHistory.isEmpty() &&
								callStateTracker.stateHistory.pop() ==
									TelephonyManager.CALL_STATE_OFFHOOK
							) {
								// The second pop runs only when the top was OFFHOOK; an empty
								// stack or any state other than RINGING below it makes the call
								// outgoing.
								if (!callStateTracker.stateHistory.isEmpty() &&
									callStateTracker.stateHistory.pop() ==
										TelephonyManager.CALL_STATE_RINGING  // mtc
								) {
									subStat.mtcCount++;
								} else {
									subStat.mocCount++;
								}
								// Opens the 10 s window for the out-of-service check on later IDLE
								// samples.
								subStat.callEndTime = System.currentTimeMillis();
							}
							// clear stuff
							callStateTracker.inCall = false;
							// Also drops states left below the pops, so each call starts with an
							// empty history.
							callStateTracker.stateHistory.clear();
						} else {
							// new state
							// push last state to the stack
							callStateTracker.stateHistory.push(callStateTracker.lastState);
						}
					}

					// Type 0 is replaced by the last known type, so the 3G-to-2G check compares
					// against a real type.
					subStat.previousNetworkType = networkType != 0 ? networkType : subStat.lastNetworkType;
				}
			} catch (Exception e) {
				// An exception skips only the remaining samples of this batch; counters already
				// changed stay changed.
				EDebug.l(e);
			}
		});
	}

	@Override
	public void stop() {
		// Stops the worker's looper without running samples still queued; a later start() creates
		// a new thread.
		if (handlerThread != null) {
			handlerThread.quit();
		}
	}

	/**
	 * Clears the counters and the period, but not the static call trackers, so a call that spans a
	 * reset is still classed when it ends.
	 */
	@Override
	public synchronized void reset() {
		startTime = -1;
		finishTime = -1;
		subStats.clear();
	}

	@Override
	public Location getLocation() {
		return location;
	}

	/**
	 * @param pTypeForData 0 - JSON of non-zero values, 1 - Map of non-zero values, 2 - JSON of all values
	 * @return returns requested object or null
	 */
	@Override
	public synchronized Object getResult(int pTypeForData) {
		if (pTypeForData == 0) {
			return buildJsonStringDetailed();
		}
		if (pTypeForData == 1) {
			return buildMap();
		}
		if (pTypeForData == 2) {
			return buildJsonString();
		}
		// Any other type gives null.
		return null;
	}

	/**
	 * Writes every counter, zero or not, for each subscription.
	 */
	private String buildJsonString() {
		JSONObject jsonObject = new JSONObject();
		try {
			for (Integer subId : subStats.keySet()) {
				SubStats stats = subStats.get(subId);
				if (stats == null) continue;
				JSONObject subIdJson = new JSONObject();
				subIdJson.put("MTC_Num", stats.mtcCount);
				subIdJson.put("MOC_Num", stats.mocCount);
				subIdJson.put("MTC_Dur", stats.mtcDuration);
				subIdJson.put("MOC_Dur", stats.mocDuration);
				subIdJson.put("Volte_ava", stats.volteAvailable);
				subIdJson.put("Camped_lte_tot", stats.campedLteTotal);
				subIdJson.put("CDr_Num_gsm", stats.cdrGsmCount);
				subIdJson.put("CDr_Num_3g", stats.cdr3gCount);
				subIdJson.put("CDr_Num_lte", stats.cdrLteCount);
				subIdJson.put("BadMos_Num_gsm", stats.badMosGsmCount);
				subIdJson.put("BadMos_Num_3g", stats.badMos3gCount);
				subIdJson.put("BadMos_Num_Lte", stats.badMosLteCount);
				subIdJson.put("OffhookCounter", stats.offhookCounter);
				jsonObject.put("subId_" + subId.toString(), subIdJson);
			}
		} catch (Exception ignored) {
			// Any error discards the whole result, so callers get null rather than a partial
			// object.
			jsonObject = null;
		}
		return jsonObject != null ? jsonObject.toString() : null;
	}

	/**
	 * Values are stored as strings. A subscription whose counters are all zero still gets an empty
	 * map.
	 */
	private HashMap<String, Object> buildMap() {
		HashMap<String, Object> subIdMap = new HashMap<>();
		try {
			for (Integer subId : subStats.keySet()) {
				SubStats stats = subStats.get(subId);
				if (stats == null) continue;
				HashMap<String, String> map = new HashMap<>();
				if (stats.mtcCount != 0)
					map.put("MTC_Num", String.valueOf(stats.mtcCount));

				if (stats.mocCount != 0)
					map.put("MOC_Num", String.valueOf(stats.mocCount));

				if (stats.mtcDuration != 0)
					map.put("MTC_Dur", String.valueOf(stats.mtcDuration));

				if (stats.mocDuration != 0)
					map.put("MOC_Dur", String.valueOf(stats.mocDuration));

				if (stats.volteAvailable != 0)
					map.put("Volte_ava", String.valueOf(stats.volteAvailable));

				if (stats.campedLteTotal != 0)
					map.put("Camped_lte_tot", String.valueOf(stats.campedLteTotal));

				if (stats.cdrGsmCount != 0)
					map.put("CDr_Num_gsm", String.valueOf(stats.cdrGsmCount));

				if (stats.cdr3gCount != 0)
					map.put("CDr_Num_3g", String.valueOf(stats.cdr3gCount));

				if (stats.cdrLteCount != 0)
					map.put("CDr_Num_lte", String.valueOf(stats.cdrLteCount));

				if (stats.badMosGsmCount != 0)
					map.put("BadMos_Num_gsm", String.valueOf(stats.badMosGsmCount));

				if (stats.badMos3gCount != 0)
					map.put("BadMos_Num_3g", String.valueOf(stats.badMos3gCount));

				if (stats.badMosLteCount != 0)
					map.put("BadMos_Num_Lte", String.valueOf(stats.badMosLteCount));

				if (stats.offhookCounter != 0)
					map.put("OffhookCounter", String.valueOf(stats.offhookCounter));
				subIdMap.put("subId_" + subId.toString(), map);
			}
		} catch (Exception e) {
			// After an error is logged, the map built so far is returned rather than null.
			EDebug.l(e);
		}

		return subIdMap;
	}

	/**
	 * @return JSON String with the non-zero values
	 */
	private String buildJsonStringDetailed() {
		// Uses the same keys as buildJsonString, but a subscription whose counters are all zero
		// appears as an empty object.
		JSONObject jsonObject = new JSONObject();
		try {
			for (Integer subId : subStats.keySet()) {
				SubStats stats = subStats.get(subId);
				if (stats == null) continue;
				JSONObject subIdJson = new JSONObject();

				if (stats.mtcCount != 0)
					subIdJson.put("MTC_Num", stats.mtcCount);

				if (stats.mocCount != 0)
					subIdJson.put("MOC_Num", stats.mocCount);

				if (stats.mtcDuration != 0)
					subIdJson.put("MTC_Dur", stats.mtcDuration);

				if (stats.mocDuration != 0)
					subIdJson.put("MOC_Dur", stats.mocDuration);

				if (stats.volteAvailable != 0)
					subIdJson.put("Volte_ava", stats.volteAvailable);

				if (stats.campedLteTotal != 0)
					subIdJson.put("Camped_lte_tot", stats.campedLteTotal);

				if (stats.cdrGsmCount != 0)
					subIdJson.put("CDr_Num_gsm", stats.cdrGsmCount);

				if (stats.cdr3gCount != 0)
					subIdJson.put("CDr_Num_3g", stats.cdr3gCount);

				if (stats.cdrLteCount != 0)
					subIdJson.put("CDr_Num_lte", stats.cdrLteCount);

				if (stats.badMosGsmCount != 0)
					subIdJson.put("BadMos_Num_gsm", stats.badMosGsmCount);

				if (stats.badMos3gCount != 0)
					subIdJson.put("BadMos_Num_3g", stats.badMos3gCount);

				if (stats.badMosLteCount != 0)
					subIdJson.put("BadMos_Num_Lte", stats.badMosLteCount);

				if (stats.offhookCounter != 0)
					subIdJson.put("OffhookCounter", stats.offhookCounter);
				jsonObject.put("subId_" + subId.toString(), subIdJson);
			}
		} catch (Exception ignored) {
			// As in buildJsonString, an error yields null rather than partial output.
			jsonObject = null;
		}
		return jsonObject != null ? jsonObject.toString() : null;
	}

}
