/*
 * A SIP request whose start line is built from its method and the address taken from the To
 * header.
 */
package com.bradania.android.sdk.VoIP.sip;

/** A SIP request (INVITE or BYE) of the VoIP test call. */
public class SipRequestMessage extends SipMessage {

    public enum RequestMethod { INVITE, BYE }

    private final RequestMethod method;

    public SipRequestMessage(RequestMethod method) {
        this.method = method;
    }

    public RequestMethod getMethod() {
        return method;
    }

    /** "INVITE sip:user@host SIP/2.0": the request URI is taken from the To header. */
    @Override
    public String getStartLine() {
        String to = getTo();
        String uri = "sip:test";
        if (to != null) {
            // Example: a To header of "A" <sip:a@h> yields sip:a@h. Without angle brackets the
            // whole trimmed header is used, and with no To header the URI is sip:test.
            int lt = to.indexOf('<');
            int gt = to.indexOf('>');
            uri = lt >= 0 && gt > lt ? to.substring(lt + 1, gt) : to.trim();
        }
        return method.name() + " " + uri + " SIP/2.0";
    }
}
