/*
 * Holds one device found by SSDP. LOCATION is cut from the raw response at construction, the
 * description XML is set later, and the name and model getters then read single tags out of it.
 */
package com.bradania.android.sdk.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A UPnP device found by SSDP: its address, description URL (LOCATION) and description XML. */
public class DeviceDescription {
    private final String ipAddress;
    private final String location;
    private String descriptionXml;

    public DeviceDescription(String ipAddress, String ssdpResponse) {
        this.ipAddress = ipAddress;
        this.location = header(ssdpResponse, "LOCATION");
    }

    /**
     * Finds the first line whose name before the first colon matches, ignoring case; later colons
     * stay in the value, so "Location: a:1" gives "a:1".
     */
    private static String header(String message, String name) {
        if (message == null) {
            return null;
        }
        for (String line : message.split("\\r?\\n")) {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) {
                return line.substring(i + 1).trim();
            }
        }
        return null;
    }

    /**
     * Null until the XML is set. Only a plain <name>text</name> with no attributes or nested tags
     * matches, and the first one wins.
     */
    private String tag(String name) {
        if (descriptionXml == null) {
            return null;
        }
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(descriptionXml);
        return m.find() ? m.group(1).trim() : null;
    }

    public String getIpAddress() { return ipAddress; }
    public String getLocation() { return location; }
    public String getDescriptionXml() { return descriptionXml; }
    public void setDescriptionXml(String descriptionXml) { this.descriptionXml = descriptionXml; }
    public String getFriendlyName() { return tag("friendlyName"); }
    public String getModelName() { return tag("modelName"); }
    public String getModelNumber() { return tag("modelNumber"); }
    public String getManufacturer() { return tag("manufacturer"); }
}
