/*
 * Static bounds checks for radio readings, grouped per technology in nested classes. Each returns
 * the value boxed when it lies in an inclusive range, and null otherwise. The fromAsu helpers
 * convert arbitrary strength units to dBm, also giving null when out of range.
 */
package com.bradania.android.sdk.network;

/**
 * Valid ranges of the radio readings per technology. Each check returns the value when it lies in
 * the range the platform reports for it, else null (CellInfo.UNAVAILABLE included).
 */
public final class SignalLevels {

    private SignalLevels() {
    }

    /**
     * Both bounds are inclusive: inRange(-51, -113, -51) gives -51, while -50 gives null.
     */
    static Integer inRange(int value, int min, int max) {
        return value >= min && value <= max ? value : null;
    }

    /**
     * GSM: rssiFromAsu turns ASU 10 into -113 + 2 * 10 = -93 dBm, and anything from 32 up,
     * including the unknown 99, into null.
     */
    public static final class GsmLevels {
        public static Integer validRssi(int dbm) { return inRange(dbm, -113, -51); }
        public static Integer validLevel(int level) { return inRange(level, 0, 4); }
        public static Integer validBitErrorRate(int ber) { return inRange(ber, 0, 7); }
        public static Integer validTimingAdvance(int ta) { return inRange(ta, 0, 219); }
        /** ASU 0..31 stands for -113..-51 dBm in 2 dB steps; 99 is unknown. */
        public static Integer rssiFromAsu(int asu) { return asu >= 0 && asu <= 31 ? -113 + 2 * asu : null; }
    }

    /**
     * CDMA/EVDO readings; a CDMA dBm of 0 or above counts as invalid.
     */
    public static final class CdmaLevels {
        public static Integer validDbm(int dbm) { return inRange(dbm, -120, -1); }
        /** Ec/Io in dB * 10. */
        public static Integer validEcio(int ecio) { return inRange(ecio, -160, 0); }
        public static Integer validSnr(int snr) { return inRange(snr, 0, 8); }
        public static Integer validLevel(int level) { return inRange(level, 0, 4); }
    }

    /**
     * WCDMA: rscpFromAsu is a plain offset, so ASU 40 gives 40 - 120 = -80 dBm, and its results
     * always fall inside validRscp's range.
     */
    public static final class WcdmaLevels {
        public static Integer validRscp(int dbm) { return inRange(dbm, -120, -24); }
        /** ASU 0..96 stands for -120..-24 dBm. */
        public static Integer rscpFromAsu(int asu) { return asu >= 0 && asu <= 96 ? asu - 120 : null; }
    }

    /**
     * TD-SCDMA shares the RSCP bounds of WCDMA.
     */
    public static final class TdscdmaLevels {
        public static Integer validRscp(int dbm) { return inRange(dbm, -120, -24); }
        public static Integer validLevel(int level) { return inRange(level, 0, 4); }
    }

    /**
     * LTE: rsrpFromAsu maps 0..97 onto -140..-43, exactly validRsrp's range, so ASU 50 gives -90
     * dBm.
     */
    public static final class LteLevels {
        public static Integer validRsrp(int dbm) { return inRange(dbm, -140, -43); }
        public static Integer validRsrq(int db) { return inRange(db, -34, 3); }
        public static Integer validRssi(int dbm) { return inRange(dbm, -113, -51); }
        /** RSSNR in dB (the platform's tenths divided by ten by the callers). */
        public static Integer validRssnr(int db) { return inRange(db, -20, 30); }
        public static Integer validCqi(int cqi) { return inRange(cqi, 0, 15); }
        public static Integer validTimingAdvance(int ta) { return inRange(ta, 0, 1282); }
        public static Integer validLevel(int level) { return inRange(level, 0, 4); }
        /** ASU 0..97 stands for -140..-43 dBm RSRP. */
        public static Integer rsrpFromAsu(int asu) { return asu >= 0 && asu <= 97 ? asu - 140 : null; }
    }

    /**
     * NR: the SS and CSI variants of RSRQ and SINR have separate bounds; SS-RSRQ spans -43..20 dB,
     * wider than CSI-RSRQ's -34..3.
     */
    public static final class NrLevels {
        public static Integer validRsrp(int dbm) { return inRange(dbm, -140, -44); }
        public static Integer validSsRsrq(int db) { return inRange(db, -43, 20); }
        public static Integer validCsiRsrq(int db) { return inRange(db, -34, 3); }
        public static Integer validSsSinr(int db) { return inRange(db, -23, 40); }
        public static Integer validCsiSinr(int db) { return inRange(db, -23, 23); }
        public static Integer validLevel(int level) { return inRange(level, 0, 4); }
    }
}
