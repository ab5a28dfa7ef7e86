/*
 * Response message whose start line comes from one of three known status codes.
 * SipMessageFactory.parseResponse builds it only when the reason text in the received start line
 * equals the enum constant's name.
 */
package com.bradania.android.sdk.VoIP.sip;

public class SipResponseMessage extends SipMessage {

    /**
     * Type of SIP response message.
     */
    public enum ResponseCode {
        TRYING(100),
        RINGING(180),
        OK(200);

        final int code;

        ResponseCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any code other than 100, 180 or 200 gives null; for example 404 yields null, which
         * parseResponse treats as unparseable.
         */
        public static ResponseCode fromCode(int code) {
            ResponseCode result = null;
            switch (code) {
                case 100:
                    result = ResponseCode.TRYING;
                    break;

                case 180:
                    result = ResponseCode.RINGING;
                    break;

                case 200:
                    result = ResponseCode.OK;
                    break;
            }
            return result;
        }
    }

    private final ResponseCode inner;

    public SipResponseMessage(ResponseCode inner) {
        this.inner = inner;
    }

    /**
     * Gets the inner type of this message.
     *
     * @return The type.
     */
    public ResponseCode getInner() {
        return inner;
    }

    @Override
    public String getStartLine() {
        // For RINGING this gives "SIP/2.0 180 RINGING", using the enum name as reason text. inner
        // must be non-null here.
        return "SIP/2.0 " + inner.getCode() + " " + inner.toString() ;
    }

    @Override
    public String toString() {
        return "SipResponseMessage{" +
                "type=" + inner +
                "} " + super.toString();
    }
}
