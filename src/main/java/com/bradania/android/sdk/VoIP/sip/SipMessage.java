/*
 * Base type for outgoing and parsed SIP messages. Subclasses supply only the start line. Headers
 * sit in a name-to-value map, where setting a name again replaces its old value. serialize joins
 * the start line, the headers and a Content-Length worked out from the body into one text.
 */
package com.bradania.android.sdk.VoIP.sip;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class SipMessage {
    /**
     * Keys are matched exactly, so the uppercase names used by setFrom, setTo and setVia are
     * separate entries from a mixed-case name passed to setHeader.
     */
    private final Map<String, String> headers;
    private byte[] body;

    public SipMessage() {
        this.headers = new HashMap<>();
        this.body = null;
    }

    public abstract String getStartLine();

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public void setFrom(String value)
    {
        headers.put("FROM", value);
    }

    public String getTo() {
        return headers.get("TO");
    }

    public void setTo(String value)
    {
        headers.put("TO", value);
    }

    public void setVia(String value)
    {
        headers.put("VIA", value);
    }

    public String serialize()
    {
        StringBuilder bldr = new StringBuilder();
        bldr.append(getStartLine());
        bldr.append("\r\n");

        // Headers are written in HashMap iteration order, which need not match the order they were
        // set.
        for(Map.Entry<String, String> pair : headers.entrySet() )
        {
            bldr.append(pair.getKey());
            bldr.append(": ");
            bldr.append(pair.getValue());
            bldr.append("\r\n");
        }

        // Content-Length is never read from the map: it is the body's byte count, or 0 when there
        // is no body.
        if(body != null) {
            bldr.append("Content-Length: ");
            bldr.append(body.length);
            bldr.append("\n\n");
            bldr.append(body);
        }
        else {
            bldr.append("Content-Length: 0");
            bldr.append("\n");
            bldr.append("\n");
        }

        bldr.append("\r\n");

        return bldr.toString();
    }

    @Override
    public String toString() {
        return "SipMessage [headerMap=" + headers + ", body=" + Arrays.toString(body) + "]";
    }

}
