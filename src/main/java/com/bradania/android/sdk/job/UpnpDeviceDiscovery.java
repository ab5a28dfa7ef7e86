/*
 * Finds UPnP devices on the current Wi-Fi network with SSDP and fetches each one's description
 * XML, running on its own thread. run sends one M-SEARCH to the SSDP multicast group, collects
 * matching HTTP 200 replies for about two seconds, drops repeated LOCATION values and then
 * downloads each remaining description over HTTP. Devices whose description yields a friendly name
 * and a model name end up in the devices set. Problems are appended to errorLog instead of being
 * thrown. Callers should read getDevices and getErrorLog only after the thread has finished, for
 * example after join.
 */
package com.bradania.android.sdk.job;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bradania.android.sdk.model.DeviceDescription;
import com.bradania.android.sdk.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

public class UpnpDeviceDiscovery extends Thread {

    /**
     * Search-target strings; a reply is kept when it contains any of these five.
     */
    private static String gatewayDeviceType = "urn:schemas-upnp-org:device:InternetGatewayDevice";
    private static String wanIpServiceType = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static String wanCommonServiceType = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
    private static String wanPppServiceType = "urn:schemas-upnp-org:service:WANPPPConnection:1";
    private static String rootDeviceTarget = "upnp:rootdevice";
    /**
     * SSDP port, used both in the HOST header and as the destination of the search packet.
     */
    private static int ssdpPort = 1900;

    private int port;
    private String multicastAddress;
    private String searchRequest;

    private String errorLog = "";
    private HashSet<DeviceDescription> devices = new HashSet<>();

    private Context context;

    public UpnpDeviceDiscovery(Context context) {
        this.context = context;
        port = ssdpPort;
        multicastAddress = "239.255.255.250";
        // Discovery request asking every service (ssdp:all) to answer. MX: 2 lets devices delay
        // their replies by up to two seconds, which matches the receive window in run.
        searchRequest = "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: " + multicastAddress + ":" + port + "\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: ssdp:all\r\n" +
                "\r\n";
    }

    @Override
    public void run() {
        // Without a WifiManager or a Wi-Fi connection the search is skipped and devices stays
        // empty. The reason is recorded in errorLog.
        if (((WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)) == null) {
            errorLog += "[UPnPT]WifiManager is null;";
            return;
        }

        if (!NetworkUtils.isWifiConnected(this.context)) {
            errorLog += "[UPnPT]No WiFi connection;";
            return;
        }

        DatagramSocket socket = null;
        try {
            // Get the address that we are going to connect to.
            InetAddress addr;
            addr = InetAddress.getByName(multicastAddress);

            // Open a new DatagramSocket
            socket = new DatagramSocket();
            socket.setReuseAddress(true);
            DatagramPacket dp;
            // The byte count comes from the string length, which matches the encoded size because
            // the request is plain ASCII.
            dp = new DatagramPacket(searchRequest.getBytes(), searchRequest.length(), addr, port);
            socket.send(dp);

            socket.setSoTimeout(2_000);
            ArrayList<DeviceDescription> tempDevices = new ArrayList<>();

            // Replies are collected for two seconds in total, while each receive call blocks for
            // at most 2000 ms, so a single silent wait can use up the whole window.
            long maxWaitTime = System.currentTimeMillis() + 2_000;
            while (System.currentTimeMillis() < maxWaitTime) {
                byte[] bytesReceived = new byte[1024];
                DatagramPacket receive = new DatagramPacket(bytesReceived, bytesReceived.length);
                try {
                    // On a timeout the packet is not filled, and the loop goes on to check the
                    // deadline again.
                    socket.receive(receive);
                } catch (SocketTimeoutException ignored) {}
                String strMsg = new String(receive.getData(), 0, receive.getLength());

                // Only successful search responses that name a gateway-related type or a root
                // device are kept. The status line is compared case-insensitively.
                if (strMsg.substring(0, 12).toUpperCase().equals("HTTP/1.1 200") && (
                        strMsg.contains(gatewayDeviceType)||
                        strMsg.contains(wanIpServiceType) ||
                        strMsg.contains(wanCommonServiceType) ||
                        strMsg.contains(wanPppServiceType) ||
                        strMsg.contains(rootDeviceTarget))) {

                    tempDevices.add(new DeviceDescription(receive.getAddress().getHostAddress(), strMsg));
                }
            }

            // Several replies from one device can share a LOCATION, so only the first reply per
            // location triggers a download.
            HashSet<String> devicesSet = new HashSet<>();
            for (DeviceDescription device : tempDevices) {

                String location = device.getLocation();
                if (devicesSet.contains(location)) {
                    continue;
                } else {
                    devicesSet.add(location);
                }
                // Getting info from device on location link
                fetchDeviceDescription(location, device);

            }

        } catch (Throwable e) {
            errorLog += "[UPnPT:0]" + e.getMessage() + ";";
        } finally {
            if (socket != null)
                socket.close();
        }
    }

    /**
     * Downloads the description at location with a GET, joins its lines without separators and
     * stores the text on device. The device joins the set only when its friendly name and model
     * name are both non-null afterwards. Failures are logged with tag UPnPT:1 and leave the device
     * out.
     */
    private void fetchDeviceDescription(String location, DeviceDescription device) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        HttpURLConnection con = null;
        try {
            URL url = new URL(location);
            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            InputStream instream = con.getInputStream();
            reader = new BufferedReader(new InputStreamReader(instream));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            device.setDescriptionXml(builder.toString());
            if (device.getFriendlyName()!= null && device.getModelName() != null)
                devices.add(device);
        } catch (Exception e) {
            errorLog += "[UPnPT:1]" + e.getMessage() + ";";
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    public String getErrorLog() {
        return errorLog;
    }

    /**
     * Get all found Upnp devices
     * @return Available devices
     */
    public HashSet<DeviceDescription> getDevices() {
        return devices;
    }

    /**
     * Find the device information for a specific network
     * @param context the Context
     * @return the corresponding DeviceDescription for a certain network
     */
    public DeviceDescription findDeviceForNetwork(Context context) {
        if (devices == null || devices.isEmpty()) return null;

        String networkId;

        DeviceDescription descr = null;

        networkId = WifiUtils.getGatewayAddress(context);
        if (networkId == null) return null;

        // Returns the first device whose IP address equals the gateway address exactly, or null
        // when none matches.
        for (DeviceDescription d: devices) {
            if(d.getIpAddress().contentEquals(networkId)){
                descr = d;
                return descr;
            }
        }

        return descr;
    }

    /**
     * Return the first device description item out of multiple
     * @return the first item out of multiple
     */
    public DeviceDescription getFirstDevice() {
        if (this.devices == null || this.devices.isEmpty()) return null;
        // HashSet has no defined iteration order, so which device comes back is unspecified when
        // several were found.
        for (DeviceDescription d :
                this.devices) {
            return d;
        }
        return null;
    }
}
