/*
 * Hashes a string with SHA-256 and renders the 32-byte digest as 64 lowercase hex characters, two
 * per byte, through convertToHex.
 */
package com.garlano.mytuner.dataprovider.helpers;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SimpleSHA256 {

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte byteData : data) {
            int halfByte = (byteData >>> 4) & 0x0F;
            int twoHalves = 0;
            // The loop body runs exactly twice per byte, high nibble first and then low nibble, so
            // byte 0xA3 appends 'a' then '3'.
            do {
                // Nibble values 0 to 9 map to the digits and 10 to 15 map to 'a' to 'f'.
                buf.append((0 <= halfByte) && (halfByte <= 9) ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10)));
                halfByte = byteData & 0x0F;
            } while (twoHalves++ < 1);
        }
        return buf.toString();
    }

    public static String SHA256(String text)
            throws NoSuchAlgorithmException,
            UnsupportedEncodingException {

        // Throws NoSuchAlgorithmException if the platform has no SHA-256 provider, and SHA256
        // passes it on to its caller.
        MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
        // ISO-8859-1 encodes at most one byte per char, so textBytes.length may be less than text.length().
        // Characters outside that charset are replaced before hashing.
        byte[] textBytes = text.getBytes("iso-8859-1");
        sha256Digest.update(textBytes, 0, textBytes.length);
        byte[] sha256Bytes = sha256Digest.digest();
        return convertToHex(sha256Bytes);
    }
}
