/*
 * Collects one mobile cell's identity and a growing series of signal samples, and turns them into
 * JSON. fetchCellInfo gets the platform's CellInfo list. fromRegisteredCell and
 * fromUnregisteredCells then turn its entries into PCellInfo objects through fillFromCellInfo.
 * Callers may keep adding samples and bumping counters before calling toJson. Integer.MAX_VALUE
 * marks an unknown int field and zero marks an unset counter, and toJson leaves out fields holding
 * those values. Each metric's sample list is reported either as a count per value or, with
 * lastonly, as just its newest sample.
 */
package com.bradania.android.sdk.cellinfo;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SignalLevels;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Every int identity field starts at Integer.MAX_VALUE and keeps it until a setter or
 * fillFromCellInfo stores a value. The platform reports an unavailable int identity as
 * CellInfo.UNAVAILABLE, which is also Integer.MAX_VALUE. So an unreported value and an untouched
 * field look the same and are both left out of the JSON.
 */
public class PCellInfo {
    /**
     * cellId is a long so it can hold the NR NCI as well as the int-sized ids of other
     * technologies; hasCellId treats -1, Integer.MAX_VALUE and Long.MAX_VALUE as no identity.
     */
    private long cellId;
    private String type;
    /**
     * Counters raised by callers through the increment methods. Zero counts as unset and is left
     * out of the JSON, except vis, which is written whenever lastonly is false.
     */
    private int visibility;
    private int connected;
    private int primaryServingConn;
    private int secondaryServingConn;
    /**
     * Technology-specific local identifiers; fillFromCellInfo sets only the one matching the
     * cell's technology, and the rest stay at Integer.MAX_VALUE.
     */
    private int tdscdmaCpid;
    private int wcdmaPsc;
    private int cdmaSystemId;
    private int cdmaNetworkId;
    private int ltePci;
    private int gsmBsic;
    private int tac;
    private int lac;
    private int mnc;
    private int mcc;
    private int nrPci;
    /**
     * String forms of the country and network codes, filled for NR and TD-SCDMA cells; null means
     * absent.
     */
    private String mncStr;
    private String mccStr;
    private int channelNumber;
    /**
     * Each list holds every accepted sample for one metric in arrival order, duplicates included.
     * toJson reports a list as counts per value or, in lastonly mode, as its last element.
     */
    private List<Integer> gsmRssiList;
    /**
     * Derived from cellId according to type, in the constructor and again in toJson; setCellId and
     * setType do not update them on their own.
     */
    private int nrCellId;
    private int nrEnbId;
    private int lteSectorId;
    private int lteEnbId;
    private int wcdmaCellId;
    private int wcdmaRnc;
    private List<Integer> nrCsiRsrpList;
    private List<Integer> nrSsRsrpList;
    private List<Integer> tdscdmaRsrpList;
    private List<Integer> tdscdmaLevelList;
    private List<Integer> gsmBerList;
    private List<Integer> gsmLevelList;
    private List<Integer> gsmTimingAdvanceList;
    private List<Integer> cdmaDbmList;
    private List<Integer> cdmaEcioList;
    private List<Integer> evdoSnrList;
    private List<Integer> cdmaLevelList;
    private List<Integer> lteRsrpList;
    private List<Integer> lteRsrqList;
    private List<Integer> lteRssnrList;
    private List<Integer> lteCqiList;
    private List<Integer> lteRssiList;
    private List<Integer> lteLevelList;
    private List<Integer> lteTimingAdvanceList;
    private List<Integer> wcdmaRscpList;
    private List<Integer> nrSsSinrList;
    private List<Integer> nrSsRsrqList;
    private List<Integer> nrCsiSinrList;
    private List<Integer> nrCsiRsrqList;
    private List<Integer> nrLevelList;

    /**
     * Builds an empty record with no cell id, type or channel; the derived-id block in the main
     * constructor does nothing because hasCellId is false.
     */
    public PCellInfo() {
        this(Integer.MAX_VALUE, null, Integer.MAX_VALUE);
    }

    /**
     * Stores the given identity and puts every other field in its unset state; pass
     * Integer.MAX_VALUE for an unknown cellId or channelNumber.
     */
    public PCellInfo(long cellId, String type, int channelNumber) {
        this.cellId = cellId;
        this.type = type;
        visibility = 0;
        connected = 0;
        primaryServingConn = 0;
        secondaryServingConn = 0;
        tdscdmaCpid = Integer.MAX_VALUE;
        wcdmaPsc = Integer.MAX_VALUE;
        cdmaSystemId = Integer.MAX_VALUE;
        cdmaNetworkId = Integer.MAX_VALUE;
        ltePci = Integer.MAX_VALUE;
        gsmBsic = Integer.MAX_VALUE;
        tac = Integer.MAX_VALUE;
        lac = Integer.MAX_VALUE;
        mnc = Integer.MAX_VALUE;
        mcc = Integer.MAX_VALUE;
        nrPci = Integer.MAX_VALUE;
        mncStr = null;
        mccStr = null;
        this.channelNumber = channelNumber;
        gsmRssiList = new ArrayList<>();

        nrCellId = Integer.MAX_VALUE;
        nrEnbId = Integer.MAX_VALUE;
        lteSectorId = Integer.MAX_VALUE;
        lteEnbId = Integer.MAX_VALUE;
        wcdmaCellId = Integer.MAX_VALUE;
        wcdmaRnc = Integer.MAX_VALUE;

        // The branches test type with contains and run in order, so the first match wins. Any
        // other type, or a cellId without identity, leaves all six derived ids at
        // Integer.MAX_VALUE.
        if (hasCellId() && type != null && type.contains("Wcdma")) {
            wcdmaRnc = NetworkUtils.getBits16To31(cellId);
            wcdmaCellId = NetworkUtils.getLowSixteen(cellId);
        } else if (hasCellId() && type != null && type.contains("Lte")) {
            lteEnbId = NetworkUtils.getBitsAbove8(cellId);
            lteSectorId = NetworkUtils.getLowByte(cellId);
        } else if (hasCellId() && type != null && type.contains("Nr")) {
            nrEnbId = NetworkUtils.getBitsAbove14(cellId);
            nrCellId = NetworkUtils.getLow14Bits(cellId);
        }

        // All lists start empty and non-null, so the add methods can append without checks.
        nrCsiRsrpList = new ArrayList<>();
        nrSsRsrpList = new ArrayList<>();
        tdscdmaRsrpList = new ArrayList<>();
        tdscdmaLevelList = new ArrayList<>();
        gsmBerList = new ArrayList<>();
        gsmLevelList = new ArrayList<>();
        gsmTimingAdvanceList = new ArrayList<>();
        cdmaDbmList = new ArrayList<>();
        cdmaEcioList = new ArrayList<>();
        evdoSnrList = new ArrayList<>();
        cdmaLevelList = new ArrayList<>();
        lteRsrpList = new ArrayList<>();
        lteRsrqList = new ArrayList<>();
        lteRssnrList = new ArrayList<>();
        lteCqiList = new ArrayList<>();
        lteRssiList = new ArrayList<>();
        lteLevelList = new ArrayList<>();
        lteTimingAdvanceList = new ArrayList<>();
        wcdmaRscpList = new ArrayList<>();
        nrSsSinrList = new ArrayList<>();
        nrSsRsrqList = new ArrayList<>();
        nrCsiSinrList = new ArrayList<>();
        nrCsiRsrqList = new ArrayList<>();
        nrLevelList = new ArrayList<>();
    }

    // Counts how often each value occurs
    private SparseIntArray countValues(List<Integer> values) {
        // Builds a histogram keyed by sample value. For [-95, -95, -101] the result maps -95 to 2
        // and -101 to 1; a null list gives an empty array.
        SparseIntArray out = new SparseIntArray();

        if (values == null) return out;

        // A null element in the list fails on unboxing. The exception is logged and the counts
        // gathered before it are returned.
        try {
            for (int val : values) {
                // Integer.MAX_VALUE is the miss marker for get. A miss starts the value's count at
                // 1, and a hit stores the count plus one.
                int count = out.get(val, Integer.MAX_VALUE);
                if (count == Integer.MAX_VALUE) {
                    out.put(val, 1);
                } else {
                    out.put(val, ++count);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return out;
    }

    /**
     * Integer.MAX_VALUE is both this class's sentinel and the platform's unavailable marker for
     * int ids. Long.MAX_VALUE is the platform's unavailable marker for the long NR NCI.
     */
    private boolean hasCellId() {
        return cellId != Integer.MAX_VALUE && cellId != -1 && cellId != Long.MAX_VALUE;
    }

    /**
     * Each add method appends one sample to its metric list as given. fillFromCellInfo runs values
     * through the SignalLevels validators before calling these.
     */
    public void addNrLevel(int val) {
        nrLevelList.add(val);
    }

    public void addNrCsiRsrq(int val) {
        nrCsiRsrqList.add(val);
    }

    public void addNrCsiSinr(int val) {
        nrCsiSinrList.add(val);
    }

    public void addNrSsRsrq(int val) {
        nrSsRsrqList.add(val);
    }

    public void addNrSsSinr(int val) {
        nrSsSinrList.add(val);
    }

    public void addWcdmaRscp(int val) {
        wcdmaRscpList.add(val);
    }

    public void addLteTimingAdvance(int val) {
        lteTimingAdvanceList.add(val);
    }

    public void addLteLevel(int val) {
        lteLevelList.add(val);
    }

    public void addLteRssi(int val) {
        lteRssiList.add(val);
    }

    public void addLteCqi(int val) {
        lteCqiList.add(val);
    }

    public void addLteRssnr(int val) {
        lteRssnrList.add(val);
    }

    public void addLteRsrq(int val) {
        lteRsrqList.add(val);
    }

    public void addLteRsrp(int val) {
        lteRsrpList.add(val);
    }

    public void addCdmaLevel(int val) {
        cdmaLevelList.add(val);
    }

    public void addEvdoSnr(int val) {
        evdoSnrList.add(val);
    }

    public void addCdmaEcio(int val) {
        cdmaEcioList.add(val);
    }

    public void addCdmaDbm(int val) {
        cdmaDbmList.add(val);
    }

    public void addGsmTimingAdvance(int val) {
        gsmTimingAdvanceList.add(val);
    }

    public void addGsmLevel(int val) {
        gsmLevelList.add(val);
    }

    public void addGsmBer(int val) {
        gsmBerList.add(val);
    }

    public void addTdscdmaLevel(int val) {
        tdscdmaLevelList.add(val);
    }

    public void addTdscdmaRsrp(int val) {
        tdscdmaRsrpList.add(val);
    }

    public void addGsmRssi(int val) {
        gsmRssiList.add(val);
    }

    public void addNrCsiRsrp(int val) {
        nrCsiRsrpList.add(val);
    }

    public void addNrSsRsrp(int val) {
        nrSsRsrpList.add(val);
    }

    /**
     * Each latest getter returns the most recently appended sample, or null when none has been
     * added, so callers can tell missing data from a real reading.
     */
    public Integer latestGsmRssi() {
        return gsmRssiList != null && !gsmRssiList.isEmpty() ? gsmRssiList.get(gsmRssiList.size() - 1) : null;
    }

    public Integer latestGsmBer() {
        return gsmBerList != null && !gsmBerList.isEmpty() ? gsmBerList.get(gsmBerList.size() - 1) : null;
    }

    public Integer latestLteRsrp() {
        return lteRsrpList != null && !lteRsrpList.isEmpty() ? lteRsrpList.get(lteRsrpList.size() - 1) : null;
    }

    public Integer latestLteRsrq() {
        return lteRsrqList != null && !lteRsrqList.isEmpty() ? lteRsrqList.get(lteRsrqList.size() - 1) : null;
    }

    public Integer latestLteRssnr() {
        return lteRssnrList != null && !lteRssnrList.isEmpty() ? lteRssnrList.get(lteRssnrList.size() - 1) : null;
    }

    public Integer latestLteCqi() {
        return lteCqiList != null && !lteCqiList.isEmpty() ? lteCqiList.get(lteCqiList.size() - 1) : null;
    }

    public Integer latestWcdmaRscp() {
        return wcdmaRscpList != null && !wcdmaRscpList.isEmpty() ? wcdmaRscpList.get(wcdmaRscpList.size() - 1) : null;
    }

    public Integer latestNrSsSinr() {
        return nrSsSinrList != null && !nrSsSinrList.isEmpty() ? nrSsSinrList.get(nrSsSinrList.size() - 1) : null;
    }

    public Integer latestNrSsRsrq() {
        return nrSsRsrqList != null && !nrSsRsrqList.isEmpty() ? nrSsRsrqList.get(nrSsRsrqList.size() - 1) : null;
    }

    public Integer latestNrSsRsrp() {
        return nrSsRsrpList != null && !nrSsRsrpList.isEmpty() ? nrSsRsrpList.get(nrSsRsrpList.size() - 1) : null;
    }

    /**
     * Changing cellId here leaves the derived WCDMA, LTE and NR ids as they were; toJson
     * recomputes them from the current cellId and type.
     */
    public void setCellId(long cellId) {
        this.cellId = cellId;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public void setGsmBsic(int gsmBsic) {
        this.gsmBsic = gsmBsic;
    }

    public void setLtePci(int ltePci) {
        this.ltePci = ltePci;
    }

    public void setCdmaNetworkId(int cdmaNetworkId) {
        this.cdmaNetworkId = cdmaNetworkId;
    }

    public void setCdmaSystemId(int cdmaSystemId) {
        this.cdmaSystemId = cdmaSystemId;
    }

    public void setWcdmaPsc(int wcdmaPsc) {
        this.wcdmaPsc = wcdmaPsc;
    }

    public void setTdscdmaCpid(int tdscdmaCpid) {
        this.tdscdmaCpid = tdscdmaCpid;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public int getLac() {
        return lac;
    }

    public String getMccStr() {
        return mccStr;
    }

    public String getMncStr() {
        return mncStr;
    }

    public int getTac() {
        return tac;
    }

    public int getConnected() {
        return connected;
    }

    /**
     * Outside copy and createSample, these increment methods are the only code here that changes
     * the counters after construction.
     */
    public void incrementVisibility() {
        visibility++;
    }

    public void incrementConnected() {
        connected++;
    }

    public void incrementPrimaryServingConn() {
        primaryServingConn++;
    }

    public void incrementSecondaryServingConn() {
        secondaryServingConn++;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    public void setLac(int lac) {
        this.lac = lac;
    }

    public void setTac(int tac) {
        this.tac = tac;
    }

    public void setMccStr(String mccStr) {
        this.mccStr = mccStr;
    }

    public void setMncStr(String mncStr) {
        this.mncStr = mncStr;
    }

    public void setNrPci(int nrPci) {
        this.nrPci = nrPci;
    }

    /**
     * Full form: count-per-value data for every non-empty list, plus the vis counter.
     */
    public JSONObject toJson() {
        return toJson(false);
    }

    /**
     * Recomputes the derived ids first, so a cellId or type set after construction is reflected. A
     * field is written only when it differs from its unset marker, and a list only when it has
     * samples. With lastonly, vis is left out and each list is reported as its newest sample. An
     * exception while building is logged and the partly filled object is returned.
     */
    public JSONObject toJson(boolean lastonly) {
        // When hasCellId is false or the type matches no branch, the derived ids keep their
        // previous values; on a fresh object that is Integer.MAX_VALUE, so they are left out.
        if (hasCellId() && type != null && type.contains("Wcdma")) {
            wcdmaRnc = NetworkUtils.getBits16To31(cellId);
            wcdmaCellId = NetworkUtils.getLowSixteen(cellId);
        } else if (hasCellId() && type != null && type.contains("Lte")) {
            lteEnbId = NetworkUtils.getBitsAbove8(cellId);
            lteSectorId = NetworkUtils.getLowByte(cellId);
        } else if (hasCellId() && type != null && type.contains("Nr")) {
            nrEnbId = NetworkUtils.getBitsAbove14(cellId);
            nrCellId = NetworkUtils.getLow14Bits(cellId);
        }

        JSONObject json = new JSONObject();
        // Every histogram is built up front, whether or not lastonly will use it; countValues
        // catches its own errors, so these calls do not throw.
        JSONObject gsmRssiListArray = NetworkUtils.sparseArrayToJson(countValues(gsmRssiList));
        JSONObject nrCsiRsrpListArray = NetworkUtils.sparseArrayToJson(countValues(nrCsiRsrpList));
        JSONObject nrSsRsrpListArray = NetworkUtils.sparseArrayToJson(countValues(nrSsRsrpList));
        JSONObject tdscdmaRsrpListArray = NetworkUtils.sparseArrayToJson(countValues(tdscdmaRsrpList));
        JSONObject tdscdmaLevelListArray = NetworkUtils.sparseArrayToJson(countValues(tdscdmaLevelList));
        JSONObject gsmBerListArray = NetworkUtils.sparseArrayToJson(countValues(gsmBerList));
        JSONObject gsmLevelListArray = NetworkUtils.sparseArrayToJson(countValues(gsmLevelList));
        JSONObject gsmTimingAdvanceListArray = NetworkUtils.sparseArrayToJson(countValues(gsmTimingAdvanceList));
        JSONObject cdmaDbmListArray = NetworkUtils.sparseArrayToJson(countValues(cdmaDbmList));
        JSONObject cdmaEcioListArray = NetworkUtils.sparseArrayToJson(countValues(cdmaEcioList));
        JSONObject evdoSnrListArray = NetworkUtils.sparseArrayToJson(countValues(evdoSnrList));
        JSONObject cdmaLevelListArray = NetworkUtils.sparseArrayToJson(countValues(cdmaLevelList));
        JSONObject lteRsrpListArray = NetworkUtils.sparseArrayToJson(countValues(lteRsrpList));
        JSONObject lteRsrqListArray = NetworkUtils.sparseArrayToJson(countValues(lteRsrqList));
        JSONObject lteRssnrListArray = NetworkUtils.sparseArrayToJson(countValues(lteRssnrList));
        JSONObject lteCqiListArray = NetworkUtils.sparseArrayToJson(countValues(lteCqiList));
        JSONObject lteRssiListArray = NetworkUtils.sparseArrayToJson(countValues(lteRssiList));
        JSONObject lteLevelListArray = NetworkUtils.sparseArrayToJson(countValues(lteLevelList));
        JSONObject lteTimingAdvanceListArray = NetworkUtils.sparseArrayToJson(countValues(lteTimingAdvanceList));
        JSONObject wcdmaRscpListArray = NetworkUtils.sparseArrayToJson(countValues(wcdmaRscpList));
        JSONObject nrSsSinrListArray = NetworkUtils.sparseArrayToJson(countValues(nrSsSinrList));
        JSONObject nrSsRsrqListArray = NetworkUtils.sparseArrayToJson(countValues(nrSsRsrqList));
        JSONObject nrCsiSinrListArray = NetworkUtils.sparseArrayToJson(countValues(nrCsiSinrList));
        JSONObject nrCsiRsrqListArray = NetworkUtils.sparseArrayToJson(countValues(nrCsiRsrqList));
        JSONObject nrLevelListArray = NetworkUtils.sparseArrayToJson(countValues(nrLevelList));

        try {
            // A cellId of -1, Integer.MAX_VALUE or Long.MAX_VALUE counts as no identity, and the
            // "cellId" key is omitted.
            if (hasCellId())
                json.put("cellId", cellId);

            // vis appears only in the full form, where the histograms show how often the cell was
            // seen.
            if (!lastonly) {
                json.put("vis", visibility);
            }

            json.put("type", type);

            // Derived ids are written only when some earlier pass through the branches above
            // computed them for this record.
            if (wcdmaCellId != Integer.MAX_VALUE)
                json.put("WcdmaCellId", wcdmaCellId);

            if (wcdmaRnc != Integer.MAX_VALUE)
                json.put("WcdmaRnc", wcdmaRnc);

            if (lteSectorId != Integer.MAX_VALUE)
                json.put("LteSectorId", lteSectorId);

            if (lteEnbId != Integer.MAX_VALUE)
                json.put("LteENBId", lteEnbId);

            if (nrEnbId != Integer.MAX_VALUE)
                json.put("NrENBId", nrEnbId);

            if (nrCellId != Integer.MAX_VALUE)
                json.put("NrCellId", nrCellId);

            // connected and the two serving-connection counters are left out when zero, unlike
            // vis.
            if (connected != 0)
                json.put("connected", connected);

            if (gsmBsic != Integer.MAX_VALUE)
                json.put("GsmBsic", gsmBsic);

            if (ltePci != Integer.MAX_VALUE)
                json.put("LtePci", ltePci);

            if (cdmaNetworkId != Integer.MAX_VALUE)
                json.put("CdmaNetworkId", cdmaNetworkId);

            if (cdmaSystemId != Integer.MAX_VALUE)
                json.put("CdmaSystemId", cdmaSystemId);

            if (wcdmaPsc != Integer.MAX_VALUE)
                json.put("WcdmaPsc", wcdmaPsc);

            if (tdscdmaCpid != Integer.MAX_VALUE)
                json.put("TdscdmaCpid", tdscdmaCpid);

            // chNum holds the ARFCN, EARFCN, UARFCN or NRARFCN, as fillFromCellInfo sets it. CDMA
            // cells built by fromRegisteredCell or fromUnregisteredCells leave it unset.
            if (channelNumber != Integer.MAX_VALUE)
                json.put("chNum", channelNumber);
            if (mcc != Integer.MAX_VALUE)
                json.put("MCC", mcc);
            if (mnc != Integer.MAX_VALUE)
                json.put("MNC", mnc);
            if (lac != Integer.MAX_VALUE)
                json.put("LAC", lac);
            if (tac != Integer.MAX_VALUE)
                json.put("TAC", tac);
            if (mccStr != null)
                json.put("MCCStr", mccStr);
            if (mncStr != null)
                json.put("MNCStr", mncStr);
            if (nrPci != Integer.MAX_VALUE)
                json.put("NrPci", nrPci);

            if (primaryServingConn != 0)
                json.put("primaryServingConn", primaryServingConn);
            if (secondaryServingConn != 0)
                json.put("secondaryServingConn", secondaryServingConn);

            // A non-empty histogram implies a non-empty list, which keeps the last-element get
            // from running on an empty list. For samples [-90, -90, -85], the full form writes
            // counts 2 for -90 and 1 for -85, and the lastonly form writes -85.
            if (gsmRssiListArray.length() > 0) {
                if (lastonly)
                    json.put("GsmRssi", gsmRssiList.get(gsmRssiList.size() - 1));
                else
                    json.put("GsmRssi", gsmRssiListArray);
            }

            if (tdscdmaRsrpListArray.length() > 0) {
                if (lastonly)
                    json.put("TdscdmaRsrp", tdscdmaRsrpList.get(tdscdmaRsrpList.size() - 1));
                else
                    json.put("TdscdmaRsrp", tdscdmaRsrpListArray);
            }

            if (tdscdmaLevelListArray.length() > 0) {
                if (lastonly)
                    json.put("TdscdmaLevel", tdscdmaLevelList.get(tdscdmaLevelList.size() - 1));
                else
                    json.put("TdscdmaLevel", tdscdmaLevelListArray);
            }

            if (gsmBerListArray.length() > 0) {
                if (lastonly)
                    json.put("GsmBer", gsmBerList.get(gsmBerList.size() - 1));
                else
                    json.put("GsmBer", gsmBerListArray);
            }

            if (gsmLevelListArray.length() > 0) {
                if (lastonly)
                    json.put("GsmLevel", gsmLevelList.get(gsmLevelList.size() - 1));
                else
                    json.put("GsmLevel", gsmLevelListArray);
            }

            if (gsmTimingAdvanceListArray.length() > 0) {
                if (lastonly)
                    json.put("GsmTimingAdvance", gsmTimingAdvanceList.get(gsmTimingAdvanceList.size() - 1));
                else
                    json.put("GsmTimingAdvance", gsmTimingAdvanceListArray);
            }

            if (cdmaDbmListArray.length() > 0) {
                if (lastonly)
                    json.put("CdmaDbm", cdmaDbmList.get(cdmaDbmList.size() - 1));
                else
                    json.put("CdmaDbm", cdmaDbmListArray);
            }

            if (cdmaEcioListArray.length() > 0) {
                if (lastonly)
                    json.put("CdmaEcio", cdmaEcioList.get(cdmaEcioList.size() - 1));
                else
                    json.put("CdmaEcio", cdmaEcioListArray);
            }

            if (evdoSnrListArray.length() > 0) {
                if (lastonly)
                    json.put("EvdoSnr", evdoSnrList.get(evdoSnrList.size() - 1));
                else
                    json.put("EvdoSnr", evdoSnrListArray);
            }

            if (cdmaLevelListArray.length() > 0) {
                if (lastonly)
                    json.put("CdmaLevel", cdmaLevelList.get(cdmaLevelList.size() - 1));
                else
                    json.put("CdmaLevel", cdmaLevelListArray);
            }

            if (lteRsrpListArray.length() > 0) {
                if (lastonly)
                    json.put("LteRsrp", lteRsrpList.get(lteRsrpList.size() - 1));
                else
                    json.put("LteRsrp", lteRsrpListArray);
            }

            if (lteRsrqListArray.length() > 0) {
                if (lastonly)
                    json.put("LteRsrq", lteRsrqList.get(lteRsrqList.size() - 1));
                else
                    json.put("LteRsrq", lteRsrqListArray);
            }

            if (lteRssnrListArray.length() > 0) {
                if (lastonly)
                    json.put("LteRssnr", lteRssnrList.get(lteRssnrList.size() - 1));
                else
                    json.put("LteRssnr", lteRssnrListArray);
            }

            if (lteCqiListArray.length() > 0) {
                if (lastonly)
                    json.put("LteCqi", lteCqiList.get(lteCqiList.size() - 1));
                else
                    json.put("LteCqi", lteCqiListArray);
            }


            if (lteRssiListArray.length() > 0) {
                if (lastonly)
                    json.put("LteRssi", lteRssiList.get(lteRssiList.size() - 1));
                else
                    json.put("LteRssi", lteRssiListArray);
            }

            if (lteLevelListArray.length() > 0) {
                if (lastonly)
                    json.put("LteLevel", lteLevelList.get(lteLevelList.size() - 1));
                else
                    json.put("LteLevel", lteLevelListArray);
            }

            if (lteTimingAdvanceListArray.length() > 0) {
                if (lastonly)
                    json.put("LteTimingAdvance", lteTimingAdvanceList.get(lteTimingAdvanceList.size() - 1));
                else
                    json.put("LteTimingAdvance", lteTimingAdvanceListArray);
            }

            if (wcdmaRscpListArray.length() > 0) {
                if (lastonly)
                    json.put("WcdmaRscp", wcdmaRscpList.get(wcdmaRscpList.size() - 1));
                else
                    json.put("WcdmaRscp", wcdmaRscpListArray);
            }

            if (nrSsSinrListArray.length() > 0) {
                if (lastonly)
                    json.put("NrSsSinr", nrSsSinrList.get(nrSsSinrList.size() - 1));
                else
                    json.put("NrSsSinr", nrSsSinrListArray);
            }

            if (nrSsRsrqListArray.length() > 0) {
                if (lastonly)
                    json.put("NrSsRsrq", nrSsRsrqList.get(nrSsRsrqList.size() - 1));
                else
                    json.put("NrSsRsrq", nrSsRsrqListArray);
            }

            if (nrCsiSinrListArray.length() > 0) {
                if (lastonly)
                    json.put("NrCsiSinr", nrCsiSinrList.get(nrCsiSinrList.size() - 1));
                else
                    json.put("NrCsiSinr", nrCsiSinrListArray);
            }

            if (nrCsiRsrqListArray.length() > 0) {
                if (lastonly)
                    json.put("NrCsiRsrq", nrCsiRsrqList.get(nrCsiRsrqList.size() - 1));
                else
                    json.put("NrCsiRsrq", nrCsiRsrqListArray);
            }

            if (nrLevelListArray.length() > 0) {
                if (lastonly)
                    json.put("NrLevel", nrLevelList.get(nrLevelList.size() - 1));
                else
                    json.put("NrLevel", nrLevelListArray);
            }

            if (nrCsiRsrpListArray.length() > 0) {
                if (lastonly)
                    json.put("NrCsiRsrp", nrCsiRsrpList.get(nrCsiRsrpList.size() - 1));
                else
                    json.put("NrCsiRsrp", nrCsiRsrpListArray);
            }

            if (nrSsRsrpListArray.length() > 0) {
                if (lastonly)
                    json.put("NrSsRsrp", nrSsRsrpList.get(nrSsRsrpList.size() - 1));
                else
                    json.put("NrSsRsrp", nrSsRsrpListArray);
            }
        } catch (Exception e) {
            // Any failure keeps the keys put so far; the object is still returned, never null.
            EDebug.l(e);
        }

        return json;
    }

    public long getCellId() {
        return cellId;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Two records count as the same cell when the hashes of their identity keys match; counters,
     * signal samples and MCC, MNC, LAC and TAC play no part. A null argument throws
     * NullPointerException.
     */
    public boolean isSameCell(PCellInfo cell) {
        return getUniqueKey().contentEquals(cell.getUniqueKey());
    }

    /**
     * A null source gives null. The constructor call recomputes the LTE and NR derived ids from
     * cellId and type. The WCDMA ids are then copied from the source.
     */
    public static PCellInfo copy(PCellInfo source) {
        if (source == null) {
            return null;
        }

        PCellInfo out = new PCellInfo(source.cellId, source.type, source.channelNumber);
        out.visibility = source.visibility;
        out.connected = source.connected;
        out.cellId = source.cellId;
        out.channelNumber = source.channelNumber;
        out.type = source.type;
        out.mcc = source.mcc;
        out.mnc = source.mnc;
        out.lac = source.lac;
        out.primaryServingConn = source.primaryServingConn;
        out.secondaryServingConn = source.secondaryServingConn;
        out.tac = source.tac;
        out.mccStr = source.mccStr;
        out.mncStr = source.mncStr;
        out.nrPci = source.nrPci;
        out.tdscdmaCpid = source.tdscdmaCpid;
        out.wcdmaPsc = source.wcdmaPsc;
        out.cdmaSystemId = source.cdmaSystemId;
        out.cdmaNetworkId = source.cdmaNetworkId;
        out.ltePci = source.ltePci;
        out.gsmBsic = source.gsmBsic;
        // Each list gets its own ArrayList, so adding samples to the copy or the source leaves the
        // other unchanged.
        out.gsmRssiList = new ArrayList<>(source.gsmRssiList);
        out.tdscdmaRsrpList = new ArrayList<>(source.tdscdmaRsrpList);
        out.tdscdmaLevelList = new ArrayList<>(source.tdscdmaLevelList);
        out.gsmBerList = new ArrayList<>(source.gsmBerList);
        out.gsmLevelList = new ArrayList<>(source.gsmLevelList);
        out.gsmTimingAdvanceList = new ArrayList<>(source.gsmTimingAdvanceList);
        out.cdmaDbmList = new ArrayList<>(source.cdmaDbmList);
        out.cdmaEcioList = new ArrayList<>(source.cdmaEcioList);
        out.evdoSnrList = new ArrayList<>(source.evdoSnrList);
        out.cdmaLevelList = new ArrayList<>(source.cdmaLevelList);
        out.lteRsrpList = new ArrayList<>(source.lteRsrpList);
        out.lteRsrqList = new ArrayList<>(source.lteRsrqList);
        out.lteRssnrList = new ArrayList<>(source.lteRssnrList);
        out.lteCqiList = new ArrayList<>(source.lteCqiList);
        out.lteRssiList = new ArrayList<>(source.lteRssiList);
        out.lteLevelList = new ArrayList<>(source.lteLevelList);
        out.lteTimingAdvanceList = new ArrayList<>(source.lteTimingAdvanceList);
        out.wcdmaRscpList = new ArrayList<>(source.wcdmaRscpList);
        out.nrSsSinrList = new ArrayList<>(source.nrSsSinrList);
        out.nrSsRsrqList = new ArrayList<>(source.nrSsRsrqList);
        out.nrCsiSinrList = new ArrayList<>(source.nrCsiSinrList);
        out.nrCsiRsrqList = new ArrayList<>(source.nrCsiRsrqList);
        out.nrLevelList = new ArrayList<>(source.nrLevelList);
        out.nrCsiRsrpList = new ArrayList<>(source.nrCsiRsrpList);
        out.nrSsRsrpList = new ArrayList<>(source.nrSsRsrpList);
        out.wcdmaCellId = source.wcdmaCellId;
        out.wcdmaRnc = source.wcdmaRnc;

        return out;
    }

    @Override
    public String toString() {
        // Shows a subset of fields, with the GSM RSSI samples as a raw list; other metrics and
        // identifiers are not shown.
        return "PCellInfo{" +
                "vis=" + visibility +
                ", cellId=" + cellId +
                ", channelNumber=" + channelNumber +
                ", type='" + type + '\'' +
                ", GsmRssi=" + gsmRssiList +
                ", MCC=" + mcc +
                ", MNC=" + mnc +
                ", LAC=" + lac +
                ", TAC=" + tac +
                '}';
    }

    /**
     * Joins the identity fields with dashes, unset markers and a null type included, and passes
     * the text to NetworkUtils.md5. An LTE cell 111 on channel 222 with PCI 12 and nothing else
     * set gives "111-222-Lte-2147483647-2147483647-2147483647-12-2147483647".
     */
    public String getUniqueKey() {
        return NetworkUtils.md5(cellId + "-" + channelNumber + "-" + type + "-" + tdscdmaCpid + "-" + nrPci + "-" + gsmBsic + "-" + ltePci + "-" + wcdmaPsc);
    }

    /**
     * Returns the platform's cell list. On Android Q and later it asks for a fresh list when the
     * cached one is missing, empty or at least 3 s old. The refresh is asynchronous, and this
     * method blocks its thread for up to 500 ms waiting for the callback. The result may be null.
     */
    public static List<CellInfo> fetchCellInfo(Context context, TelephonyManager telephonyManager) {
        // One-element arrays act as holders the anonymous callback can write, since captured
        // locals must be effectively final.
        final List<CellInfo>[] result = new List[]{null};
        final boolean[] cellInfoReady = new boolean[]{false};

        // A failure here, such as a SecurityException for a missing location permission, leaves
        // result[0] null. On Q and later this leads straight to the refresh request.
        try {
            // Try to get cached info already
            result[0] = telephonyManager.getAllCellInfo();
        } catch (Exception ignore) {
        }

        try {
            // Below Android Q only the cached info is used
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before Q the list from getAllCellInfo is returned as it came, possibly null or
                // empty, with no refresh and no copy.
                return result[0];
            }

            // Calculate info's age
            if (result[0] != null && result[0].size() >= 1) {
                // Age is judged from the first entry's timestamp alone. A timestamp 3 500 ms in
                // the past gives an ageMs of 3500, fails the check below and leads to a refresh.
                long ageMs;
                // From Android R on, the millisecond timestamp is compared with elapsed realtime. On Q,
                // the nanosecond timestamp is compared with elapsed realtime. Both give an age in
                // ms; a timestamp taken 1 200 ms ago gives an ageMs of 1200, and that cached list
                // is accepted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android R
                    ageMs = SystemClock.elapsedRealtime() - result[0].get(0).getTimestampMillis();
                } else {
                    // Android Q
                    ageMs = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - result[0].get(0).getTimeStamp(), TimeUnit.NANOSECONDS);
                }

                // Accept cached info up to 3 sec old
                if (ageMs < 3000) {
                    return result[0];
                }
            }

            // Try to update
            telephonyManager.requestCellInfoUpdate(context.getMainExecutor(), new TelephonyManager.CellInfoCallback() {
                // Runs on the main-thread executor. It replaces the result with a copy of the
                // fresh list, then sets the flag that ends the wait loop.
                @Override
                public void onCellInfo(@NonNull List<CellInfo> list) {
                    result[0] = new ArrayList<>(list);
                    cellInfoReady[0] = true;
                }
            });
        } catch (Exception e) {
            // If the update request itself fails, the cached list is returned at once without
            // waiting; it may be stale or null.
            EDebug.l(e);
            return result[0];
        }

        // The deadline is on the wall clock, and polling every 5 ms keeps the delay after the
        // callback to about one sleep.
        long endWaitTime = System.currentTimeMillis() + 500;

        try {
            // The loop ends at whichever comes first, the callback or the deadline. On timeout,
            // the old cached list is returned if one existed. An interrupt ends the wait early and
            // is logged.
            while (System.currentTimeMillis() < endWaitTime && !cellInfoReady[0]) {
                Thread.sleep(5);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        // Hands out a copy, so the caller gets a list apart from the one the callback stored.
        return result[0] != null ? new ArrayList<>(result[0]) : null;
    }

    /**
     * Turns every unregistered entry into its own PCellInfo. A null or empty input gives null,
     * while a list with no unregistered entry gives an empty list. If an entry fails mid-loop, the
     * error is logged and the cells built so far are returned.
     */
    public static List<PCellInfo> fromUnregisteredCells(List<CellInfo> list) {
        List<PCellInfo> out = new ArrayList<>();

        if (list == null) return null;

        try {
            // The loop runs over a copy, a snapshot of the caller's list at this moment.
            list = new ArrayList<>(list);

            if (list.isEmpty()) return null;

            for (CellInfo cellInfo : list) {
                if (!cellInfo.isRegistered()) {
                    PCellInfo cell = new PCellInfo(Integer.MAX_VALUE, null, Integer.MAX_VALUE);
                    fillFromCellInfo(cellInfo, cell);
                    out.add(cell);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return out;
    }

    /**
     * Fills one record from the first registered entry only. Returns null for null or empty input,
     * for a list with no registered entry, for an entry the fill step can't use, and on any
     * exception.
     */
    public static PCellInfo fromRegisteredCell(List<CellInfo> list) {
        PCellInfo out = new PCellInfo(Integer.MAX_VALUE, null, Integer.MAX_VALUE);

        if (list == null) return null;

        try {
            list = new ArrayList<>(list);

            if (list.isEmpty()) return null;

            for (CellInfo cellInfo : list) {
                if (cellInfo.isRegistered()) {
                    fillFromCellInfo(cellInfo, out);
                    break;
                }
            }

            // channelNumber and cellId both still at Integer.MAX_VALUE means nothing usable was
            // filled, as with no registered entry or an NR cell below Q. A CDMA cell passes when
            // its base station id is reported, even though its channel stays unset.
            if (out.getChannelNumber() == Integer.MAX_VALUE && out.getCellId() == Integer.MAX_VALUE) {
                return null;
            }
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }

        return out;
    }

    /**
     * Copies the identity and one round of signal samples from a platform CellInfo into out,
     * picking the branch by concrete subtype. Identity setters overwrite earlier values, but each
     * accepted sample is appended, so repeated calls on one record build up the histograms. A
     * metric is appended only when its SignalLevels validator returns non-null. An unrecognised
     * subtype leaves out untouched.
     */
    public static void fillFromCellInfo(CellInfo cellInfo, PCellInfo out) {
        int sysVersion = Build.VERSION.SDK_INT;
        if (cellInfo instanceof CellInfoGsm) {
            CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
            CellIdentityGsm cellIdentity = cellInfoGsm.getCellIdentity();
            out.setChannelNumber(cellIdentity.getArfcn());
            out.setGsmBsic(cellIdentity.getBsic());
            CellSignalStrengthGsm ss = cellInfoGsm.getCellSignalStrength();
            out.setLac(cellIdentity.getLac());
            out.setMcc(cellIdentity.getMcc());
            out.setMnc(cellIdentity.getMnc());
            out.setType("Gsm");
            out.setCellId(cellIdentity.getCid());
            // RSSI comes from getDbm when valid, else from the ASU level converted by
            // SignalLevels; if neither passes, no GSM RSSI sample is added.
            if (SignalLevels.GsmLevels.validRssi(ss.getDbm()) != null) {
                out.addGsmRssi(ss.getDbm());
            } else if (SignalLevels.GsmLevels.rssiFromAsu(ss.getAsuLevel()) != null) {
                out.addGsmRssi(SignalLevels.GsmLevels.rssiFromAsu(ss.getAsuLevel()));
            }

            // Bit error rate is read only on Q and later.
            if (sysVersion >= Build.VERSION_CODES.Q) {
                if (SignalLevels.GsmLevels.validBitErrorRate(ss.getBitErrorRate()) != null)
                    out.addGsmBer(ss.getBitErrorRate());
            }

            if (SignalLevels.GsmLevels.validLevel(ss.getLevel()) != null)
                out.addGsmLevel(ss.getLevel());
            if (SignalLevels.GsmLevels.validTimingAdvance(ss.getTimingAdvance()) != null)
                out.addGsmTimingAdvance(ss.getTimingAdvance());
        } else if (cellInfo instanceof CellInfoLte) {
            CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
            CellIdentityLte cellIdentity = cellInfoLte.getCellIdentity();
            out.setChannelNumber(cellIdentity.getEarfcn());
            CellSignalStrengthLte ss = cellInfoLte.getCellSignalStrength();
            out.setTac(cellIdentity.getTac());
            out.setMcc(cellIdentity.getMcc());
            out.setMnc(cellIdentity.getMnc());
            out.setType("Lte");
            // getCi reports CellInfo.UNAVAILABLE, equal to Integer.MAX_VALUE, when the id is
            // unknown; hasCellId then treats the cell as having no identity.
            out.setCellId(cellIdentity.getCi());
            out.setLtePci(cellIdentity.getPci());
            if (SignalLevels.LteLevels.validRsrp(ss.getRsrp()) != null) {
                out.addLteRsrp(ss.getRsrp());
            } else if (SignalLevels.LteLevels.rsrpFromAsu(ss.getAsuLevel()) != null)
                out.addLteRsrp(SignalLevels.LteLevels.rsrpFromAsu(ss.getAsuLevel()));
            if (SignalLevels.LteLevels.validRsrq(ss.getRsrq()) != null)
                out.addLteRsrq(ss.getRsrq());
            // Raw RSSNR is integer-divided by 10 before validation and storage, so 125 becomes 12
            // and -37 becomes -3.
            if (SignalLevels.LteLevels.validRssnr(ss.getRssnr() / 10) != null)
                out.addLteRssnr(ss.getRssnr() / 10);
            if (SignalLevels.LteLevels.validCqi(ss.getCqi()) != null)
                out.addLteCqi(ss.getCqi());

            // LTE RSSI is read only on Q and later.
            if (sysVersion >= Build.VERSION_CODES.Q) {
                if (SignalLevels.LteLevels.validRssi(ss.getRssi()) != null)
                    out.addLteRssi(ss.getRssi());
            }

            if (SignalLevels.LteLevels.validLevel(ss.getLevel()) != null)
                out.addLteLevel(ss.getLevel());

            if (SignalLevels.LteLevels.validTimingAdvance(ss.getTimingAdvance()) != null) {
                out.addLteTimingAdvance(ss.getTimingAdvance());
            }
        } else if (cellInfo instanceof CellInfoWcdma) {
            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
            CellIdentityWcdma cellIdentity = cellInfoWcdma.getCellIdentity();
            out.setChannelNumber(cellIdentity.getUarfcn());
            CellSignalStrengthWcdma ss = cellInfoWcdma.getCellSignalStrength();
            out.setLac(cellIdentity.getLac());
            out.setMcc(cellIdentity.getMcc());
            out.setMnc(cellIdentity.getMnc());
            out.setType("Wcdma");
            out.setCellId(cellIdentity.getCid());
            out.setWcdmaPsc(cellIdentity.getPsc());
            // WCDMA RSCP is taken from getDbm, falling back to a value converted from the ASU
            // level.
            if (SignalLevels.WcdmaLevels.validRscp(ss.getDbm()) != null) {
                out.addWcdmaRscp(ss.getDbm());
            } else if (SignalLevels.WcdmaLevels.rscpFromAsu(ss.getAsuLevel()) != null)
                out.addWcdmaRscp(SignalLevels.WcdmaLevels.rscpFromAsu(ss.getAsuLevel()));
        } else if (cellInfo instanceof CellInfoCdma) {
            CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
            CellIdentityCdma cellIdentity = cellInfoCdma.getCellIdentity();
            // No channel number is set for CDMA, so the record keeps whatever it held before.
            out.setType("Cdma");
            CellSignalStrengthCdma ss = cellInfoCdma.getCellSignalStrength();
            out.setCellId(cellIdentity.getBasestationId());
            out.setCdmaNetworkId(cellIdentity.getNetworkId());
            out.setCdmaSystemId(cellIdentity.getSystemId());
            // Power comes from the first valid of the CDMA, EV-DO and generic dBm readings, all
            // stored in one list; Ec/Io likewise prefers the CDMA reading over the EV-DO one.
            if (SignalLevels.CdmaLevels.validDbm(ss.getCdmaDbm()) != null) {
                out.addCdmaDbm(ss.getCdmaDbm());
            } else if (SignalLevels.CdmaLevels.validDbm(ss.getEvdoDbm()) != null) {
                out.addCdmaDbm(ss.getEvdoDbm());
            } else if (SignalLevels.CdmaLevels.validDbm(ss.getDbm()) != null) {
                out.addCdmaDbm(ss.getDbm());
            }
            if (SignalLevels.CdmaLevels.validEcio(ss.getCdmaEcio()) != null) {
                out.addCdmaEcio(ss.getCdmaEcio());
            } else if (SignalLevels.CdmaLevels.validEcio(ss.getEvdoEcio()) != null) {
                out.addCdmaEcio(ss.getEvdoEcio());
            }
            if (SignalLevels.CdmaLevels.validSnr(ss.getEvdoSnr()) != null)
                out.addEvdoSnr(ss.getEvdoSnr());
            if (SignalLevels.CdmaLevels.validLevel(ss.getLevel()) != null)
                out.addCdmaLevel(ss.getLevel());
        } else if (sysVersion >= Build.VERSION_CODES.Q) {
            if (cellInfo instanceof CellInfoNr) {
                CellIdentity cellIdentity = ((CellInfoNr) cellInfo).getCellIdentity();
                // getCellIdentity is declared to return the base CellIdentity, so the cast is
                // guarded; if the check fails, nothing at all is set for this cell.
                if (cellIdentity instanceof CellIdentityNr) {
                    out.setChannelNumber(((CellIdentityNr) cellIdentity).getNrarfcn());
                    out.setTac(((CellIdentityNr) cellIdentity).getTac());
                    // NR identity is stored only as MCC and MNC strings; the int mcc and mnc stay
                    // unset.
                    out.setMccStr(((CellIdentityNr) cellIdentity).getMccString());
                    out.setMncStr(((CellIdentityNr) cellIdentity).getMncString());
                    out.setType("Nr");

                    CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength();
                    // getNci returns a long and reports an unknown value as Long.MAX_VALUE, which
                    // hasCellId recognises.
                    out.setCellId(((CellIdentityNr) cellIdentity).getNci());
                    out.setNrPci(((CellIdentityNr) cellIdentity).getPci());
                    if (SignalLevels.NrLevels.validSsSinr(cellSignalStrengthNr.getSsSinr()) != null)
                        out.addNrSsSinr(cellSignalStrengthNr.getSsSinr());
                    if (SignalLevels.NrLevels.validSsRsrq(cellSignalStrengthNr.getSsRsrq()) != null)
                        out.addNrSsRsrq(cellSignalStrengthNr.getSsRsrq());
                    // SS-RSRP falls back to getDbm when the SS reading is rejected. CSI-RSRP has
                    // no fallback but uses the same validator.
                    if (SignalLevels.NrLevels.validRsrp(cellSignalStrengthNr.getSsRsrp()) != null) {
                        out.addNrSsRsrp(cellSignalStrengthNr.getSsRsrp());
                    } else if (SignalLevels.NrLevels.validRsrp(cellSignalStrengthNr.getDbm()) != null) {
                        out.addNrSsRsrp(cellSignalStrengthNr.getDbm());
                    }

                    if (SignalLevels.NrLevels.validCsiSinr(cellSignalStrengthNr.getCsiSinr()) != null)
                        out.addNrCsiSinr(cellSignalStrengthNr.getCsiSinr());
                    if (SignalLevels.NrLevels.validCsiRsrq(cellSignalStrengthNr.getCsiRsrq()) != null)
                        out.addNrCsiRsrq(cellSignalStrengthNr.getCsiRsrq());
                    if (SignalLevels.NrLevels.validRsrp(cellSignalStrengthNr.getCsiRsrp()) != null)
                        out.addNrCsiRsrp(cellSignalStrengthNr.getCsiRsrp());
                    if (SignalLevels.NrLevels.validLevel(cellSignalStrengthNr.getLevel()) != null)
                        out.addNrLevel(cellSignalStrengthNr.getLevel());
                }
            } else if (cellInfo instanceof CellInfoTdscdma) {
                CellIdentityTdscdma cellIdentity = ((CellInfoTdscdma) cellInfo).getCellIdentity();
                out.setChannelNumber(cellIdentity.getUarfcn());
                out.setLac(cellIdentity.getLac());
                // As with NR, only the string forms of MCC and MNC are stored for TD-SCDMA.
                out.setMccStr(cellIdentity.getMccString());
                out.setMncStr(cellIdentity.getMncString());
                out.setType("Tdscdma");

                CellSignalStrengthTdscdma ss = ((CellInfoTdscdma) cellInfo).getCellSignalStrength();
                out.setCellId(cellIdentity.getCid());
                out.setTdscdmaCpid(cellIdentity.getCpid());
                // RSCP readings go into tdscdmaRsrpList and are reported under TdscdmaRsrp, with
                // getDbm as the fallback.
                if (SignalLevels.TdscdmaLevels.validRscp(ss.getRscp()) != null) {
                    out.addTdscdmaRsrp(ss.getRscp());
                } else if (SignalLevels.TdscdmaLevels.validRscp(ss.getDbm()) != null)
                    out.addTdscdmaRsrp(ss.getDbm());
                if (SignalLevels.TdscdmaLevels.validLevel(ss.getLevel()) != null)
                    out.addTdscdmaLevel(ss.getLevel());
            }
        }
    }

    /**
     * Builds a record with every field set to a fixed value and every list holding 2 and 3. In
     * toJson, the full form gives each metric counts of 1 for 2 and 1 for 3, and the lastonly form
     * gives 3. Because type is Lte and cellId 111 has identity, toJson recomputes lteEnbId and
     * lteSectorId from 111, replacing the 12 stored here. The WCDMA and NR derived ids stay at 12.
     */
    public static PCellInfo createSample() {
        PCellInfo pCellInfo = new PCellInfo();

        pCellInfo.visibility = 2;
        pCellInfo.connected = 2;
        pCellInfo.cellId = 111;
        pCellInfo.channelNumber = 222;
        pCellInfo.type = "Lte";
        pCellInfo.mcc = 12;
        pCellInfo.mnc = 12;
        pCellInfo.lac = 12;
        pCellInfo.primaryServingConn = 22;
        pCellInfo.secondaryServingConn = 22;
        pCellInfo.tac = 22;
        pCellInfo.mccStr = "11";
        pCellInfo.mncStr = "22";
        pCellInfo.nrPci = 123;
        pCellInfo.wcdmaRnc = 12;
        pCellInfo.wcdmaCellId = 12;
        pCellInfo.lteEnbId = 12;
        pCellInfo.lteSectorId = 12;
        pCellInfo.nrEnbId = 12;
        pCellInfo.nrCellId = 12;
        pCellInfo.gsmBsic = 12;
        pCellInfo.ltePci = 12;
        pCellInfo.cdmaNetworkId = 12;
        pCellInfo.cdmaSystemId = 12;
        pCellInfo.wcdmaPsc = 12;
        pCellInfo.tdscdmaCpid = 12;

        pCellInfo.gsmRssiList.add(2);
        pCellInfo.gsmRssiList.add(3);

        pCellInfo.tdscdmaRsrpList.add(2);
        pCellInfo.tdscdmaRsrpList.add(3);

        pCellInfo.tdscdmaLevelList.add(2);
        pCellInfo.tdscdmaLevelList.add(3);

        pCellInfo.gsmBerList.add(2);
        pCellInfo.gsmBerList.add(3);

        pCellInfo.gsmLevelList.add(2);
        pCellInfo.gsmLevelList.add(3);

        pCellInfo.gsmTimingAdvanceList.add(2);
        pCellInfo.gsmTimingAdvanceList.add(3);

        pCellInfo.cdmaDbmList.add(2);
        pCellInfo.cdmaDbmList.add(3);

        pCellInfo.cdmaEcioList.add(2);
        pCellInfo.cdmaEcioList.add(3);

        pCellInfo.evdoSnrList.add(2);
        pCellInfo.evdoSnrList.add(3);

        pCellInfo.cdmaLevelList.add(2);
        pCellInfo.cdmaLevelList.add(3);

        pCellInfo.lteRsrpList.add(2);
        pCellInfo.lteRsrpList.add(3);

        pCellInfo.lteRsrqList.add(2);
        pCellInfo.lteRsrqList.add(3);

        pCellInfo.lteRssnrList.add(2);
        pCellInfo.lteRssnrList.add(3);

        pCellInfo.lteCqiList.add(2);
        pCellInfo.lteCqiList.add(3);

        pCellInfo.lteRssiList.add(2);
        pCellInfo.lteRssiList.add(3);

        pCellInfo.lteLevelList.add(2);
        pCellInfo.lteLevelList.add(3);

        pCellInfo.lteTimingAdvanceList.add(2);
        pCellInfo.lteTimingAdvanceList.add(3);

        pCellInfo.wcdmaRscpList.add(2);
        pCellInfo.wcdmaRscpList.add(3);

        pCellInfo.nrSsRsrqList.add(2);
        pCellInfo.nrSsRsrqList.add(3);

        pCellInfo.nrCsiSinrList.add(2);
        pCellInfo.nrCsiSinrList.add(3);

        pCellInfo.nrCsiRsrqList.add(2);
        pCellInfo.nrCsiRsrqList.add(3);

        pCellInfo.nrLevelList.add(2);
        pCellInfo.nrLevelList.add(3);

        pCellInfo.nrCsiRsrpList.add(2);
        pCellInfo.nrCsiRsrpList.add(3);

        pCellInfo.nrSsRsrpList.add(2);
        pCellInfo.nrSsRsrpList.add(3);

        pCellInfo.nrSsSinrList.add(2);
        pCellInfo.nrSsSinrList.add(3);

        return pCellInfo;
    }
}
