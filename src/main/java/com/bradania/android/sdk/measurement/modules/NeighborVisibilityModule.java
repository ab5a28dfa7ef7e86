/*
 * Collects the cells a device reports on each subscription and turns them into per-subscription
 * JSON reports that split serving cells from neighbouring ones. start copies the caller's location
 * and posts the PhoneState snapshots to a background HandlerThread. There, parseCells reads each
 * CellInfo into a CellData according to its radio technology, and copyCellData merges it into a
 * PCellInfo in that subscription's cell list, counting sightings and adding signal samples. The
 * subscriptionCells map is shared between that thread and callers of hasData, getJsonResult,
 * getResult and reset, and each access after construction holds its monitor. getJsonResult writes
 * nothing unless hasData holds, and it clears the timestamps afterwards; reset empties the map.
 */
package com.bradania.android.sdk.measurement.modules;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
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

import com.google.gson.Gson;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.cellinfo.PCellInfo;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.module.MeasurementModule;
import com.bradania.android.sdk.network.LocationUtils;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SignalLevels.CdmaLevels;
import com.bradania.android.sdk.network.SignalLevels.GsmLevels;
import com.bradania.android.sdk.network.SignalLevels.LteLevels;
import com.bradania.android.sdk.network.SignalLevels.NrLevels;
import com.bradania.android.sdk.network.SignalLevels.TdscdmaLevels;
import com.bradania.android.sdk.network.SignalLevels.WcdmaLevels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance keeps a running cell list per subscription id until reset clears it, so repeated
 * start calls add sightings to existing cells rather than replacing them.
 */
public class NeighborVisibilityModule implements MeasurementModule {
    private Context appContext;
    private Gson gson;

    /**
     * Copy of the latest non-null location passed to start; a later null location keeps the
     * earlier one, and it is never set back to null. hasData requires it, so cells alone never
     * produce a report.
     */
    private Location lastLocation = null;
    /**
     * Set on the handler thread by the first snapshot parsed after construction, reset or a report
     * (-1 means unset), and read on the caller's thread in getJsonResult.
     */
    private volatile long startTimestamp = -1;
    /**
     * Stamped only inside getJsonResult and set back to -1 at its end, so outside that call it
     * holds -1.
     */
    private volatile long finishTimestamp = -1;
    /**
     * Cell lists keyed by subscription id. The map doubles as the lock object, and apart from
     * clear in reset it is changed only on the handler thread.
     */
    private HashMap<Integer, SubscriptionCells> subscriptionCells = new HashMap<>();
    /**
     * Looper thread that runs the parsing; created on the first start and created again once stop
     * has let the old one terminate.
     */
    private HandlerThread neighborThread;

    public NeighborVisibilityModule(
            Context c) {
        // Only the application context is kept, not the passed context itself.
        appContext = c.getApplicationContext();
        gson = new Gson();
        // Here reset only sets both timestamps to -1 and clears the map, and those are already the
        // initial values.
        reset();
    }

    @Override
    public String getName() {
        return "NeighborVisibility";
    }

    /**
     * Only a null varargs array is rejected. An empty array still starts the thread and posts a
     * task that stamps startTimestamp but parses nothing. A null entry inside the array throws in
     * the task at state.subscriptionId, and the catch there ends that task.
     */
    @Override
    public void start(final Location location, final PhoneState... states) {
        if (states == null) {
            EDebug.l("@ NeighborVisibilityModule::start(): pState == null");
            return;
        }
        // A HandlerThread that has quit reaches TERMINATED and cannot be started again, so a new
        // one replaces it; a live thread is reused.
        if (neighborThread == null || neighborThread.getState() == Thread.State.TERMINATED) {
            neighborThread = new HandlerThread("NeighborVisibility");
            neighborThread.start();
        }

        if (location != null) {
            // The copy keeps later changes to the caller's Location object out of the stored
            // value.
            lastLocation = new Location(location);
        }


        // getLooper waits until the newly started thread has prepared its looper. Posted tasks run
        // there in post order, so snapshots from successive start calls are parsed one after
        // another.
        new Handler(neighborThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first snapshot parsed after a reset or a report sets the start
                    // time; later ones keep it.
                    if (startTimestamp == -1) {
                        startTimestamp = System.currentTimeMillis();
                    }

                    synchronized (subscriptionCells) {
                    for (PhoneState state : states) {
                        // A subscription seen for the first time gets a new empty block. The null
                        // check also replaces an entry mapped to null, although this class never
                        // stores one.
                        if (!subscriptionCells.containsKey(state.subscriptionId) || subscriptionCells.get(state.subscriptionId) == null) {
                            subscriptionCells.put(state.subscriptionId, new SubscriptionCells());
                        }
                        // States are merged in array order, and two states with the same
                        // subscription id feed the same cell list.
                        parseCells(subscriptionCells.get(state.subscriptionId), state);
                    }
                    }

                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        });
    }

    /**
     * Runs on the handler thread while start holds the map's monitor. Each CellInfo fills a fresh
     * CellData from the identity and signal getters of its technology, and a signal value is kept
     * only when the matching Levels validator returns non-null. The result is merged into an
     * existing PCellInfo that isSameCell matches, or appended as a new one. A Throwable ends the
     * loop early; cells already merged stay.
     */
    private void parseCells(SubscriptionCells block, PhoneState state) {

        try {
            // block.json is replaced for every snapshot, even one whose list turns out empty, and
            // it is filled and broadcast only when isProbeApiTestApp holds.
            block.json = new JSONObject();
            // i numbers the entries of block.json as "0", "1" and so on, and advances only for
            // cells written there.
            int i = 0;
            List<CellInfo> list = state.cellInfoList;
            // A null or empty list returns before touching block.cells, so earlier sightings stay
            // and no broadcast is sent for this state.
            if (list == null || list.isEmpty()) {

                EDebug.l("@ NeighborVisibilityModule:: cellInfoList.isEmpty()");
                return;
            }

            for (CellInfo cellInfo : list) {
                CellData data = new CellData();

                // getCellConnectionStatus exists from API 28 (P). On older releases both flags
                // stay false, and isRegistered is the only connection signal passed on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    data.isPrimaryConnection = cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_PRIMARY_SERVING;
                    data.isSecondaryConnection = cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING;
                }
                data.isRegistered = cellInfo.isRegistered();

                // Exactly one branch can match. A CellInfo of any other type, or an NR or TD-SCDMA
                // entry below API 29, leaves cellId at -1 and technology empty and is skipped
                // below.
                if (cellInfo instanceof CellInfoGsm) {
                    CellIdentityGsm identityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
                    data.arfcn = identityGsm.getArfcn();
                    data.bsic = identityGsm.getBsic();
                    CellSignalStrengthGsm gsmInfo = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                    data.lac = identityGsm.getLac();
                    data.mcc = identityGsm.getMcc();
                    data.mnc = identityGsm.getMnc();
                    data.technology = "Gsm";
                    data.cellId = identityGsm.getCid();

                    // The reported dBm is used when validRssi accepts it; otherwise rssiFromAsu
                    // converts the ASU level. If neither yields a value, signalStrengthDbm stays
                    // Integer.MAX_VALUE, which copyCellData treats as absent.
                    if (GsmLevels.validRssi(gsmInfo.getDbm()) != null) {
                        data.signalStrengthDbm = gsmInfo.getDbm();
                    } else if (GsmLevels.rssiFromAsu(gsmInfo.getAsuLevel()) != null) {
                        data.signalStrengthDbm = GsmLevels.rssiFromAsu(gsmInfo.getAsuLevel());
                    }

                    // getBitErrorRate is read only from API 29 (Q) on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (GsmLevels.validBitErrorRate(gsmInfo.getBitErrorRate()) != null) {
                            data.bitErrorRate = gsmInfo.getBitErrorRate();
                        }
                    }

                    if (GsmLevels.validLevel(gsmInfo.getLevel()) != null) {
                        data.gsmLevel = gsmInfo.getLevel();
                    }
                    if (GsmLevels.validTimingAdvance(gsmInfo.getTimingAdvance()) != null) {
                        data.gsmTimingAdvance = gsmInfo.getTimingAdvance();
                    }


                } else if (cellInfo instanceof CellInfoLte) {
                    CellIdentityLte identityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                    // The EARFCN goes into the shared arfcn field, which is passed together with
                    // cellId and technology to the PCellInfo constructor.
                    data.arfcn = identityLte.getEarfcn();
                    CellSignalStrengthLte lteInfo = ((CellInfoLte) cellInfo).getCellSignalStrength();
                    data.tac = identityLte.getTac();
                    data.mcc = identityLte.getMcc();
                    data.mnc = identityLte.getMnc();
                    data.technology = "Lte";
                    data.cellId = identityLte.getCi();
                    data.ltePci = identityLte.getPci();

                    // When the direct RSRP is rejected, a value derived from the ASU level is
                    // used, the same fallback pattern as GSM.
                    if (LteLevels.validRsrp(lteInfo.getRsrp()) != null) {
                        data.lteRsrp = lteInfo.getRsrp();
                    } else if (LteLevels.rsrpFromAsu(lteInfo.getAsuLevel()) != null) {
                        data.lteRsrp = LteLevels.rsrpFromAsu(lteInfo.getAsuLevel());
                    }
                    if (LteLevels.validRsrq(lteInfo.getRsrq()) != null) {
                        data.lteRsrq = lteInfo.getRsrq();
                    }
                    // getRssnr is divided by 10 before it is validated and stored, and integer
                    // division truncates toward zero: 125 becomes 12 and -7 becomes 0.
                    if (LteLevels.validRssnr(lteInfo.getRssnr() / 10) != null) {
                        data.lteRssnr = lteInfo.getRssnr() / 10;
                    }
                    if (LteLevels.validCqi(lteInfo.getCqi()) != null) {
                        data.lteCqi = lteInfo.getCqi();
                    }
                    // getRssi is read only from API 29 (Q) on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (LteLevels.validRssi(lteInfo.getRssi()) != null) {
                            data.lteRssi = lteInfo.getRssi();
                        }
                    }
                    if (LteLevels.validLevel(lteInfo.getLevel()) != null) {
                        data.lteLevel = lteInfo.getLevel();
                    }
                    if (LteLevels.validTimingAdvance(lteInfo.getTimingAdvance()) != null) {
                        data.lteTimingAdvance = lteInfo.getTimingAdvance();
                    }

                } else if (cellInfo instanceof CellInfoWcdma) {
                    CellIdentityWcdma identityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
                    data.arfcn = identityWcdma.getUarfcn();
                    CellSignalStrengthWcdma wcdmaInfo = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                    data.lac = identityWcdma.getLac();
                    data.mcc = identityWcdma.getMcc();
                    data.mnc = identityWcdma.getMnc();
                    data.technology = "Wcdma";
                    data.cellId = identityWcdma.getCid();
                    data.psc = identityWcdma.getPsc();

                    // When validRscp rejects getDbm, rscpFromAsu supplies the fallback, and
                    // copyCellData stores the result as a WCDMA RSCP sample.
                    if (WcdmaLevels.validRscp(wcdmaInfo.getDbm()) != null) {
                        data.wcdmaDbm = wcdmaInfo.getDbm();
                    } else if (WcdmaLevels.rscpFromAsu(wcdmaInfo.getAsuLevel()) != null) {
                        data.wcdmaDbm = WcdmaLevels.rscpFromAsu(wcdmaInfo.getAsuLevel());
                    }

                } else if (cellInfo instanceof CellInfoCdma) {
                    CellIdentityCdma identityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
                    // CDMA leaves arfcn, mcc, mnc, lac and tac at Integer.MAX_VALUE. The base
                    // station id serves as cellId, and network and system ids are kept separately.
                    data.technology = "Cdma";
                    CellSignalStrengthCdma cdmaInfo = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                    data.cellId = identityCdma.getBasestationId();
                    data.networkId = identityCdma.getNetworkId();
                    data.systemId = identityCdma.getSystemId();


                    // The readings are tried in the order CDMA dBm, EV-DO dBm, getDbm, and the
                    // chain stops at the first one that validDbm accepts.
                    if (CdmaLevels.validDbm(cdmaInfo.getCdmaDbm()) != null) {
                        data.cdmaDbm = cdmaInfo.getCdmaDbm();
                    } else if (CdmaLevels.validDbm(cdmaInfo.getEvdoDbm()) != null) {
                        data.cdmaDbm = cdmaInfo.getEvdoDbm();
                    } else if (CdmaLevels.validDbm(cdmaInfo.getDbm()) != null) {
                        data.cdmaDbm = cdmaInfo.getEvdoDbm();
                    }
                    // Ec/Io prefers the CDMA reading and falls back to the EV-DO one.
                    if (CdmaLevels.validEcio(cdmaInfo.getCdmaEcio()) != null) {
                        data.cdmaEcio = cdmaInfo.getCdmaEcio();
                    } else if (CdmaLevels.validEcio(cdmaInfo.getEvdoEcio()) != null) {
                        data.cdmaEcio = cdmaInfo.getEvdoEcio();
                    }
                    if (CdmaLevels.validSnr(cdmaInfo.getEvdoSnr()) != null) {
                        data.evdoSnr = cdmaInfo.getEvdoSnr();
                    }

                    if (CdmaLevels.validLevel(cdmaInfo.getLevel()) != null) {
                        data.cdmaLevel = cdmaInfo.getLevel();
                    }


                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                    CellIdentity identity = ((CellInfoNr) cellInfo).getCellIdentity();
                    // The identity is typed as the CellIdentity base class, so it is checked
                    // before the cast. Any other subclass leaves data at its defaults, and the
                    // entry is skipped for cellId -1.
                    if (identity instanceof CellIdentityNr) {
                        data.arfcn = ((CellIdentityNr) identity).getNrarfcn();
                        data.tac = ((CellIdentityNr) identity).getTac();
                        // NR and TD-SCDMA store MCC and MNC as strings, leaving the int mcc and
                        // mnc fields at Integer.MAX_VALUE.
                        data.mccString = ((CellIdentityNr) identity).getMccString();
                        data.mncString = ((CellIdentityNr) identity).getMncString();
                        data.technology = "Nr";
                        CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength();
                        // getNci returns a long, which CellData.cellId holds without narrowing.
                        data.cellId = ((CellIdentityNr) identity).getNci();
                        data.nrPci = ((CellIdentityNr) identity).getPci();


                        if (NrLevels.validSsSinr(cellSignalStrengthNr.getSsSinr()) != null) {
                            data.nrSsSinr = cellSignalStrengthNr.getSsSinr();
                        }
                        if (NrLevels.validSsRsrq(cellSignalStrengthNr.getSsRsrq()) != null) {
                            data.nrSsRsrq = cellSignalStrengthNr.getSsRsrq();
                        }
                        // SS-RSRP falls back to getDbm when the SS reading is rejected; CSI-RSRP
                        // has no fallback.
                        if (NrLevels.validRsrp(cellSignalStrengthNr.getSsRsrp()) != null) {
                            data.ssRsrp = cellSignalStrengthNr.getSsRsrp();
                        } else if (NrLevels.validRsrp(cellSignalStrengthNr.getDbm()) != null) {
                            data.ssRsrp = cellSignalStrengthNr.getDbm();
                        }

                        if (NrLevels.validCsiSinr(cellSignalStrengthNr.getCsiSinr()) != null) {
                            data.nrCsiSinr = cellSignalStrengthNr.getCsiSinr();
                        }
                        if (NrLevels.validCsiRsrq(cellSignalStrengthNr.getCsiRsrq()) != null) {
                            data.nrCsiRsrq = cellSignalStrengthNr.getCsiRsrq();
                        }
                        if (NrLevels.validRsrp(cellSignalStrengthNr.getCsiRsrp()) != null) {
                            data.csiRsrp = cellSignalStrengthNr.getCsiRsrp();
                        }
                        if (NrLevels.validLevel(cellSignalStrengthNr.getLevel()) != null) {
                            data.nrLevel = cellSignalStrengthNr.getLevel();
                        }

                    }


                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {
                    CellIdentityTdscdma identityTdscdma = ((CellInfoTdscdma) cellInfo).getCellIdentity();
                    data.arfcn = identityTdscdma.getUarfcn();
                    data.lac = identityTdscdma.getLac();
                    data.mccString = identityTdscdma.getMccString();
                    data.mncString = identityTdscdma.getMncString();
                    data.technology = "Tdscdma";
                    CellSignalStrengthTdscdma tdscdmaInfo = ((CellInfoTdscdma) cellInfo).getCellSignalStrength();
                    data.cellId = identityTdscdma.getCid();
                    data.tdscdmaCpid = identityTdscdma.getCpid();

                    // RSCP prefers getRscp and falls back to getDbm, and validRscp checks both.
                    if (TdscdmaLevels.validRscp(tdscdmaInfo.getRscp()) != null) {
                        data.rscp = tdscdmaInfo.getRscp();
                    } else if (TdscdmaLevels.validRscp(tdscdmaInfo.getDbm()) != null) {
                        data.rscp = tdscdmaInfo.getDbm();
                    }
                    if (TdscdmaLevels.validLevel(tdscdmaInfo.getLevel()) != null) {
                        data.tdscdmaLevel = tdscdmaInfo.getLevel();
                    }
                }


                // An entry is dropped only when cellId is Integer.MAX_VALUE and every secondary
                // identifier is unset (null) or also Integer.MAX_VALUE. If any one of them holds a
                // real value the cell is kept; for example, an LTE cell whose getCi is
                // Integer.MAX_VALUE but whose PCI is 42 passes on.
                if (data.cellId == Integer.MAX_VALUE && (data.tdscdmaCpid == null || data.tdscdmaCpid == Integer.MAX_VALUE) && (data.nrPci == null || data.nrPci == Integer.MAX_VALUE)
                        && (data.bsic == null || data.bsic == Integer.MAX_VALUE) && (data.networkId == null || data.networkId == Integer.MAX_VALUE) &&
                        (data.systemId == null || data.systemId == Integer.MAX_VALUE) &&
                        (data.ltePci == null || data.ltePci == Integer.MAX_VALUE) && (data.psc == null || data.psc == Integer.MAX_VALUE)
                        ) {
                    // no usable cell identity, not added to the cell list
                } else {
                    // -1 and the empty string are the CellData defaults, so this catches entries
                    // that no branch filled in.
                    if (data.cellId == -1 || data.technology.isEmpty()) {
                        // skip entries without a cell id or technology
                    } else {
                        // The new object is filled first so that, if appended, it already carries
                        // one sighting. When a match is found this object is discarded, and the
                        // data is merged into the existing entry instead, which also counts one
                        // sighting there.
                        PCellInfo cellInfoObj = new PCellInfo(data.cellId, data.technology, data.arfcn);
                        copyCellData(data, cellInfoObj);
                        boolean found = false;
                        // Linear search that stops at the first entry isSameCell accepts, so the
                        // cost of a merge grows with the size of the list.
                        for (PCellInfo existing : block.cells) {
                            if (existing.isSameCell(cellInfoObj)) {
                                copyCellData(data, existing);
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            block.cells.add(cellInfoObj);
                        }

                    }
                }


                // In that mode each CellInfo, including ones skipped above, is also written to
                // block.json as a new PCellInfo that holds only this snapshot; the accumulated
                // list is not read.
                if (NetworkUtils.isProbeApiTestApp(appContext)) {
                    PCellInfo cellInfoObj = new PCellInfo(data.cellId, data.technology, data.arfcn);
                    copyCellData(data, cellInfoObj);
                    block.json.put(String.valueOf(i), cellInfoObj.toJson());
                    i++;
                }

            }

            // The snapshot's JSON and the subscription id go out together in one
            // sendStateBroadcast call per parsed PhoneState that had cells.
            if (NetworkUtils.isProbeApiTestApp(appContext)) {
                Bundle bundle = new Bundle();
                bundle.putString("state", "NVM");
                String data = block.json.toString();
                bundle.putString("data", data);
                bundle.putInt("subId", state.subscriptionId);
                NetworkUtils.sendStateBroadcast(appContext.getApplicationContext(), bundle);
            }

        } catch (Throwable e) {
            EDebug.l(e);
        }

    }

    /**
     * Each copy counts one sighting of the cell (and its connection states) and adds the
     * snapshot's signal values to the cell's samples; identifiers are overwritten only when the
     * new snapshot holds a value, so values missing this time keep their earlier readings.
     */
    private void copyCellData(CellData data, PCellInfo dest) {
        if (dest == null) {
            return;
        }
        dest.incrementVisibility();
        // Integer.MAX_VALUE marks an unset int field and null an unset boxed one, so each guard
        // matches how its field starts in CellData.
        if (data.lac != Integer.MAX_VALUE) {
            dest.setLac(data.lac);
        }
        if (data.mcc != Integer.MAX_VALUE) {
            dest.setMcc(data.mcc);
        }
        if (data.mnc != Integer.MAX_VALUE) {
            dest.setMnc(data.mnc);
        }
        if (data.tac != Integer.MAX_VALUE) {
            dest.setTac(data.tac);
        }

        if (data.nrPci != null) {
            dest.setNrPci(data.nrPci);
        }

        if (data.mccString != null) {
            dest.setMccStr(data.mccString);
        }
        if (data.mncString != null) {
            dest.setMncStr(data.mncString);
        }

        // The flags bump counters instead of setting a state. The report methods later test
        // getConnected() > 0 to place a cell under Servers, so one registered sighting is enough.
        if (data.isPrimaryConnection) {
            dest.incrementPrimaryServingConn();
        }
        if (data.isSecondaryConnection) {
            dest.incrementSecondaryServingConn();
        }
        if (data.isRegistered) {
            dest.incrementConnected();
        }

        // signalStrengthDbm is filled only in the GSM branch, so it feeds the GSM RSSI series.
        if (data.signalStrengthDbm != Integer.MAX_VALUE) {
            dest.addGsmRssi(data.signalStrengthDbm);
        }
        if (data.ssRsrp != null) {
            dest.addNrSsRsrp(data.ssRsrp);
        }
        if (data.csiRsrp != null) {
            dest.addNrCsiRsrp(data.csiRsrp);
        }
        if (data.rscp != null) {
            dest.addTdscdmaRsrp(data.rscp);
        }
        if (data.tdscdmaLevel != null) {
            dest.addTdscdmaLevel(data.tdscdmaLevel);
        }
        if (data.bitErrorRate != null) {
            dest.addGsmBer(data.bitErrorRate);
        }
        if (data.gsmLevel != null) {
            dest.addGsmLevel(data.gsmLevel);
        }
        if (data.gsmTimingAdvance != null) {
            dest.addGsmTimingAdvance(data.gsmTimingAdvance);
        }
        if (data.cdmaDbm != null) {
            dest.addCdmaDbm(data.cdmaDbm);
        }
        if (data.cdmaEcio != null) {
            dest.addCdmaEcio(data.cdmaEcio);
        }
        if (data.evdoSnr != null) {
            dest.addEvdoSnr(data.evdoSnr);
        }

        if (data.cdmaLevel != null) {
            dest.addCdmaLevel(data.cdmaLevel);
        }
        if (data.lteRsrp != null) {
            dest.addLteRsrp(data.lteRsrp);
        }
        if (data.lteRsrq != null) {
            dest.addLteRsrq(data.lteRsrq);
        }
        if (data.lteRssnr != null) {
            dest.addLteRssnr(data.lteRssnr);
        }
        if (data.lteCqi != null) {
            dest.addLteCqi(data.lteCqi);
        }
        if (data.lteRssi != null) {
            dest.addLteRssi(data.lteRssi);
        }
        if (data.lteLevel != null) {
            dest.addLteLevel(data.lteLevel);
        }
        if (data.lteTimingAdvance != null) {
            dest.addLteTimingAdvance(data.lteTimingAdvance);
        }

        // wcdmaDbm, filled from getDbm or its ASU fallback, is stored as a WCDMA RSCP sample.
        if (data.wcdmaDbm != null) {
            dest.addWcdmaRscp(data.wcdmaDbm);
        }
        if (data.nrSsSinr != null) {
            dest.addNrSsSinr(data.nrSsSinr);
        }
        if (data.nrSsRsrq != null) {
            dest.addNrSsRsrq(data.nrSsRsrq);
        }
        if (data.nrCsiSinr != null) {
            dest.addNrCsiSinr(data.nrCsiSinr);
        }
        if (data.nrCsiRsrq != null) {
            dest.addNrCsiRsrq(data.nrCsiRsrq);
        }
        if (data.nrLevel != null) {
            dest.addNrLevel(data.nrLevel);
        }

        // Secondary identifiers are overwritten only when present, like the codes at the top.
        if (data.bsic != null) {
            dest.setGsmBsic(data.bsic);
        }
        if (data.ltePci != null) {
            dest.setLtePci(data.ltePci);
        }
        if (data.networkId != null) {
            dest.setCdmaNetworkId(data.networkId);
        }
        if (data.systemId != null) {
            dest.setCdmaSystemId(data.systemId);
        }
        if (data.psc != null) {
            dest.setWcdmaPsc(data.psc);
        }
        if (data.tdscdmaCpid != null) {
            dest.setTdscdmaCpid(data.tdscdmaCpid);
        }


    }

    /**
     * Returns true exactly when some block holds at least one cell and a location is stored. The
     * first block with cells in map iteration order decides: true if lastLocation is set,
     * otherwise the loop stops and returns false. With no cells at all, the result is false.
     */
    @Override
    public boolean hasData() {
        synchronized (subscriptionCells) {
        for (Integer subId : subscriptionCells.keySet()) {
            SubscriptionCells block = subscriptionCells.get(subId);
            if (block == null || !block.hasData()) {
                continue;
            }
            if (lastLocation != null) {
                return true;
            }
            break;
        }
        }
        return false;
    }

    /**
     * Adds a "subId_<id>" object per subscription to root and reuses an object already under that
     * key, so fields put there by other code stay alongside. Cells with any registered sighting go
     * under Servers and the rest under Neighbours; empty groups and an empty CellList are left
     * out. The cell lists are not cleared here, so the next report still includes these cells.
     */
    @Override
    public void getJsonResult(JSONObject root, boolean sendLocation, boolean sendTimestamp) {
        EDebug.l("NeighborVisibilityModule::getJsonResult()");

        if (!hasData()) {
            EDebug.l("NeighborVisibilityModule::getJsonResult: INVALID result");
            return;
        }

        finishTimestamp = System.currentTimeMillis();

        try {
            synchronized (subscriptionCells) {
            for (Integer subId : subscriptionCells.keySet()) {
                SubscriptionCells block = subscriptionCells.get(subId);

                if (block == null) {
                    continue;
                }

                JSONObject jsonObject;
                String key = "subId_" + subId;
                if (!root.has(key)) {
                    jsonObject = new JSONObject();
                    root.put(key, jsonObject);
                }

                // Reading back through root.get also covers a key that existed before this call.
                jsonObject = (JSONObject) root.get(key);

                JSONObject json = new JSONObject();
                JSONObject serversJson = new JSONObject();
                JSONObject neighboursJson = new JSONObject();

                // servers and neighbours share one running index
                int index = 0;

                // block.cells is iterated directly while the map's monitor is held, and the
                // handler thread needs that same monitor before it can change the list.
                for (PCellInfo cellInfo : block.cells) {
                    if (cellInfo.getConnected() > 0) {
                        serversJson.put(String.valueOf(index), cellInfo.toJson());
                    } else {
                        neighboursJson.put(String.valueOf(index), cellInfo.toJson());
                    }
                    index++;
                }

                if (serversJson.length() > 0) {
                    json.put("Servers", serversJson);
                }
                if (neighboursJson.length() > 0) {
                    json.put("Neighbours", neighboursJson);
                }

                if (json.length() > 0) {
                    jsonObject.put("CellList", json);
                }

                if (sendTimestamp) {
                    jsonObject.put("StartTimestamp", startTimestamp);
                    jsonObject.put("FinishTimestamp", finishTimestamp);
                }

                if (sendLocation) {
                    // lastLocation is non-null here, because hasData passed and the field is never
                    // reset to null.
                    jsonObject.put("Location", LocationUtils.convertLocationToJson(lastLocation));
                }
            }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        // Cleared even if building stopped part way, so the next parsed snapshot starts a new time
        // window.
        startTimestamp = -1;
        finishTimestamp = -1;

    }


    /**
     * quit stops the looper and drops tasks that are still queued. Collected cells and the
     * location remain, and the next start creates a new thread.
     */
    @Override
    public void stop() {
        if (neighborThread != null) {
            neighborThread.quit();
        }
    }

    @Override
    public void reset() {
        startTimestamp = -1;
        finishTimestamp = -1;
        // Clearing the map empties subscriptionCells but leaves lastLocation in place. Also, this
        // runs on the caller's thread and waits for any parse in progress on the handler thread.
        synchronized (subscriptionCells) {
            subscriptionCells.clear();
        }
    }

    /**
     * Returns the stored object itself, so the caller shares the instance this module holds.
     */
    @Override
    public Location getLocation() {
        return lastLocation;
    }

    /**
     * resultType 0 gives a JSON string, 1 a map of maps, and 2 a fixed sample string; any other
     * value gives null. Unlike getJsonResult, types 0 and 1 do not require hasData, add no
     * timestamps or location, and include CellList for each non-null block even when it is empty.
     */
    @Override
    public Object getResult(int resultType) {
        if (resultType == 0) {
            return buildCellJsonResult();
        } else if (resultType == 1) {
            return buildCellMapResult();
        } else if (resultType == 2) {
            return buildSampleJson();
        }
        return null;
    }

    /**
     * Built from two PCellInfo.createSample objects under keys "0" and "1", which matches the
     * shared index of real reports; it reads no collected state.
     */
    private String buildSampleJson() {
        JSONObject root = new JSONObject();
        JSONObject json = new JSONObject();
        JSONObject serversJson = new JSONObject();
        JSONObject neighboursJson = new JSONObject();


        try {
            serversJson.put("0", PCellInfo.createSample().toJson());
            neighboursJson.put("1", PCellInfo.createSample().toJson());
            json.put("Servers", serversJson);
            json.put("Neighbours", neighboursJson);
            root.put("CellList", json);
        } catch (Exception e) {
            EDebug.l(e);
        }
        return root.toString();
    }

    /**
     * The outer and per-subscription levels are HashMaps, but the CellList value inside is a
     * JSONObject.
     */
    private HashMap<String, Object> buildCellMapResult() {
        HashMap<String, Object> result = new HashMap<>();
        try {
            synchronized (subscriptionCells) {
            for (Integer subId : subscriptionCells.keySet()) {
                SubscriptionCells block = subscriptionCells.get(subId);
                if (block == null) {
                    continue;
                }

                HashMap<String, Object> subIdMap = new HashMap<>();


                JSONObject json = new JSONObject();
                JSONObject serversJson = new JSONObject();
                JSONObject neighboursJson = new JSONObject();

                // servers and neighbours share one running index
                int index = 0;

                // A copy of the list is iterated while the map's monitor is also held.
                for (PCellInfo cellInfo : new ArrayList<>(block.cells)) {
                    if (cellInfo.getConnected() > 0) {
                        serversJson.put(String.valueOf(index), cellInfo.toJson());
                    } else {
                        neighboursJson.put(String.valueOf(index), cellInfo.toJson());
                    }
                    index++;
                }

                if (serversJson.length() > 0) {
                    json.put("Servers", serversJson);
                }
                if (neighboursJson.length() > 0) {
                    json.put("Neighbours", neighboursJson);
                }

                subIdMap.put("CellList", json);
                result.put("subId_" + subId.toString(), subIdMap);
            }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return result;
    }

    /**
     * Same per-subscription layout as getJsonResult, but it returns a string built into a new
     * root.
     */
    private String buildCellJsonResult() {
        JSONObject root = new JSONObject();
        try {
            synchronized (subscriptionCells) {
            for (Integer subId : subscriptionCells.keySet()) {
                SubscriptionCells block = subscriptionCells.get(subId);
                if (block == null) {
                    continue;
                }

                List<PCellInfo> copy = new ArrayList<>(block.cells);

                JSONObject json = new JSONObject();
                JSONObject serversJson = new JSONObject();
                JSONObject neighboursJson = new JSONObject();
                JSONObject jsonWithSubId = new JSONObject();

                // servers and neighbours share one running index
                int index = 0;

                for (PCellInfo cellInfo : copy) {
                    if (cellInfo.getConnected() > 0) {
                        serversJson.put(String.valueOf(index), cellInfo.toJson());
                    } else {
                        neighboursJson.put(String.valueOf(index), cellInfo.toJson());
                    }
                    index++;
                }

                if (serversJson.length() > 0) {
                    json.put("Servers", serversJson);
                }
                if (neighboursJson.length() > 0) {
                    json.put("Neighbours", neighboursJson);
                }

                jsonWithSubId.put("CellList", json);
                root.put("subId_" + subId.toString(), jsonWithSubId);
            }
            }


        } catch (Exception e) {
            EDebug.l(e);
        }
        return root.toString();
    }

    /**
     * Per-subscription state. json holds only the latest snapshot's broadcast output, while cells
     * accumulates merged PCellInfo entries across snapshots until reset drops the whole block.
     */
    public class SubscriptionCells implements BlockStatus {
        JSONObject json = new JSONObject();
        /**
         * volatile covers only the list reference; in this class the contents are read and changed
         * while the subscriptionCells monitor is held.
         */
        volatile List<PCellInfo> cells = new ArrayList<>();

        private SubscriptionCells() {
        }

        @Override
        public boolean hasData() {
            return cells != null && !cells.isEmpty();
        }
    }

    /**
     * Holds the values read from one CellInfo and is discarded after copyCellData. Int fields use
     * Integer.MAX_VALUE and boxed fields null to mean "not read", cellId uses -1 and technology
     * the empty string, and parseCells and copyCellData test exactly these markers.
     */
    public class CellData {
        int signalStrengthDbm = Integer.MAX_VALUE;
        int arfcn = Integer.MAX_VALUE;
        /**
         * A long, so NR cell ids from getNci fit; -1 marks an entry that no branch filled in.
         */
        long cellId = -1;
        int mcc = Integer.MAX_VALUE;
        int mnc = Integer.MAX_VALUE;
        int lac = Integer.MAX_VALUE;
        int tac = Integer.MAX_VALUE;
        Integer ssRsrp = null;
        Integer csiRsrp = null;
        String mccString = null;
        String mncString = null;
        String technology = "";

        //for Tdscdma
        Integer rscp = null;
        Integer tdscdmaLevel = null;

        //for Gsm
        Integer bitErrorRate = null;
        Integer gsmLevel = null;
        Integer gsmTimingAdvance = null;

        //for Cdma
        Integer cdmaDbm = null;
        Integer cdmaEcio = null;
        Integer evdoSnr = null;
        Integer cdmaLevel = null;


        //for Lte
        Integer lteRsrp = null;
        Integer lteRsrq = null;
        Integer lteRssnr = null;
        Integer lteCqi = null;
        Integer lteRssi = null;
        Integer lteLevel = null;
        Integer lteTimingAdvance = null;
        //for Wcdma
        Integer wcdmaDbm = null;

        //for Nr
        Integer nrSsSinr = null;
        Integer nrSsRsrq = null;
        Integer nrCsiSinr = null;
        Integer nrCsiRsrq = null;
        Integer nrLevel = null;
        Integer nrPci = null;


        /**
         * Below API 28 the primary and secondary flags stay false, because the status is not read
         * there.
         */
        boolean isPrimaryConnection = false;
        boolean isSecondaryConnection = false;
        boolean isRegistered = false;

        /**
         * These identifiers decide whether an entry whose cellId is Integer.MAX_VALUE is still
         * kept: any one value other than null or Integer.MAX_VALUE keeps it.
         */
        Integer bsic = null;
        Integer ltePci = null;
        Integer networkId = null;
        Integer systemId = null;
        Integer psc = null;
        Integer tdscdmaCpid = null;

        private CellData() {
        }

    }

}
