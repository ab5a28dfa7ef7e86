package com.bradania.android.sdk.VoIP.sip;

import com.bradania.android.sdk.Public.EDebug;

import java.util.Locale;

/**
 * Factory for simple SIP messages.
 */
public class SipMessageFactory {

	/**
	 * Creates an invite SIP request message.
	 *
	 * @param from value of the FROM header
	 * @param to value of the TO header
	 * @param via value of the VIA header
	 * @return A SipRequestMessage instance describing an invite request.
	 */
	public static SipRequestMessage createInvite(String from, String to, String via) {
		SipRequestMessage invite = new SipRequestMessage(SipRequestMessage.RequestMethod.INVITE);
		invite.setFrom(from);
		invite.setTo(to);
		invite.setVia(via);
		return invite;
	}

	/**
	 * Creats a bye SIP request message.
	 *
	 * @param from value of the FROM header
	 * @param to value of the TO header
	 * @param via value of the VIA header
	 * @return A SipRequestMessage instance describing a bye request.
	 */
	public static SipRequestMessage createBye(String from, String to, String via) {
		SipRequestMessage bye = new SipRequestMessage(SipRequestMessage.RequestMethod.BYE);
		bye.setFrom(from);
		bye.setTo(to);
		bye.setVia(via);
		return bye;
	}

	/**
	 * Parses a SIP response message into a SipResponseMessage type.
	 *
	 * @param str raw response text
	 * @return The SipResponseMessage instance, or null if it cannot be parsed.
	 */
	public static SipResponseMessage parseResponse(String str) {
		// Returns null, not a message, for null or empty input.
		if(str == null || str.length() == 0) {
			return null;
		}

		// Splitting on "\n" leaves any trailing "\r" on each line. The start line and the header
		// values lose it through trim().
		String[] lines = str.split("\n");

		// Only the first word of the reason phrase is checked, so "SIP/2.0 100 Trying" yields
		// TRYING.
		String[] topLine = lines[0].trim().split(" ");
		if(topLine.length < 3) {
			return null;
		}

		SipResponseMessage result = null;
		SipResponseMessage.ResponseCode code = null;

		try {
			// A non-numeric code throws NumberFormatException, a subclass of
			// IllegalArgumentException, and ends in the catch below.
			int responseCode = Integer.parseInt( topLine[1].toUpperCase(Locale.US));
			String responseCodeText = topLine[2].toUpperCase(Locale.US);
			code = SipResponseMessage.ResponseCode.fromCode(responseCode);

			if(responseCodeText == null || code == null)
				return result;

			// The code and the reason word must agree. "200 RINGING" is rejected even though 200
			// is known.
			if(!responseCodeText.equals(code.toString())) { // Invalid codes.
				return result;
			}
			else { // Valid response commands.
				result = new SipResponseMessage(code);
			}
		}
		catch(IllegalArgumentException aex) {
			return result;
		}

		if(lines.length <= 1)
			return result;

		// Parse headers.
		for(int i = 1; i < lines.length; ++i) {
			// Lines with no colon, or a colon in the first position, are skipped. Names are not
			// trimmed, and a repeated header keeps its last value.
			int index = lines[i].indexOf(":");

			if(index > 0) {
				String thisName = lines[i].substring(0, index).toUpperCase(Locale.US);

				try {
					String thisValue = lines[i].substring(index + 1).trim();
					result.setHeader(thisName, thisValue);
				} catch (Exception e) {
					EDebug.l(e);
				}
			}
		}
		return result;
	}


}
