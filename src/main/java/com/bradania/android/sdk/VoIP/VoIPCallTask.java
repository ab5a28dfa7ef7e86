/*
 * Runs a set number of test calls in sequence against a SIP server over UDP, each an INVITE
 * handshake, an RTP quality session and a BYE, and gathers per-call results plus setup and
 * completion counts into one task result. Settings come from a Bundle at construction, with
 * defaults. placeCall runs each call on a worker thread and waits on a latch bounded by the SIP
 * timeout; worker and caller share the counters and a timed-out flag under the instance's monitor.
 */
package com.bradania.android.sdk.VoIP;

import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.RtpResult;
import com.bradania.android.sdk.Public.VoIPCallResult;
import com.bradania.android.sdk.Public.VoIPCallTaskResult;
import com.bradania.android.sdk.VoIP.Rtp.VoipTestSession;
import com.bradania.android.sdk.VoIP.sip.SipMessageFactory;
import com.bradania.android.sdk.VoIP.sip.SipRequestMessage;
import com.bradania.android.sdk.VoIP.sip.SipResponseMessage;
import com.bradania.android.sdk.VoIP.sip.SipUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VoIPCallTask {

	public interface CallTaskCallback {
		public void onProgress(int progress);
		public void onComplete(VoIPCallTaskResult result);
	}

	private final String serverAddress;
	private final int sipPort;
	private final int rtpPort;

	/**
	 * Used twice: as the socket read timeout for each SIP reply, and as the wait for a whole call,
	 * RTP session included, in placeCall.
	 */
	private final long sipTimeoutMs;

	private final long rtpTimeoutMs;

	private final int callCount;
	private final long callDurationMs;

	/**
	 * Both counters are written by worker threads under this object's monitor and are not reset,
	 * so repeated execute calls on one instance add to the earlier totals.
	 */
	private int callSetupSuccessCount = 0;

	private int callCompletionSuccessCount = 0;

	private PayloadType payloadType;

	private final String to;
	private final String from;
	private final String via;

	/**
	 * Each setting is read as a string; a present but non-numeric value makes the parse throw
	 * NumberFormatException out of the constructor. Absent host and ports fall back to system
	 * properties, then to built-in defaults.
	 */
	public VoIPCallTask(Bundle bundle) {
		
		String serverAddress = bundle.getString("server_address", null);
		this.serverAddress = (serverAddress == null ? System.getProperty("bradania.voip.host", "203.0.113.10") : serverAddress);

		String sipPort = bundle.getString("port_sip", null);
		this.sipPort = (sipPort == null ? Integer.getInteger("bradania.voip.sip_port", 50002) : Integer.parseInt(sipPort));

		String rtpPort = bundle.getString("port_rtp", null);
		this.rtpPort = (rtpPort == null ? Integer.getInteger("bradania.voip.rtp_port", 50001) : Integer.parseInt(rtpPort));

		String sipTimeoutMs = bundle.getString("sip_timeout_ms", null);
		this.sipTimeoutMs = (sipTimeoutMs == null ? 10000 : Long.parseLong(sipTimeoutMs));

		String rtpTimeoutMs = bundle.getString("rtp_timeout_ms", null);
		this.rtpTimeoutMs = (rtpTimeoutMs == null ? 10000 : Long.parseLong(rtpTimeoutMs));

		String callCount = bundle.getString("count");
		this.callCount = (callCount == null ? 3 : Integer.parseInt(callCount));

		String callDurationMs = bundle.getString("call_duration_ms");
		this.callDurationMs = (callDurationMs == null ? 2000 : Long.parseLong(callDurationMs));

		String payloadType = bundle.getString("param_payload_type_value");
		this.payloadType = PayloadType.getByCodecValue(payloadType == null ? SipUtils.DEFAULT_CODEC_VALUE : Integer.parseInt(payloadType));
		

		String to = bundle.getString("to");
		// A missing party gets a random name used both as display name and SIP user, generated
		// once here so every call reuses it.
		if (to == null) {
			String random = SipUtils.randomString(5,8);
			to = random + " <sip:"+random+"@home>";
		}
		this.to = to;

		String from = bundle.getString("from");
		if (from == null) {
			String random = SipUtils.randomString(5,8);
			from = random + " <sip:"+random+"@home>";
		}
		this.from = from;

		String via = bundle.getString("via");
		if (via == null) {
			String random = SipUtils.randomString(5,8);
			via = "SIP/2.0/UDP random." + random + ".domain:" + this.sipPort;
		}
		this.via = via;
	}

	public VoIPCallTaskResult execute(CallTaskCallback progress) {
		VoIPCallTaskResult mainResult = new VoIPCallTaskResult();
		try {
			// set parameters
			mainResult.setTaskCallAttemptCount(this.callCount);
			mainResult.setTaskCallDuration(this.callDurationMs);
			mainResult.setTaskRtpTimeout(this.rtpTimeoutMs);
			mainResult.setTaskSipTimeout(this.sipTimeoutMs);
			mainResult.setTaskPayloadType(this.payloadType);

			List<VoIPCallResult> callResults = new ArrayList<>();

			// execute N calls sequentially
			if (progress != null) {
				// initial state
				progress.onProgress(0);
			}
			// Calls run strictly one after another, since placeCall blocks until its call ends or
			// its wait expires.
			for (int idx = 0; idx < this.callCount; idx++) {
				VoIPCallResult result = new VoIPCallResult();
				result.setId(idx);
				placeCall(result);
				callResults.add(result);

				// With three calls this yields 33 and 66; the final 100 is held back by the check
				// below and reported once after the loop. With zero calls the loop is skipped and
				// only 0 and 100 are sent.
				int progressIdx = (int) ((idx+1.0f)/this.callCount*100f);
				if (progress != null && progressIdx < 100) {
					progress.onProgress(progressIdx);
				}
			}
			mainResult.setCallCompletionSuccessCount(this.callCompletionSuccessCount);
			mainResult.setCallSetupSuccessCount(this.callSetupSuccessCount);

			// set all call results
			mainResult.setCallResultList(new ArrayList<>(callResults));

			if (progress != null) {
				// completed state
				progress.onProgress(100);
			}

			if (progress != null) {
				progress.onComplete(mainResult);
			}
		} catch (Exception e) {
			// Any failure, including an interrupt rethrown from placeCall, skips the remaining
			// calls and the setters still pending, and the partly filled result is returned
			// without onComplete being called.
			EDebug.l(e);
		}
		return mainResult;
	}

	/**
	 * Send failures are only logged, so the caller goes on to its receive, which then waits out
	 * the socket timeout. getBytes encodes with the platform default charset.
	 */
	public void sendMessage(DatagramSocket socket, InetAddress address, int port, String message) {
		EDebug.l("VoIPCallTask::sendMessage -> "+message);
		try {
			byte[] data = message.getBytes();
			DatagramPacket requestPacket = new DatagramPacket(data, data.length, address, port);
			socket.send(requestPacket);
		} catch (Exception e) {
			EDebug.l(e);
		}
	}

	/**
	 * Returns null when nothing arrives within the socket timeout or the receive fails. Replies
	 * longer than 1024 bytes are cut off; the whole buffer is decoded, and trim strips the zero
	 * bytes left in its unused part.
	 */
	public String receiveMessage(DatagramSocket socket) {
		String message = null;
		try {
			byte[] responseData = new byte[1024];
			DatagramPacket responsePacket = new DatagramPacket(responseData, responseData.length);
			socket.receive(responsePacket);
			message = new String(responsePacket.getData()).trim();
		} catch (Exception e) {
			EDebug.l(e);
		}
		return message;
	}

	public void placeCall(VoIPCallResult callResult) {
		// The one-element array lets the anonymous Runnable read a flag this method sets after the
		// wait; both sides touch it only while holding this object's monitor.
		final CountDownLatch latch = new CountDownLatch(1);
		final boolean[] timedOut = new boolean[1];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				DatagramSocket socket = null;
				try {
					InetAddress address = InetAddress.getByName(serverAddress);
					// Each call opens a new socket, which is closed when the call ends.
					socket = new DatagramSocket();
					// Each receive below may block for up to sipTimeoutMs, so one silent server
					// reply already uses up the caller's whole wait.
					socket.setSoTimeout((int) sipTimeoutMs);

					long m1 = System.currentTimeMillis();

					// [ SIP ] send INVITE request
					SipRequestMessage requestInvite = SipMessageFactory.createInvite(from, to, via);
					sendMessage(socket, address, sipPort, requestInvite.serialize());

					// [ SIP ] wait for Trying response
					SipResponseMessage responseTrying = SipMessageFactory.parseResponse(receiveMessage(socket));
					EDebug.l("VoIPCallTask::SIP response #1: " + responseTrying);
					if (responseTrying == null || !SipResponseMessage.ResponseCode.TRYING.equals(responseTrying.getInner())) {
						throw new Exception("responseTrying == null OR not Trying");
					}

					// [ SIP ] wait for Ringing response
					SipResponseMessage responseRinging = SipMessageFactory.parseResponse(receiveMessage(socket));
					EDebug.l("VoIPCallTask::SIP response #2: " + responseRinging);
					if (responseRinging == null || !SipResponseMessage.ResponseCode.RINGING.equals(responseRinging.getInner())) {
						throw new Exception("responseRinging == null OR not Ringing");
					}

					callResult.setCallSetupTime(System.currentTimeMillis() - m1);

					// [ SIP ] wait for Ok response
					SipResponseMessage responseOkBeforeCall = SipMessageFactory.parseResponse(receiveMessage(socket));
					EDebug.l("VoIPCallTask::SIP response #3: " + responseOkBeforeCall);
					if (responseOkBeforeCall == null || !SipResponseMessage.ResponseCode.OK.equals(responseOkBeforeCall.getInner())) {
						throw new Exception("responseOkBeforeCall == null OR not OkBeforeCall");
					}

					// Checking the flag under the same monitor that sets it keeps a call already
					// marked TIMEOUT from being counted.
					synchronized (VoIPCallTask.this) {
						if (!timedOut[0]) {
							callSetupSuccessCount++;
						}
					}

					// [ RTP ] run test
					HashMap<String, Object> rtpResult = runRtpSession(callDurationMs, payloadType, serverAddress);
					if (rtpResult.containsKey("DL")) {
						callResult.setDownloadRtpResult((RtpResult) rtpResult.get("DL"));
					}
					if (rtpResult.containsKey("UL")) {
						callResult.setUploadRtpResult((RtpResult) rtpResult.get("UL"));
					}
					if (rtpResult.containsKey("ERROR")) {
						callResult.appendErrorMessages(rtpResult.get("ERROR") + "|");
					}

					// [ SIP ] send BYE request
					SipRequestMessage requestBye = SipMessageFactory.createBye(from, to, via);
					sendMessage(socket, address, sipPort, requestBye.serialize());

					// [ SIP ] wait for Ok response
					SipResponseMessage responseOk = SipMessageFactory.parseResponse(receiveMessage(socket));
					EDebug.l("VoIPCallTask::SIP response #4: " + responseOk);
					if (responseOk == null || !SipResponseMessage.ResponseCode.OK.equals(responseOk.getInner())) {
						throw new Exception("responseOk == null OR not Ok");
					}

					// Only a call that got its final OK before the wait expired is counted as
					// completed and marked OK.
					synchronized (VoIPCallTask.this) {
						if (!timedOut[0]) {
							callCompletionSuccessCount++;
							callResult.setResultState(VoIPCallResult.VoIPCallResultState.OK);
						}
					}
				} catch (Exception e) {
					EDebug.l(e);
					callResult.appendErrorMessages(e.getMessage() + "|");
					synchronized (VoIPCallTask.this) {
						if (!timedOut[0]) {
							callResult.setResultState(VoIPCallResult.VoIPCallResultState.ERROR);
						}
					}
				} finally {
					if (socket != null) {
						socket.close();
					}
					// Counted down on every path, success or failure, so the waiting caller is
					// released as soon as the worker ends.
					latch.countDown();
				}
			}
		});
		thread.start();

		try {
			// If the wait expires, the worker thread keeps running but no longer changes the
			// state or the counters afterwards.
			boolean isCompletedWithoutTimeout = latch.await(sipTimeoutMs, TimeUnit.MILLISECONDS);
			if (!isCompletedWithoutTimeout) {
				synchronized (this) {
					timedOut[0] = true;
					callResult.setResultState(VoIPCallResult.VoIPCallResultState.TIMEOUT);
				}
			}
		} catch (InterruptedException e) {
			// The checked InterruptedException leaves without a throws clause and is caught by
			// execute's catch, which stops the run.
			throw rethrow(e);
		}
	}

	/**
	 * rtpPort serves as both ports passed to the session, and a fresh random int is drawn for each
	 * call. A failure returns a map holding only the ERROR message.
	 */
	private HashMap<String, Object> runRtpSession(long durationMS, PayloadType payloadType,String host) {
		HashMap<String,Object> result = new HashMap<String, Object>();
		try {
			Random randomGen = new Random();
			VoipTestSession session = new VoipTestSession();
			InetAddress address = InetAddress.getByName(host);
			session.runVoipTest(address, rtpPort, rtpPort, payloadType,1, randomGen.nextInt(Integer.MAX_VALUE), durationMS, this.rtpTimeoutMs);
			return session.getResults();
		} catch (Exception e){
			result.put("ERROR", e.getMessage());
			EDebug.l(e);
		}
		return result;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
