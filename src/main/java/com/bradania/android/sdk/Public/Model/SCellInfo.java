/*
 * Mutable holder of serving-cell values, filled through setters and read by the host app. Every
 * numeric field is boxed, so null means its setter never ran.
 */
package com.bradania.android.sdk.Public.Model;

/** The serving cell of a subscription as given to the host app. */
public class SCellInfo {
    /**
     * Each of these stays null until set, so a cell of one radio type can leave the other types'
     * measurement fields empty.
     */
    private Integer LAC, TAC, MCC, MNC, channelNumber, gsmRSSI, wcdmaRSCP, lteRSRP, nrRSRP, lteRSSNR, lteCQI, lteRSRQ, nrSINR;
    private Long cellId;
    private String type, networkOperator, networkOperatorName, simOperator, simOperatorName;
    /**
     * These three flags are primitives and read false when never set, so an unset flag cannot be
     * told apart from a false one.
     */
    private boolean fromCallSim, fromDataSim, roaming;

    public void setLAC(Integer v) { LAC = v; }
    public void setTAC(Integer v) { TAC = v; }
    public void setCellId(Long v) { cellId = v; }
    public void setMCC(Integer v) { MCC = v; }
    public void setMNC(Integer v) { MNC = v; }
    public void setChannelNumber(Integer v) { channelNumber = v; }
    public void setType(String v) { type = v; }
    public void setGsmRSSI(Integer v) { gsmRSSI = v; }
    public void setWcdmaRSCP(Integer v) { wcdmaRSCP = v; }
    public void setLteRSRP(Integer v) { lteRSRP = v; }
    public void setNrRSRP(Integer v) { nrRSRP = v; }
    public void setLteRSSNR(Integer v) { lteRSSNR = v; }
    public void setLteCQI(Integer v) { lteCQI = v; }
    public void setLteRSRQ(Integer v) { lteRSRQ = v; }
    public void setNrSINR(Integer v) { nrSINR = v; }
    public void setNetworkOperator(String v) { networkOperator = v; }
    public void setNetworkOperatorName(String v) { networkOperatorName = v; }
    public void setSimOperator(String v) { simOperator = v; }
    public void setSimOperatorName(String v) { simOperatorName = v; }
    public void setFromCallSim(boolean v) { fromCallSim = v; }
    public void setFromDataSim(boolean v) { fromDataSim = v; }
    public void setRoaming(boolean v) { roaming = v; }

    public Integer getLAC() { return LAC; }
    public Integer getTAC() { return TAC; }
    public Long getCellId() { return cellId; }
    public Integer getMCC() { return MCC; }
    public Integer getMNC() { return MNC; }
    public String getType() { return type; }
    public String getNetworkOperatorName() { return networkOperatorName; }
    public boolean isRoaming() { return roaming; }

    @Override
    public String toString() {
        // Prints only a subset of the fields: type, MCC/MNC, cell id, LAC/TAC, operator name and
        // roaming. The signal values, channel and SIM fields are left out.
        return "SCellInfo{type=" + type + ", MCC=" + MCC + ", MNC=" + MNC + ", cellId=" + cellId + ", LAC=" + LAC + ", TAC=" + TAC
                + ", operator=" + networkOperatorName + ", roaming=" + roaming + "}";
    }
}
