/*
 * Builds the 12-byte fixed RTP header from its fields and packs number arrays into 4-byte
 * big-endian words, leaving all bit and byte placement to RtpBits.
 */
package com.bradania.android.sdk.VoIP.Rtp;

import com.bradania.android.sdk.Public.PayloadType;

import java.nio.ByteOrder;

public class RealtimeTransportProtocol {
	
	public enum RtpVersion{
		VER0(0),VER1(1),VER2(2),UNKNOWN(-1);	
		final int value;
		RtpVersion(int i){
			this.value = i;
		}
		public int getValue(){
			return value;
		}
		/**
		 * Any value without a matching constant, such as 3, yields UNKNOWN rather than null.
		 */
		public static RtpVersion fromValue(int value){
			for (RtpVersion v: values())
				if(v.getValue()==value)
					return v;
			return UNKNOWN;
		}
	}
	public static class RtpException extends Exception{
		public enum RtpErrorType{
			PACKET_SIZE_TOO_SMALL, INVALID_HEADER
		}
		protected RtpErrorType type = null;
		public RtpException(RtpErrorType type){
			this.type=type;
		}
	}
	public static byte[] buildHeader(RtpVersion version,boolean padding, boolean extension,int nRSCC, boolean marker, PayloadType type, int seqNumber,long timestamp,long SSRC){
		// Byte 0 takes version, padding, extension and count; byte 1 takes marker and payload
		// type; bytes 2–3, 4–7 and 8–11 take sequence number, timestamp and SSRC.
		byte[] arr = new byte[12];
		arr[0] = RtpBits.setHighBits(arr[0], 2,version.getValue());	
		arr[0] = RtpBits.setBit(arr[0], 5, padding);
		arr[0] = RtpBits.setBit(arr[0], 4, extension);	
		arr[0] = RtpBits.setLowBits(arr[0], 4, nRSCC);		
		arr[1] = RtpBits.setBit(arr[1], 7, marker);
		arr[1] = RtpBits.setLowBits(arr[1], 7, type.getValue());
		RtpBits.putNumber(arr, 2, 3, seqNumber, ByteOrder.BIG_ENDIAN);
		RtpBits.putNumber(arr, 4, 7, timestamp, ByteOrder.BIG_ENDIAN);
		RtpBits.putNumber(arr, 8, 11, SSRC, ByteOrder.BIG_ENDIAN);
		return arr;
	}

	public static byte[] encodeLongs(long[] array) {
		// Null or empty input gives null, not an empty array; otherwise element i fills bytes 4i
		// to 4i+3, so three values give 12 bytes.
		if(array==null || array.length<=0)
			return null;
		byte[] result = new byte[array.length*4];
		for(int i=0;i<array.length;i++) {
			RtpBits.putNumber(result, i*4, i*4+3, array[i], ByteOrder.BIG_ENDIAN);
		}
		return result;
	}

}
