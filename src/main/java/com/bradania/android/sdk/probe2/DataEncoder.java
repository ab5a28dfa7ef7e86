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
    public static String compressStream(ByteArrayOutputStream os) {
        String str;
        try {
            ByteArrayOutputStream obj = new ByteArrayOutputStream();
            OutputStream gzip = new GZIPOutputStream(obj);
            gzip.write(os.toByteArray());
            gzip.close();
            byte[] bytes = obj.toByteArray();
            obj.close();
            str = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            str = "|ERROR=" + e.getMessage();
            EDebug.l(e, "compress");
        }
        return str;
    }

    public static String compress(String str) {
        String str2;

        try {
            if (str == null || str.isEmpty()) return "";
            ByteArrayOutputStream obj = new ByteArrayOutputStream();
            OutputStream gzip = new GZIPOutputStream(obj);
            gzip.write(str.getBytes("UTF-8"));
                gzip.close();
            byte[] bytes = obj.toByteArray();
            obj.close();
            str2 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            str2 = "|ERROR=" + e.getMessage();
            EDebug.l(e, "compress");
        }
        return str2;
    }

    public static String decompress(String str) {
        String stringBuilder;

        try {
            if (str == null || str.isEmpty()) return "";
            ByteArrayInputStream obj = new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT));
            GZIPInputStream gzip = new GZIPInputStream(obj, 32);
            StringBuilder stringBuilder2 = new StringBuilder();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[32];
            while (true) {
                int read = gzip.read(bytes);
                if (read == -1) {
                    break;
                }
                out.write(bytes, 0, read);
            }
            stringBuilder2.append(out.toString("UTF-8"));
            gzip.close();
            obj.close();
            stringBuilder = stringBuilder2.toString();
        } catch (Exception e) {
            stringBuilder = "|ERROR=" + e.getMessage();
            EDebug.l(e, "decompress");
        }
        return stringBuilder;
    }

    public static int getRequestHeadersSize(HttpURLConnection urlConnection) {
        int i2 = 0;

        try {
            for (Map.Entry<String, List<String>> entry : urlConnection.getRequestProperties().entrySet()) {
                Iterator it = ((List) entry.getValue()).iterator();
                while (it.hasNext()) {
                    i2 += (((String) entry.getKey()).length() + 2) + ((String) it.next()).length();
                    i2 += 2;
                }
            }
        } catch (Exception e) {
            EDebug.l(e, "GetRequestHeadersSize");
            return -1;
        }
        return i2+2;
    }

    public static int getResponseHeadersSize(HttpURLConnection urlConnection) {
        int i2 = 0;

        try {

            for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                Iterator it = ((List) entry.getValue()).iterator();
                while (it.hasNext()) {
                    i2 += (((String) entry.getKey()).length() + 2) + ((String) it.next()).length();
                    i2 += 2;
                }
            }
        } catch (Exception e) {
            EDebug.l(e, "GetResponseHeadersSize");
            return -1;
        }
        return i2+2;
    }
    public static String getDnsResolverIp() {
        String str ="";

        try {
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
