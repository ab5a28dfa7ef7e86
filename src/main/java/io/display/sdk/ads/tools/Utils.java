/*
 * Reads a whole stream into a String with a given charset.
 */
package io.display.sdk.ads.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class Utils {
    /**
     * Reads the whole stream and closes it. A null stream or a read error gives null.
     */
    public static String getStringFromStream(InputStream in, Charset charset) {
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // All bytes are gathered before decoding, so a multi-byte character split across two
            // 8192-byte reads still decodes correctly.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            in.close();
            return new String(out.toByteArray(), charset);
        } catch (IOException e) {
            return null;
        }
    }
}
