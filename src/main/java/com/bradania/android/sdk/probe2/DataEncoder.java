/*
 * Packs text and byte buffers into gzip-compressed Base64 strings and unpacks them again,
 * estimates the wire size of HTTP request and response headers, and reads the device's DNS
 * resolver address from a fixed JSON service. Every method catches its own exceptions. The codec
 * methods return a string starting with "|ERROR=" instead of throwing, the size methods return -1,
 * and the resolver lookup returns "", so callers must check for these values.
 */
package com.bradania.android.sdk.probe2;

import android.util.Base64;

import com.bradania.android.sdk.Public.EDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DataEncoder {
    /**
     * The gzip stream must be closed before its bytes are read so that its trailer is written.
     * NO_WRAP keeps the Base64 output on one line.
     */
    public static String compressStream(ByteArrayOutputStream os) {
        String encoded;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            OutputStream gzip = new GZIPOutputStream(byteStream);
            gzip.write(os.toByteArray());
            gzip.close();
            byte[] bytes = byteStream.toByteArray();
            byteStream.close();
            encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            encoded = "|ERROR=" + e.getMessage();
            EDebug.l(e, "compress");
        }
        return encoded;
    }

    /**
     * Null or empty input gives "" with nothing compressed. Otherwise the string is encoded as
     * UTF-8, then gzipped and Base64-encoded the same way as compressStream.
     */
    public static String compress(String str) {
        String encoded;

        try {
            if (str == null || str.isEmpty()) return "";
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            OutputStream gzip = new GZIPOutputStream(byteStream);
            gzip.write(str.getBytes("UTF-8"));
                gzip.close();
            byte[] bytes = byteStream.toByteArray();
            byteStream.close();
            encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            encoded = "|ERROR=" + e.getMessage();
            EDebug.l(e, "compress");
        }
        return encoded;
    }

    /**
     * Reverses compress. DEFAULT Base64 decoding also accepts the unwrapped NO_WRAP output.
     */
    public static String decompress(String str) {
        String decompressed;

        try {
            if (str == null || str.isEmpty()) return "";
            ByteArrayInputStream byteStream = new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT));
            GZIPInputStream gzip = new GZIPInputStream(byteStream, 32);
            StringBuilder builder = new StringBuilder();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are gathered in 32-byte chunks and decoded as UTF-8 only once at the end, so a
            // multi-byte character split across two chunks still decodes correctly.
            byte[] bytes = new byte[32];
            while (true) {
                int read = gzip.read(bytes);
                if (read == -1) {
                    break;
                }
                out.write(bytes, 0, read);
            }
            builder.append(out.toString("UTF-8"));
            gzip.close();
            byteStream.close();
            decompressed = builder.toString();
        } catch (Exception e) {
            decompressed = "|ERROR=" + e.getMessage();
            EDebug.l(e, "decompress");
        }
        return decompressed;
    }

    /**
     * For every value of every request property, adds key length + 2 for ": " + value length + 2
     * for the line break, then adds 2 for the blank line that ends the block. One "Host" value
     * "a.bc" gives 4+2+4+2+2 = 14. HttpURLConnection will not list request properties once
     * connected, so this must run before connecting or it returns -1.
     */
    public static int getRequestHeadersSize(HttpURLConnection urlConnection) {
        int size = 0;

        try {
            for (Map.Entry<String, List<String>> entry : urlConnection.getRequestProperties().entrySet()) {
                Iterator it = entry.getValue().iterator();
                while (it.hasNext()) {
                    size += (entry.getKey().length() + 2) + ((String) it.next()).length();
                    size += 2;
                }
            }
        } catch (Exception e) {
            EDebug.l(e, "GetRequestHeadersSize");
            return -1;
        }
        return size+2;
    }

    public static int getResponseHeadersSize(HttpURLConnection urlConnection) {
        int size = 0;

        try {

            for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                // The entry with a null key holds the status line, which is not counted as a
                // header.
                if (entry.getKey() == null) {
                    continue;
                }
                Iterator it = entry.getValue().iterator();
                while (it.hasNext()) {
                    size += (entry.getKey().length() + 2) + ((String) it.next()).length();
                    size += 2;
                }
            }
        } catch (Exception e) {
            EDebug.l(e, "GetResponseHeadersSize");
            return -1;
        }
        return size+2;
    }
    public static String getDnsResolverIp() {
        String str ="";

        try {
            // The value returned is the text between the last "ip" marker and the final double
            // quote in the body. It stays "" when the body lacks the markers or the read fails.
            String readLimited = ProbeCommands.readLimited("https://edns.ip-api.com/json", 4096L);
            if (!readLimited.isEmpty() && readLimited.contains("\"dns\"") && readLimited.contains("\"ip\": \"")) {
                readLimited = readLimited.substring(readLimited.lastIndexOf("\"ip\": \"") + "\"ip\": \"".length(), readLimited.lastIndexOf("\""));
                str = readLimited;
            }
        } catch (Exception e) {
            EDebug.l(e, "GetDNSResolverIP");
        }
        return str;
    }
}
