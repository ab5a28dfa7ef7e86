/*
 * Holds one subscription's telephony snapshot and keeps its signal-strength fields live while it
 * is being refreshed. refresh() clears and re-reads operator, SIM, call, data and cell-list values
 * from the TelephonyManager, picks the registered cell, and derives the network type and active
 * connection. On first use it also starts a looper thread that registers a PhoneStateListener,
 * whose callbacks write service, call, data-connection and per-technology signal fields into the
 * same object. A timeout thread clears stale signal values and unregisters the listener 30 seconds
 * after the last refresh. Integer.MAX_VALUE marks an unknown number throughout; toJson,
 * toSCellInfo and notifyIfChanged read the snapshot to export it or to broadcast a change against
 * an earlier copy.
 */
package com.bradania.android.sdk.cellinfo;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.SCellInfo;
import com.bradania.android.sdk.telephony.NetworkTypeGroup;
import com.bradania.android.sdk.module.SubscriptionHelper;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SignalLevels;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class PhoneState {

    /**
     * Call state as last reported by the listener callback. callState further down is the value
     * read directly in refresh(). Stays Integer.MAX_VALUE until a callback arrives.
     */
    public int lCallState = Integer.MAX_VALUE;
    public int dataConnection = Integer.MAX_VALUE;
    public int serviceState = Integer.MAX_VALUE;
    /**
     * Written on the listener thread; volatile makes each new string visible to readers on other
     * threads, and the same holds for signalStrengthStr.
     */
    public volatile String serviceStateStr = null;
    public volatile String signalStrengthStr = null;
    /**
     * Last SignalStrength object delivered to the listener, kept by reference; resetSignalValues
     * does not clear it.
     */
    public SignalStrength signalStrength = null;
    /**
     * Per-technology signal values. Each stays Integer.MAX_VALUE unless the listener saw a reading
     * that passed the matching SignalLevels check, and resetSignalValues returns all of them to
     * that sentinel.
     */
    public int tdscdmaRscp = Integer.MAX_VALUE;
    public int tdscdmaLevel = Integer.MAX_VALUE;
    public int gsmRssi = Integer.MAX_VALUE;
    public int gsmBer = Integer.MAX_VALUE;
    public int gsmLevel = Integer.MAX_VALUE;
    public int gsmTimingAdvance = Integer.MAX_VALUE;
    public int cdmaDbm = Integer.MAX_VALUE;
    public int cdmaEcio = Integer.MAX_VALUE;
    public int evdoSnr = Integer.MAX_VALUE;
    public int cdmaLevel = Integer.MAX_VALUE;
    public int lteRsrp = Integer.MAX_VALUE;
    public int lteRsrq = Integer.MAX_VALUE;
    public int lteRssnr = Integer.MAX_VALUE;
    public int lteCqi = Integer.MAX_VALUE;
    public int lteRssi = Integer.MAX_VALUE;
    public int lteLevel = Integer.MAX_VALUE;
    public int lteTimingAdvance = Integer.MAX_VALUE;
    public int wcdmaRscp = Integer.MAX_VALUE;
    public int nrSsSinr = Integer.MAX_VALUE;
    public int nrSsRsrq = Integer.MAX_VALUE;
    public int nrSsRsrp = Integer.MAX_VALUE;
    public int nrCsiSinr = Integer.MAX_VALUE;
    public int nrCsiRsrq = Integer.MAX_VALUE;
    public int nrCsiRsrp = Integer.MAX_VALUE;
    public int nrLevel = Integer.MAX_VALUE;
    /**
     * Unvalidated readings stored next to the checked ones, so a value the checks rejected can
     * still be inspected.
     */
    public int lteRsrpRaw = Integer.MAX_VALUE;
    public int lteRsrqRaw = Integer.MAX_VALUE;
    public int gsmBerRaw = Integer.MAX_VALUE;
    public int gsmRssiRaw = Integer.MAX_VALUE;
    public int wcdmaRscpRaw = Integer.MAX_VALUE;
    public String fiveGMode = null;
    public String activeConnection = null;
    public String phoneTypeStr = null;
    public String networkOperator = null;
    public String networkOperatorName = null;
    public String simOperator = null;
    public String simOperatorName = null;
    public String networkCountryIso = null;
    public String simCountryIso = null;
    /**
     * Cell list fetched during refresh(); the serving cell comes from it, and toJson derives the
     * serving and neighbour cells from it again.
     */
    public List<CellInfo> cellInfoList;
    public boolean dataEnabled = false;
    public int dataState = Integer.MAX_VALUE;
    public int networkType = Integer.MAX_VALUE;
    public int callState = Integer.MAX_VALUE;
    /**
     * A long initialised with Integer.MAX_VALUE, so toJson treats both Integer.MAX_VALUE and
     * Long.MAX_VALUE as unknown.
     */
    public long cellId = Integer.MAX_VALUE;
    public int cellChannelNumber = Integer.MAX_VALUE;
    /**
     * Set by the service-state callback on API P and above to FDD, TDD or null.
     */
    public String duplexMode = null;
    /**
     * Channel taken from ServiceState, with -1 stored as Integer.MAX_VALUE. cellChannelNumber
     * above is the serving cell's channel from refresh().
     */
    public int channelNumber = Integer.MAX_VALUE;
    public int[] cellBandwidths = null;
    /**
     * Registered cell picked from cellInfoList in refresh(). When it is null, network-type
     * detection goes down the TelephonyManager path instead.
     */
    public PCellInfo servingCell = null;
    private long timestamp;
    /**
     * Subscription this snapshot describes; it also forms the JSON key subId_<id> in toJson.
     */
    public int subscriptionId;
    /**
     * Stays Integer.MAX_VALUE when SubscriptionHelper reports no default subscription.
     */
    public int defaultSubscriptionId = Integer.MAX_VALUE;
    public boolean roaming = false;

    // For internal purpose
    private volatile long updateTime;
    /**
     * Callback timestamps in milliseconds, written on the listener thread. The timeout thread
     * reads signalStrengthTime to clear signal values that have not been refreshed for 30 seconds.
     */
    private volatile long serviceStateTime;
    private volatile long callStateTime;
    private volatile long dataConnectionTime;
    private volatile long signalStrengthTime;

    /**
     * Only the most recent watchdog is tracked; starting a new one interrupts the previous one
     * first.
     */
    private Thread timeoutThread = null;
    /**
     * One-element array so the listener thread's Runnable can publish its Looper and the timeout
     * thread can later quit it.
     */
    final Looper[] loopers = new Looper[1];
    /**
     * Non-null while registered. startListenerThread uses it to avoid a second listener, and the
     * timeout thread sets it back to null after unregistering.
     */
    private PhoneStateListener phoneStateListener = null;
    /**
     * Manager bound to this subscription, as created in getAllPhoneStates. copyFrom shares it by
     * reference.
     */
    private TelephonyManager telephonyManager;


    /**
     * Stores the manager and subscription only. No telephony value is read until refresh() is
     * called, so every measured field starts at its unknown sentinel.
     */
    public PhoneState(TelephonyManager telephonyManager, int subscriptionId) {
        this.telephonyManager = telephonyManager;
        this.subscriptionId = subscriptionId;
        // Looked up once at construction, so a later change of default subscription does not reach
        // this field. toSCellInfo queries the helper again.
        Integer defaultSubId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
        if (defaultSubId != null) {
            this.defaultSubscriptionId = defaultSubId;
        }
    }


    /**
     * Copy constructor. It takes another state's snapshot values but not its listener, timeout
     * thread or refresh timers, so the copy receives no later callbacks.
     */
    public PhoneState(PhoneState state) {
        copyFrom(state);
    }

    /**
     * Field-by-field copy, used for example to keep a previous snapshot for notifyIfChanged. The
     * cell list and bandwidth array are duplicated, while the SignalStrength object and
     * telephonyManager are shared by reference.
     */
    public void copyFrom(PhoneState state) {
        simOperatorName = state.simOperatorName;
        lCallState = state.lCallState;
        dataConnection = state.dataConnection;
        serviceState = state.serviceState;
        signalStrengthStr = state.signalStrengthStr;
        signalStrength = state.signalStrength;
        serviceStateStr = state.serviceStateStr;
        tdscdmaLevel = state.tdscdmaLevel;
        tdscdmaRscp = state.tdscdmaRscp;
        lteLevel = state.lteLevel;
        lteRssi = state.lteRssi;
        gsmRssi = state.gsmRssi;
        gsmBer = state.gsmBer;
        gsmLevel = state.gsmLevel;
        gsmTimingAdvance = state.gsmTimingAdvance;
        cdmaDbm = state.cdmaDbm;
        cdmaEcio = state.cdmaEcio;
        evdoSnr = state.evdoSnr;
        cdmaLevel = state.cdmaLevel;
        lteRsrp = state.lteRsrp;
        lteRsrq = state.lteRsrq;
        lteRssnr = state.lteRssnr;
        lteCqi = state.lteCqi;
        lteTimingAdvance = state.lteTimingAdvance;
        wcdmaRscp = state.wcdmaRscp;
        nrSsSinr = state.nrSsSinr;
        nrSsRsrq = state.nrSsRsrq;
        nrSsRsrp = state.nrSsRsrp;
        nrCsiSinr = state.nrCsiSinr;
        nrCsiRsrq = state.nrCsiRsrq;
        nrCsiRsrp = state.nrCsiRsrp;
        nrLevel = state.nrLevel;
        lteRsrpRaw = state.lteRsrpRaw;
        lteRsrqRaw = state.lteRsrqRaw;
        gsmBerRaw = state.gsmBerRaw;
        gsmRssiRaw = state.gsmRssiRaw;
        wcdmaRscpRaw = state.wcdmaRscpRaw;
        fiveGMode = state.fiveGMode;
        activeConnection = state.activeConnection;
        phoneTypeStr = state.phoneTypeStr;
        networkOperator = state.networkOperator;
        networkOperatorName = state.networkOperatorName;
        simOperator = state.simOperator;
        networkCountryIso = state.networkCountryIso;
        simCountryIso = state.simCountryIso;
        try {
            // new ArrayList<>(null) throws, so a source without a cell list leaves the copy's list
            // null.
            cellInfoList = new ArrayList<>(state.cellInfoList);
        } catch (Exception e) {
            cellInfoList = null;
        }
        dataEnabled = state.dataEnabled;
        dataState = state.dataState;
        networkType = state.networkType;
        callState = state.callState;
        cellId = state.cellId;
        cellChannelNumber = state.cellChannelNumber;
        duplexMode = state.duplexMode;
        channelNumber = state.channelNumber;
        // When the source has no bandwidths, the target keeps whatever array it already had.
        if (state.cellBandwidths != null) {
            cellBandwidths = Arrays.copyOf(state.cellBandwidths, state.cellBandwidths.length);
        }
        // How the serving cell is duplicated is up to PCellInfo.copy.
        servingCell = PCellInfo.copy(state.servingCell);
        subscriptionId = state.subscriptionId;
        defaultSubscriptionId = state.defaultSubscriptionId;
        timestamp = state.timestamp;
        roaming = state.roaming;
        telephonyManager = state.telephonyManager;
    }


    /**
     * Synchronous re-read of the snapshot. Each call also moves updateTime forward, which keeps
     * the background listener alive for another 30 seconds, so callers that want live signal
     * values must call it periodically. Signal fields are not read here; they come only from the
     * listener callbacks.
     */
    public void refresh(final Context context) {
        // Clear everything this method derives, so a value the manager no longer reports does not
        // survive from the previous refresh.
        simOperatorName = null;
        networkOperatorName = null;
        simCountryIso = null;
        networkCountryIso = null;
        simOperator = null;
        networkOperator = null;
        phoneTypeStr = null;
        fiveGMode = null;
        activeConnection = null;
        dataState = Integer.MAX_VALUE;
        cellChannelNumber = Integer.MAX_VALUE;
        cellId = Integer.MAX_VALUE;
        callState = Integer.MAX_VALUE;
        networkType = Integer.MAX_VALUE;
        cellInfoList = null;
        roaming = false;
        dataEnabled = false;
        final TelephonyManager tm = telephonyManager;
        // Must be set before the listener starts, because the watchdog compares against it and
        // would expire on its first tick if updateTime were still far in the past.
        updateTime = System.currentTimeMillis();
        // Returns at once when a listener is already registered. Otherwise the listener comes up
        // asynchronously on its own thread, so the first callbacks may arrive after refresh()
        // returns.
        startListenerThread();
        dataState = tm.getDataState();
        // getCallState can throw without the READ_PHONE_STATE permission; callState then stays
        // Integer.MAX_VALUE.
        try {
            callState = tm.getCallState();
        } catch (Exception e) {
            EDebug.l("READ_PHONE_STATE permission required");
        }
        dataEnabled = tm.isDataEnabled();
        // The fetched list is the basis for the serving-cell choice below.
        cellInfoList = PCellInfo.fetchCellInfo(context, telephonyManager);

        // Each operator and country string is kept only when it is non-null and non-empty, so an
        // empty answer leaves the field null and toJson omits it.
        if (tm.getNetworkOperator() != null && !tm.getNetworkOperator().isEmpty()) {
            networkOperator = tm.getNetworkOperator();
        }
        if (tm.getNetworkOperatorName() != null && !tm.getNetworkOperatorName().isEmpty()) {
            networkOperatorName = tm.getNetworkOperatorName();
        }
        if (tm.getSimOperator() != null && !tm.getSimOperator().isEmpty()) {
            simOperator = tm.getSimOperator();
        }
        if (tm.getSimOperatorName() != null && !tm.getSimOperatorName().isEmpty()) {
            simOperatorName = tm.getSimOperatorName();
        }
        if (tm.getNetworkCountryIso() != null && !tm.getNetworkCountryIso().isEmpty()) {
            networkCountryIso = tm.getNetworkCountryIso();
        }
        if (tm.getSimCountryIso() != null && !tm.getSimCountryIso().isEmpty()) {
            simCountryIso = tm.getSimCountryIso();
        }

        roaming = NetworkUtils.isRoaming(context, tm);

        // Unrecognised phone types are kept as UNKNOWN_ followed by the numeric constant, so a
        // type value of 7 gives UNKNOWN_7.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneTypeStr = "NONE";
        } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            phoneTypeStr = "GSM";
        } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            phoneTypeStr = "CDMA";
        } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_SIP) {
            phoneTypeStr = "SIP";
        } else {
            phoneTypeStr = "UNKNOWN_" + tm.getPhoneType();
        }

        // cellId and cellChannelNumber stay at the sentinel when no registered cell is found.
        servingCell = PCellInfo.fromRegisteredCell(cellInfoList);
        if (servingCell != null) {
            cellId = servingCell.getCellId();
            cellChannelNumber = servingCell.getChannelNumber();
        }
        // With a typed serving cell, the cell's technology decides networkType, but an IWLAN data
        // connection outranks it. For example, an Lte serving cell with a non-null 5G NR status
        // becomes NETWORK_TYPE_NR with fiveGMode taken from that status, while an Lte cell without
        // a status stays NETWORK_TYPE_LTE. An unmatched type string leaves networkType at the
        // sentinel.
        if (servingCell != null && servingCell.getType() != null) {
            String cellType = servingCell.getType();

            Integer type = NetworkUtils.getDataConnectionType(context, telephonyManager);
            if (type != null && type == TelephonyManager.NETWORK_TYPE_IWLAN)
                this.networkType = TelephonyManager.NETWORK_TYPE_IWLAN;
            else if (cellType.contentEquals("Gsm"))
                networkType = TelephonyManager.NETWORK_TYPE_GPRS;
            else if (cellType.contentEquals("Cdma"))
                networkType = TelephonyManager.NETWORK_TYPE_CDMA;
            else if (cellType.contentEquals("Tdscdma"))
                networkType = TelephonyManager.NETWORK_TYPE_TD_SCDMA;
            else if(cellType.contentEquals("Wcdma"))
                networkType = TelephonyManager.NETWORK_TYPE_UMTS;
            else if (cellType.contentEquals("Lte")) {
                networkType = TelephonyManager.NETWORK_TYPE_LTE;
                Integer state = NetworkUtils.get5gNrStatus(context, telephonyManager);
                if(state != null) {
                    fiveGMode = NetworkUtils.get5gMode(state);
                    networkType = TelephonyManager.NETWORK_TYPE_NR;
                }
            }
            else if(cellType.contentEquals("Nr"))
                networkType = TelephonyManager.NETWORK_TYPE_NR;

            // Wi-Fi takes precedence; otherwise the generation name of the network type just
            // derived is used.
            if (NetworkUtils.isWifiConnected(context))
                activeConnection = "WIFI";
            else
                activeConnection = NetworkUtils.getGenerationName(networkType);
        } else {
            // Without a usable serving cell, the manager's own network type is used.
            try {
                networkType = tm.getNetworkType();
                if (NetworkUtils.is4G(networkType)) {
                    Integer nr = NetworkUtils.get5gNrStatus(context, telephonyManager);
                    // On this path the status value itself becomes networkType, whereas the
                    // serving-cell path stores NETWORK_TYPE_NR and keeps the status in fiveGMode.
                    if (nr != null) networkType = nr;
                }
            } catch (Exception e) {
                // A throwing getNetworkType falls back to the sentinel, which sends control into
                // the data-connection lookup below.
                networkType = Integer.MAX_VALUE;
            }
            // 0 or the sentinel means no usable type, so the data-connection type is tried. A
            // result of 100, 101 or NETWORK_TYPE_NR sets fiveGMode and collapses to
            // NETWORK_TYPE_NR; a null result leaves networkType at 0.
            if (networkType == 0 || networkType == Integer.MAX_VALUE) {
                Integer type = NetworkUtils.getDataConnectionType(context, telephonyManager);
                if (type != null && (type == 100 || type == 101 || type == TelephonyManager.NETWORK_TYPE_NR)) {
                    fiveGMode = NetworkUtils.get5gMode(type);
                    type = TelephonyManager.NETWORK_TYPE_NR;
                }
                networkType = type != null ? type : 0;
            }
            if (NetworkUtils.isWifiConnected(context))
                activeConnection = "WIFI";
            else
                activeConnection = NetworkUtils.getGenerationName(networkType);
        }
    }


    /**
     * Returns every per-technology measurement, raw ones included, to Integer.MAX_VALUE. It runs
     * before each signal report is parsed and from the watchdog when readings go stale.
     * signalStrength, signalStrengthStr, channel, duplex and bandwidth data are left untouched.
     */
    public void resetSignalValues() {
        lteRsrpRaw = Integer.MAX_VALUE;
        lteRsrqRaw = Integer.MAX_VALUE;
        gsmBerRaw = Integer.MAX_VALUE;
        gsmRssiRaw = Integer.MAX_VALUE;
        wcdmaRscpRaw = Integer.MAX_VALUE;
        wcdmaRscp = Integer.MAX_VALUE;
        cdmaLevel = Integer.MAX_VALUE;
        evdoSnr = Integer.MAX_VALUE;
        cdmaEcio = Integer.MAX_VALUE;
        cdmaDbm = Integer.MAX_VALUE;
        nrLevel = Integer.MAX_VALUE;
        nrCsiRsrp = Integer.MAX_VALUE;
        nrCsiRsrq = Integer.MAX_VALUE;
        nrCsiSinr = Integer.MAX_VALUE;
        nrSsRsrp = Integer.MAX_VALUE;
        nrSsRsrq = Integer.MAX_VALUE;
        nrSsSinr = Integer.MAX_VALUE;
        lteTimingAdvance = Integer.MAX_VALUE;
        lteLevel = Integer.MAX_VALUE;
        lteRssi = Integer.MAX_VALUE;
        lteCqi = Integer.MAX_VALUE;
        lteRssnr = Integer.MAX_VALUE;
        lteRsrq = Integer.MAX_VALUE;
        lteRsrp = Integer.MAX_VALUE;
        gsmTimingAdvance = Integer.MAX_VALUE;
        gsmLevel = Integer.MAX_VALUE;
        gsmBer = Integer.MAX_VALUE;
        gsmRssi = Integer.MAX_VALUE;
        tdscdmaLevel = Integer.MAX_VALUE;
        tdscdmaRscp = Integer.MAX_VALUE;
    }


    /**
     * Exports the snapshot without the CellList section.
     */
    public JSONObject toJson(JSONObject jo) {
        return toJson(jo, false);
    }

    /**
     * Adds this snapshot to jo under subId_<subscriptionId> and returns jo, or returns null when
     * jo is null. Sentinel, null and empty values are left out. Passing one JSONObject through the
     * states of several subscriptions collects them side by side, while a repeated subscription id
     * replaces the earlier entry. An exception is logged and jo is returned without this entry.
     */
    public JSONObject toJson(JSONObject jo, boolean withCells) {
        if (jo == null)
            return null;
        JSONObject sub = new JSONObject();
        try {
            String networkTypeStr = NetworkUtils.getGenerationName(networkType);

            if (servingCell != null) {
                // The numeric MCC and MNC are preferred. The string form is written only when the
                // number is the sentinel, for example getMcc() at Integer.MAX_VALUE with a
                // non-null getMccStr().
                if (servingCell.getMcc() != Integer.MAX_VALUE)
                    sub.put("MCC", servingCell.getMcc());
                else if (servingCell.getMccStr() != null)
                    sub.put("MCC", servingCell.getMccStr());
                if (servingCell.getMnc() != Integer.MAX_VALUE)
                    sub.put("MNC", servingCell.getMnc());
                else if (servingCell.getMncStr() != null)
                    sub.put("MNC", servingCell.getMncStr());
                if (servingCell.getLac() != Integer.MAX_VALUE)
                    sub.put("LAC", servingCell.getLac());
                if (servingCell.getTac() != Integer.MAX_VALUE)
                    sub.put("TAC", servingCell.getTac());
            }

            if (cellId != Integer.MAX_VALUE && cellId != Long.MAX_VALUE)
                sub.put("CellID", cellId);

            if (!networkTypeStr.isEmpty())
                sub.put("NetworkType", networkTypeStr);
            if (fiveGMode != null && !fiveGMode.isEmpty())
                sub.put("5GMode", fiveGMode);
            if (activeConnection != null && !activeConnection.isEmpty())
                sub.put("ActiveConnType", activeConnection);

            if (cellChannelNumber != Integer.MAX_VALUE)
                sub.put("ChNumber", cellChannelNumber);
            // Bandwidths are written as one string in Arrays.toString form, such as [20000,
            // 10000], not as a JSON array.
            if (cellBandwidths != null && cellBandwidths.length > 0)
                sub.put("CellBandwidths", Arrays.toString(cellBandwidths));


            if (networkOperator != null && !networkOperator.isEmpty())
                sub.put("NetworkOperator", networkOperator);
            if (networkOperatorName != null && !networkOperatorName.isEmpty())
                sub.put("NetworkOperatorName", networkOperatorName);

            if (simOperator != null && !simOperator.isEmpty())
                sub.put("SimOperator", simOperator);

            if (networkCountryIso != null && !networkCountryIso.isEmpty())
                sub.put("NetworkCountryIso", networkCountryIso);
            if (simCountryIso != null && !simCountryIso.isEmpty())
                sub.put("SimCountryIso", simCountryIso);

            if (phoneTypeStr != null && !phoneTypeStr.isEmpty())
                sub.put("PhoneType", phoneTypeStr);

            if (duplexMode != null && !duplexMode.isEmpty()) {
                sub.put("DuplexMode", duplexMode);
            }
            // Roaming is written even when false, unlike the optional fields above.
            sub.put("Roaming", roaming);
            // The cell lists are rebuilt from cellInfoList rather than from servingCell. A failure
            // inside this block is logged and drops only CellList, not the rest of the entry.
            if (withCells) {
                // --- Cells
                try {
                    JSONObject cells = new JSONObject();
                    PCellInfo currentCell = PCellInfo.fromRegisteredCell(cellInfoList);
                    List<PCellInfo> neighboringCells = PCellInfo.fromUnregisteredCells(cellInfoList);

                    if (currentCell != null) {
                        // The serving cell sits under Servers with the single key 0.
                        cells.put("Servers", new JSONObject().put("0", currentCell.toJson(true)));
                    }

                    if (neighboringCells != null && !neighboringCells.isEmpty()) {
                        JSONObject cj = new JSONObject();
                        // Neighbours are keyed by list position as the strings 0, 1, 2 and so on.
                        Integer i = 0;
                        for (PCellInfo cs : neighboringCells) {
                            cj.put(i.toString(), cs.toJson(true));
                            i++;
                        }
                        cells.put("Neighbours", cj);
                    }

                    sub.put("CellList", cells);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
            // --- End of Cells
            jo.put("subId_" + subscriptionId, sub);

        } catch (Exception e) {
            EDebug.l(e);
        }
        return jo;
    }

    /**
     * Debug dump of every field. Its l and t key prefixes differ from the field names, and unknown
     * numbers print as 2147483647.
     */
    @Override
    public String toString() {
        return "PState{" +
                "lCallState=" + lCallState +
                ", lDataConnection=" + dataConnection +
                ", lServiceState=" + serviceState +
                ", lServiceStateStr='" + serviceStateStr + '\'' +
                ", lSignalStrengthStr='" + signalStrengthStr + '\'' +
                ", lTDSCDMA_RSRP=" + tdscdmaRscp +
                ", lTDSCDMA_LEVEL=" + tdscdmaLevel +
                ", lGSM_RSSI=" + gsmRssi +
                ", lGSM_BER=" + gsmBer +
                ", lGSM_LEVEL=" + gsmLevel +
                ", lGSM_TIMING_ADVANCE=" + gsmTimingAdvance +
                ", lCDMA_dBm=" + cdmaDbm +
                ", lCDMA_ECIO=" + cdmaEcio +
                ", lEVDO_SNR=" + evdoSnr +
                ", lCDMA_LEVEL=" + cdmaLevel +
                ", lLTE_RSRP=" + lteRsrp +
                ", lLTE_RSRQ=" + lteRsrq +
                ", lLTE_RSSNR=" + lteRssnr +
                ", lLTE_CQI=" + lteCqi +
                ", lLTE_RSSI=" + lteRssi +
                ", lLTE_LEVEL=" + lteLevel +
                ", lLTE_TIMING_ADVANCE=" + lteTimingAdvance +
                ", lWCDMA_RSCP=" + wcdmaRscp +
                ", lNR_SS_SINR=" + nrSsSinr +
                ", lNR_SS_RSRQ=" + nrSsRsrq +
                ", lNR_SS_RSRP=" + nrSsRsrp +
                ", lNR_CSI_SINR=" + nrCsiSinr +
                ", lNR_CSI_RSRQ=" + nrCsiRsrq +
                ", lNR_CSI_RSRP=" + nrCsiRsrp +
                ", lNR_LEVEL=" + nrLevel +
                ", lLTE_RSRP_RAW=" + lteRsrpRaw +
                ", lLTE_RSRQ_RAW=" + lteRsrqRaw +
                ", lGSM_BER_RAW=" + gsmBerRaw +
                ", lGSM_RSSI_RAW=" + gsmRssiRaw +
                ", lWCDMA_RSCP_RAW=" + wcdmaRscpRaw +
                ", t5GMode='" + fiveGMode + '\'' +
                ", tActiveConnection='" + activeConnection + '\'' +
                ", tPhoneTypeStr='" + phoneTypeStr + '\'' +
                ", tNetworkOperator='" + networkOperator + '\'' +
                ", tNetworkOperatorName='" + networkOperatorName + '\'' +
                ", tSimOperator='" + simOperator + '\'' +
                ", tNetworkCountryIso='" + networkCountryIso + '\'' +
                ", tSimCountryIso='" + simCountryIso + '\'' +
                ", tCellInfoList=" + cellInfoList +
                ", tIsDataEnabled=" + dataEnabled +
                ", tDataState=" + dataState +
                ", tNetworkType=" + networkType +
                ", tCallState=" + callState +
                ", tCellID=" + cellId +
                ", tChNumber=" + cellChannelNumber +
                ", lDuplexMode='" + duplexMode + '\'' +
                ", lChNumber=" + channelNumber +
                ", lCellBandwidths=" + Arrays.toString(cellBandwidths) +
                ", tServingCellInfo=" + servingCell +
                ", subscriptionId=" + subscriptionId +
                ", defaultSubscriptionId=" + defaultSubscriptionId +
                ", tIsRoaming=" + roaming +
                '}';
    }


    /**
     * Starts the thread that owns the listener's Looper. Callbacks are delivered through that
     * Looper, so the thread sits in Looper.loop until the watchdog quits it.
     */
    private void startListenerThread() {
        // A registered listener is reused. Only after the watchdog has cleared it does a later
        // refresh() start a new thread.
        if (phoneStateListener != null) return;

        if (telephonyManager == null) {
            EDebug.l("PState::registerListenersForPState: telephonyManager == null");
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The listener is created after prepare, so it binds to this thread's Looper and
                // its callbacks run on this thread.
                Looper.prepare();
                // Published for the watchdog, which quits this Looper to end the thread.
                loopers[0] = Looper.myLooper();
                registerPhoneStateListener();
                Looper.loop();
            }
        });

        // The random suffix from 0 to 99 only varies the name; two threads can end up with the
        // same name.
        t.setName("PState_Listener_" + new Random().nextInt(100));
        t.start();
    }


    /**
     * Runs on the listener thread. It builds the listener whose callbacks write into this object,
     * registers it for data-connection, call, service-state and signal-strength events, and then
     * starts the watchdog. If registration throws, the error is logged and no watchdog is started.
     */
    private void registerPhoneStateListener() {
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);
                // The timestamp is taken before parsing, so it advances even when parsing below
                // fails.
                serviceStateTime = System.currentTimeMillis();
                try {
                    // serviceStateStr keeps the full ServiceState text, and serviceState keeps the
                    // numeric state.
                    PhoneState.this.serviceStateStr = serviceState.toString();
                    PhoneState.this.serviceState = serviceState.getState();

                    // Duplex mode, channel and bandwidths need API P; on older releases they keep
                    // their previous values.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (serviceState.getDuplexMode() == ServiceState.DUPLEX_MODE_FDD)
                            PhoneState.this.duplexMode = "FDD";
                        else if(serviceState.getDuplexMode() == ServiceState.DUPLEX_MODE_TDD)
                            PhoneState.this.duplexMode = "TDD";
                        else
                            PhoneState.this.duplexMode = null;

                        // A channel of -1 is stored as the sentinel, like every other unknown
                        // number.
                        PhoneState.this.channelNumber = serviceState.getChannelNumber() == -1 ? Integer.MAX_VALUE : serviceState.getChannelNumber();
                        // The array comes straight from ServiceState; copies made through copyFrom
                        // get their own duplicate.
                        PhoneState.this.cellBandwidths = serviceState.getCellBandwidths();
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                super.onCallStateChanged(state, phoneNumber);
                PhoneState.this.callStateTime = System.currentTimeMillis();
                try {
                    EDebug.l("###DEBUG CALL STATE -> " + state);
                    PhoneState.this.lCallState = state;
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            @Override
            public void onDataConnectionStateChanged(int state) {
                super.onDataConnectionStateChanged(state);
                PhoneState.this.dataConnectionTime = System.currentTimeMillis();
                try {
                    PhoneState.this.dataConnection = state;
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            // Parses each signal report into the per-technology fields. Values are cleared first,
            // and each reading is then stored only when its SignalLevels check returns non-null. A
            // failure part-way is logged and keeps whatever was stored before it.
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                signalStrengthTime = System.currentTimeMillis();
                // Clearing first means a technology missing from this report reads as unknown
                // instead of keeping its previous value.
                resetSignalValues();

                try {
                    PhoneState.this.signalStrengthStr = signalStrength.toString();
                    PhoneState.this.signalStrength = signalStrength;

                    // From API Q the report lists per-technology CellSignalStrength objects. Only
                    // the first object of each type is used, tracked by the have flags, so a
                    // second LTE entry cannot overwrite the first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        boolean haveNR = false;
                        boolean haveLte = false;
                        boolean haveWcdma = false;
                        boolean haveCdma = false;
                        boolean haveTds = false;
                        boolean haveGsm =false;
                        for (CellSignalStrength css : signalStrength.getCellSignalStrengths()) {
                            // A failing NR reading stays at the sentinel set by resetSignalValues.
                            if (css instanceof CellSignalStrengthNr && !haveNR) {
                                haveNR = true;
                                CellSignalStrengthNr nr = (CellSignalStrengthNr) css;
                                if (SignalLevels.NrLevels.validSsSinr(nr.getSsSinr()) != null)
                                    nrSsSinr = nr.getSsSinr();
                                if (SignalLevels.NrLevels.validSsRsrq(nr.getSsRsrq()) != null)
                                    nrSsRsrq = nr.getSsRsrq();
                                // SS-RSRP falls back to getDbm() when the SS value fails the
                                // check.
                                if (SignalLevels.NrLevels.validRsrp(nr.getSsRsrp()) != null)
                                    nrSsRsrp = nr.getSsRsrp();
                                else if(SignalLevels.NrLevels.validRsrp(nr.getDbm()) != null)
                                    nrSsRsrp = nr.getDbm();
                                if (SignalLevels.NrLevels.validCsiSinr(nr.getCsiSinr()) != null)
                                    nrCsiSinr = nr.getCsiSinr();
                                if (SignalLevels.NrLevels.validCsiRsrq(nr.getCsiRsrq()) != null)
                                    nrCsiRsrq = nr.getCsiRsrq();
                                if (SignalLevels.NrLevels.validRsrp(nr.getCsiRsrp()) != null)
                                    nrCsiRsrp = nr.getCsiRsrp();
                                if (SignalLevels.NrLevels.validLevel(nr.getLevel()) != null)
                                    nrLevel = nr.getLevel();
                            } else if (css instanceof CellSignalStrengthLte && !haveLte) {
                                haveLte = true;
                                CellSignalStrengthLte lte = (CellSignalStrengthLte) css;
                                // Raw RSRP and RSRQ are recorded before validation.
                                lteRsrpRaw = lte.getRsrp();
                                lteRsrqRaw = lte.getRsrq();
                                // some kernels incorrectly provide asu levels instead of dBm
                                if (SignalLevels.LteLevels.validRsrp(lte.getRsrp()) != null)
                                    lteRsrp = lte.getRsrp();
                                else if (SignalLevels.LteLevels.rsrpFromAsu(lte.getAsuLevel()) != null) {
                                    // The ASU-derived RSRP must pass validRsrp as well; if it does
                                    // not, lteRsrp is set back to the sentinel.
                                    Integer v = SignalLevels.LteLevels.rsrpFromAsu(lte.getAsuLevel());
                                    if (v != null) v = SignalLevels.LteLevels.validRsrp(v);
                                    lteRsrp = v != null ? v : Integer.MAX_VALUE;
                                }

                                if (SignalLevels.LteLevels.validRsrq(lte.getRsrq()) != null)
                                    lteRsrq = lte.getRsrq();
                                // RSSNR is divided by 10 before the check and the store, and
                                // integer division truncates, so a reported 125 is stored as 12
                                // and -5 as 0.
                                if (SignalLevels.LteLevels.validRssnr(lte.getRssnr() / 10) != null)
                                    lteRssnr = lte.getRssnr() / 10;
                                if (SignalLevels.LteLevels.validCqi(lte.getCqi()) != null)
                                    lteCqi = lte.getCqi();
                                if (SignalLevels.LteLevels.validRssi(lte.getRssi()) != null)
                                    lteRssi = lte.getRssi();
                                if (SignalLevels.LteLevels.validLevel(lte.getLevel()) != null)
                                    lteLevel = lte.getLevel();
                                if (SignalLevels.LteLevels.validTimingAdvance(lte.getTimingAdvance()) != null)
                                    lteTimingAdvance = lte.getTimingAdvance();
                            } else if (css instanceof CellSignalStrengthWcdma && !haveWcdma) {
                                haveWcdma = true;
                                CellSignalStrengthWcdma wcdma = (CellSignalStrengthWcdma) css;
                                // WCDMA uses getDbm() as RSCP. When that fails the check, the ASU
                                // level is converted and validated instead, and a failure there
                                // leaves the sentinel.
                                wcdmaRscpRaw = wcdma.getDbm();
                                if (SignalLevels.WcdmaLevels.validRscp(wcdma.getDbm()) != null)
                                    wcdmaRscp = wcdma.getDbm();
                                else {
                                    Integer v = SignalLevels.WcdmaLevels.rscpFromAsu(wcdma.getAsuLevel());
                                    if (v != null) v = SignalLevels.WcdmaLevels.validRscp(v);
                                    wcdmaRscp = v != null ? v : Integer.MAX_VALUE;
                                }
                            } else if (css instanceof CellSignalStrengthCdma && !haveCdma) {
                                haveCdma = true;
                                CellSignalStrengthCdma cdma = (CellSignalStrengthCdma) css;
                                // CDMA dBm tries the CDMA value, then EVDO, then the generic
                                // getDbm(). Ec/Io tries CDMA, then EVDO.
                                if (SignalLevels.CdmaLevels.validDbm(cdma.getCdmaDbm()) != null)
                                    cdmaDbm = cdma.getCdmaDbm();
                                else if (SignalLevels.CdmaLevels.validDbm(cdma.getEvdoDbm()) != null)
                                    cdmaDbm = cdma.getEvdoDbm();
                                else if (SignalLevels.CdmaLevels.validDbm(cdma.getDbm()) != null)
                                    cdmaDbm = cdma.getDbm();
                                if (SignalLevels.CdmaLevels.validEcio(cdma.getCdmaEcio()) != null)
                                    cdmaEcio = cdma.getCdmaEcio();
                                else if (SignalLevels.CdmaLevels.validEcio(cdma.getEvdoEcio()) != null)
                                    cdmaEcio = cdma.getEvdoEcio();
                                if (SignalLevels.CdmaLevels.validSnr(cdma.getEvdoSnr()) != null)
                                    evdoSnr = cdma.getEvdoSnr();
                                if (SignalLevels.CdmaLevels.validLevel(cdma.getLevel()) != null)
                                    cdmaLevel = cdma.getLevel();
                            } else if (css instanceof CellSignalStrengthTdscdma && !haveTds) {
                                haveTds = true;
                                CellSignalStrengthTdscdma tds = (CellSignalStrengthTdscdma) css;
                                // TD-SCDMA RSCP falls back to getDbm() when getRscp() fails the
                                // check.
                                if (SignalLevels.TdscdmaLevels.validRscp(tds.getRscp()) != null)
                                    tdscdmaRscp = tds.getRscp();
                                else if (SignalLevels.TdscdmaLevels.validRscp(tds.getDbm()) != null)
                                    tdscdmaRscp = tds.getDbm();
                                if (SignalLevels.TdscdmaLevels.validLevel(tds.getLevel()) != null)
                                    tdscdmaLevel = tds.getLevel();
                            } else if(css instanceof CellSignalStrengthGsm && !haveGsm) {
                                haveGsm = true;
                                CellSignalStrengthGsm gsm = (CellSignalStrengthGsm) css;
                                // GSM records raw dBm and bit error rate before validation, and
                                // RSSI falls back to a validated ASU conversion.
                                gsmRssiRaw = gsm.getDbm();
                                gsmBerRaw = gsm.getBitErrorRate();
                                if (SignalLevels.GsmLevels.validRssi(gsm.getDbm()) != null)
                                    gsmRssi = gsm.getDbm();
                                else {
                                    Integer v = SignalLevels.GsmLevels.rssiFromAsu(gsm.getAsuLevel());
                                    if (v != null) v = SignalLevels.GsmLevels.validRssi(v);
                                    gsmRssi = v != null ? v : Integer.MAX_VALUE;
                                }
                                if (SignalLevels.GsmLevels.validBitErrorRate(gsm.getBitErrorRate()) != null)
                                    gsmBer = gsm.getBitErrorRate();
                                if (SignalLevels.GsmLevels.validLevel(gsm.getLevel()) != null)
                                    gsmLevel = gsm.getLevel();
                                if (SignalLevels.GsmLevels.validTimingAdvance(gsm.getTimingAdvance()) != null)
                                    gsmTimingAdvance = gsm.getTimingAdvance();
                            }
                        }

                    } else {
                        // Before Q, the networkType last derived by refresh() decides which fields
                        // this report fills. If that type is none of 2G, 3G or 4G, nothing is
                        // stored. The GSM strength is treated as ASU and converted once, with a
                        // null conversion becoming the sentinel.
                        Integer csl = SignalLevels.GsmLevels.rssiFromAsu(signalStrength.getGsmSignalStrength());
                        if (csl == null) csl = Integer.MAX_VALUE;
                        if (NetworkUtils.is2G(networkType)) {
                            gsmRssiRaw = csl;
                            gsmBer = signalStrength.getGsmBitErrorRate();
                            gsmRssi = SignalLevels.GsmLevels.validRssi(csl) == null ? Integer.MAX_VALUE : csl;
                            gsmBer = SignalLevels.GsmLevels.validBitErrorRate(signalStrength.getGsmBitErrorRate()) == null ? Integer.MAX_VALUE : signalStrength.getGsmBitErrorRate();
                            // The 2G branch also fills CDMA dBm and Ec/Io from the same report.
                            cdmaDbm = SignalLevels.CdmaLevels.validDbm(signalStrength.getCdmaDbm()) == null ? Integer.MAX_VALUE : signalStrength.getCdmaDbm();
                            cdmaEcio = SignalLevels.CdmaLevels.validEcio(signalStrength.getCdmaEcio()) == null ? Integer.MAX_VALUE : signalStrength.getCdmaEcio();
                        } else if (NetworkUtils.is3G(networkType)) {
                            // In the 3G case the converted GSM value serves as the WCDMA RSCP.
                            wcdmaRscpRaw = csl;
                            if (SignalLevels.WcdmaLevels.validRscp(csl) != null)
                                wcdmaRscp = csl;
                        } else if (NetworkUtils.is4G(networkType)) {
                            // LTE values are only reachable through hidden getters before Q
                            try {
                                // Each getter is looked up by name and its boxed result unboxed.
                                // Any Throwable, such as a missing method, is logged and skips the
                                // remaining getters, while values already stored are kept.
                                Class signalStrengthClass = signalStrength.getClass();

                                Method m = signalStrengthClass.getMethod("getLteRsrp");
                                csl = (int) m.invoke(signalStrength);
                                lteRsrpRaw = csl;
                                if (SignalLevels.LteLevels.validRsrp(csl) != null)
                                    lteRsrp = csl;
                                m = signalStrengthClass.getMethod("getLteRsrq");
                                csl = (int) m.invoke(signalStrength);
                                lteRsrqRaw = csl;
                                if (SignalLevels.LteLevels.validRsrq(csl) != null)
                                    lteRsrq = csl;
                                m = signalStrengthClass.getMethod("getLteRssnr");
                                // Divided by 10 and truncated, as on the Q path.
                                csl = (int) m.invoke(signalStrength) / 10;
                                if (SignalLevels.LteLevels.validRssnr(csl) != null)
                                    lteRssnr = csl;
                                m = signalStrengthClass.getMethod("getLteCqi");
                                csl = (int) m.invoke(signalStrength);
                                if (SignalLevels.LteLevels.validCqi(csl) != null)
                                    lteCqi = csl;
                            } catch (Throwable e) {
                                EDebug.l(e);
                            }
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        };
        // Register the listener for the telephony manager

        try {
            // The watchdog is started only after listen() returns without throwing.
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                            PhoneStateListener.LISTEN_CALL_STATE |
                            PhoneStateListener.LISTEN_SERVICE_STATE |
                            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            startTimeoutThread();

        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Starts the watchdog that ends the listener. Once per tick it resets signal values when no
     * signal report has come for 30 seconds; when no refresh() has happened for 30 seconds, it
     * resets them and exits. Because signalStrengthTime starts at 0, values are cleared on every
     * tick until the first signal report arrives.
     */
    private void startTimeoutThread() {
        if (timeoutThread != null) {
            timeoutThread.interrupt();
        }
        // The field now points to the new watchdog, so only this thread can be interrupted by the
        // next call.
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // stops listening once no refresh happened for 30 seconds
                try {
                    while (true) {
                        if (Thread.interrupted())
                            break;
                        NetworkUtils.sleep(1000);
                        // Example: with the last refresh 10 s ago and the last signal report 31 s
                        // ago, signal values are reset and the loop continues. Once 30 s have
                        // passed since the refresh, it resets once more and ends.
                        boolean isExpired = ((System.currentTimeMillis() - updateTime) >= 30000);
                        if (isExpired || ((System.currentTimeMillis() - signalStrengthTime) >= 30000)) resetSignalValues();
                        if (isExpired) break;
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                } finally {
                    // Cleanup runs however the loop ends. The listener is unregistered with
                    // LISTEN_NONE and cleared so the next refresh() builds a new one, and the
                    // Looper is quit so the listener thread's Looper.loop returns.
                    if (telephonyManager != null && phoneStateListener != null) {
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                        phoneStateListener = null;
                        loopers[0].quit();
                    }
                }
            }
        });
        timeoutThread.setName("PStateListenerTimeoutThread");
        timeoutThread.start();
    }


    /**
     * Builds the public cell summary from the serving cell and the operator strings. Only one
     * primary signal value is set, chosen in the order GSM RSSI, WCDMA RSCP, LTE RSRP, NR SS-RSRP,
     * so a cell with both GSM and LTE readings reports only GSM RSSI.
     */
    public SCellInfo toSCellInfo() {
        SCellInfo sci = new SCellInfo();
        if (servingCell != null) {
            sci.setLAC(servingCell.getLac());
            sci.setTAC(servingCell.getTac());
            sci.setCellId(servingCell.getCellId());
            sci.setMCC(servingCell.getMcc());
            sci.setMNC(servingCell.getMnc());
            sci.setChannelNumber(servingCell.getChannelNumber());
            sci.setType(servingCell.getType());
            if (servingCell.latestGsmRssi() != null)
                sci.setGsmRSSI(servingCell.latestGsmRssi());
            else if (servingCell.latestWcdmaRscp() != null)
                sci.setWcdmaRSCP(servingCell.latestWcdmaRscp());
            else if (servingCell.latestLteRsrp() != null)
                sci.setLteRSRP(servingCell.latestLteRsrp());
            else if (servingCell.latestNrSsRsrp() != null)
                sci.setNrRSRP(servingCell.latestNrSsRsrp());
            // The secondary LTE and NR values below are set independently of the primary choice,
            // whenever the serving cell has them.
            if (servingCell.latestLteRssnr() != null)
                sci.setLteRSSNR(servingCell.latestLteRssnr());
            if (servingCell.latestLteCqi() != null)
                sci.setLteCQI(servingCell.latestLteCqi());
            if (servingCell.latestLteRsrq() != null)
                sci.setLteRSRQ(servingCell.latestLteRsrq());
            if (servingCell.latestNrSsRsrq() != null)
                sci.setLteRSRQ(servingCell.latestNrSsRsrq());
            if (servingCell.latestNrSsSinr() != null)
                sci.setNrSINR(servingCell.latestNrSsSinr());
        }
        sci.setNetworkOperator(networkOperator);
        sci.setNetworkOperatorName(networkOperatorName);
        sci.setSimOperator(simOperator);
        sci.setSimOperatorName(simOperatorName);
        SubscriptionHelper subscriptionHelper = SubscriptionHelper.getInstance();
        Integer callSubscriptionId = subscriptionHelper.getDefaultSubscriptionId();
        Integer dataSubscriptionId = subscriptionHelper.getDefaultDataSubscriptionId();
        // The SIM flags compare against SubscriptionHelper's current defaults. For example,
        // subscriptionId 2 with a default call subscription of 2 gives fromCallSim true; a null
        // default leaves that flag unset.
        if (callSubscriptionId != null) sci.setFromCallSim(subscriptionId == callSubscriptionId);
        if (dataSubscriptionId != null) sci.setFromDataSim(subscriptionId == dataSubscriptionId);
        sci.setRoaming(roaming);
        return sci;
    }

    /**
     * Compares two snapshots and returns false when cell ID, network-type group, serving channel
     * and active connection all match, with a null active connection on either side counting as a
     * match. Otherwise it broadcasts a Bundle whose state names the first difference, checked in
     * the order cell ID, group, channel, connection, and returns true. Both states must be
     * non-null.
     */
    public static boolean notifyIfChanged(Context context, PhoneState currentState, PhoneState previousState) {
        NetworkTypeGroup previousNetworkTypeGroup = new NetworkTypeGroup(previousState.networkType);
        NetworkTypeGroup currentNetworkTypeGroup = new NetworkTypeGroup(currentState.networkType);

        if (currentState.cellId == previousState.cellId &&
                previousNetworkTypeGroup.isSameGroup(currentNetworkTypeGroup) &&
                currentState.cellChannelNumber == previousState.cellChannelNumber &&
                (previousState.activeConnection == null ||
                        currentState.activeConnection == null ||
                        previousState.activeConnection.contentEquals(currentState.activeConnection)))
            return false;

        // The checks are exclusive, so a new cell ID together with a new channel yields only
        // MHT_CID_CHANGED.
        Bundle bundle = new Bundle();
        if (currentState.cellId != previousState.cellId) {
            bundle.putString("state", "MHT_CID_CHANGED");
        } else if (!previousNetworkTypeGroup.isSameGroup(currentNetworkTypeGroup)) {
            bundle.putString("state", "MHT_NT_CHANGED");
        } else if (currentState.cellChannelNumber != previousState.cellChannelNumber) {
            bundle.putString("state", "MHT_CH_NUM_CHANGED");
        } else if (previousState.activeConnection != null &&
                currentState.activeConnection != null &&
                !previousState.activeConnection.contentEquals(currentState.activeConnection)) {
            bundle.putString("state", "MHT_AC_CHANGED");
        }

        // The early return ensures one of the branches above matched, so the Bundle always carries
        // a state.
        NetworkUtils.sendStateBroadcast(context, bundle);
        return true;
    }

    /**
     * Creates one unrefreshed PhoneState per active subscription, each with a TelephonyManager
     * bound to that subscription. If the lookup throws, states added before the failure are kept,
     * and the error is logged as a missing permission.
     */
    public static List<PhoneState> getAllPhoneStates(Context ctx) {
        List<PhoneState> states = new ArrayList<>();
        TelephonyManager telephonyManager = SubscriptionHelper.getInstance().getTelephonyManager(ctx);
        try {
            Set<Integer> subscriptionIds = SubscriptionHelper.getInstance().getActiveSubscriptionIds();
            if (subscriptionIds != null && !subscriptionIds.isEmpty()) {
                for (int subscriptionId : subscriptionIds) {
                    // Each subscription gets its own manager view; its PhoneState is not refreshed
                    // here.
                    TelephonyManager tm2 = telephonyManager.createForSubscriptionId(subscriptionId);
                    states.add(new PhoneState(tm2, subscriptionId));
                }
            }
        } catch (Exception e) {
            EDebug.l("No READ_PHONE_STATE permission");
        }
        // fall back to the default telephony manager
        if (states.isEmpty()) {
            // With no active subscriptions, or a lookup that failed before adding any, a single
            // state on the default manager with subscription id 0 is returned, so the list is
            // never empty.
            states.add(new PhoneState(telephonyManager, 0));
        }
        return states;
    }

}
