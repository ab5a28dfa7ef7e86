/*
 * Locates the gateway's WANCommonInterfaceConfig control URL through UpnpDeviceDiscovery and
 * queries its total sent and received byte counters over SOAP, reporting results through
 * UpnpResultListener. run records the current network id, runs discovery and waits for it, takes
 * the control URL from the first device whose description provides one, and reports any collected
 * errors with code 300. Byte counts arrive as strings, with code 200 for sent and 100 for
 * received. startPolling reads them on a helper thread that the calling thread joins. errorLog is
 * shared by all these steps and also receives the discovery's log. finished and isGatewayReady let
 * other threads check progress.
 */
package com.bradania.android.sdk.job;

import android.content.Context;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.model.DeviceDescription;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.probe2.ProbeCommands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpnpTrafficPoller extends Thread {

    // from: 100 = bytes received, 200 = bytes sent, 300 = error log
    public interface UpnpResultListener {
        /**
         * data is a String in every call here: a byte count as text for 100 and 200, and the
         * accumulated error log for 300.
         */
        void onResult(int from, Object data);
    }

    private Context context;
    private String errorLog = "";
    private UpnpResultListener listener;

    /**
     * Absolute SOAP endpoint set by parseControlUrl; it stays empty until a device provides one.
     */
    private String controlUrl = "";
    /**
     * Value of ProbeCommands.getDeviceInfo captured at the start of run, used by isGatewayReady to
     * tell whether that value has changed since.
     */
    private String networkId = null;
    private long pollIntervalMs = 1000;
    /**
     * run calls startPolling after discovery only when this is true.
     */
    private boolean polling = false;
    private boolean finished = false;

    public UpnpTrafficPoller(Context context, UpnpResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * True only when run has recorded a network id, the current getDeviceInfo value equals it and
     * is neither empty nor contains ERROR, and a control URL was found. Any exception gives false.
     */
    public boolean isGatewayReady() {
        String idName;
        try {
            idName = ProbeCommands.getDeviceInfo(context);
            if (networkId == null) return false;
            if (idName.isEmpty() || idName.contains("ERROR")) return false;
            if (!networkId.contentEquals(idName))
                return false;
            if (controlUrl == null || controlUrl.isEmpty()) return false;
            return true;
        } catch (Exception e) {
            EDebug.l(e);
            return false;
        }
    }

    @Override
    public void run() {
        try {
            networkId = ProbeCommands.getDeviceInfo(context);
            // UPnP Device Discovery
            UpnpDeviceDiscovery upnpDeviceDiscovery = new UpnpDeviceDiscovery(context);
            upnpDeviceDiscovery.start();
            // join blocks until discovery ends, so its devices and error log are complete before
            // they are read here.
            upnpDeviceDiscovery.join();

            if(!upnpDeviceDiscovery.getErrorLog().isEmpty()) {
                errorLog += upnpDeviceDiscovery.getErrorLog();
            }
            if(!upnpDeviceDiscovery.getDevices().isEmpty()) {
                // The first device with a usable control URL wins and the rest are not examined.
                // Errors from earlier devices that failed stay in errorLog.
                for(DeviceDescription d : upnpDeviceDiscovery.getDevices()) {
                    if(parseControlUrl(d)) {
                        EDebug.l("mainRouter::Location: " + d.getLocation());
                        break;
                    }
                }
                if(polling) {
                    startPolling();
                }
            } else {
                // The early return still runs finally, so finished becomes true. It also skips the
                // report below, so this case yields exactly one 300 result.
                errorLog += "[UPnPIS]Devices not found;";
                if(listener != null) listener.onResult(300, errorLog);
                return;
            }
        } catch(Exception e) {
            // The exception text goes only into this message, not into errorLog, so the check
            // after finally can send errorLog again as a second 300 result.
            if(listener != null) listener.onResult(300, errorLog + ";[UPnPIS:0]" + e.getMessage() + ";");
        }

        finally {
            // Set finished flag indicating that analyze has been finished.
            finished = true;
        }

        // Any collected entry produces a 300 report even when a control URL was found. This
        // includes failures from devices skipped before a match and failures during polling.
        if(!errorLog.isEmpty()) {
            if(listener != null) listener.onResult(300, errorLog);
        }
    }

    /**
     * finished is set in finally before the last error report is sent, so it can read true before
     * the listener's final call.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Takes the first <controlURL> after the first mention of WANCommonInterfaceConfig, resolves
     * it against the description's location and stores the result in controlUrl. Returns false and
     * logs when no path is found or parsing fails.
     */
    private boolean parseControlUrl(DeviceDescription deviceDescription) {
        try {
            String controlPath = "";
            String xml = deviceDescription.getDescriptionXml();

            if(xml.contains("WANCommonInterfaceConfig")) {
                int wIndexStart = xml.indexOf("WANCommonInterfaceConfig");
                int ccStart = xml.indexOf("<controlURL>", wIndexStart);
                int ccEnd = xml.indexOf("</controlURL>", ccStart);
                // 12 is the length of "<controlURL>", so the substring starts right after the
                // opening tag. The ccStart check is needed because indexOf from -1 would search
                // from the beginning.
                if(ccStart >= 0 && ccEnd >= 0) controlPath = xml.substring(ccStart+12, ccEnd);
            }

            if(controlPath.isEmpty()) {
                errorLog += "[UPnPIS]controlURL.isEmpty():" + deviceDescription.getFriendlyName() + ";";
                return false;
            }

            controlUrl = new URL(new URL(deviceDescription.getLocation()), controlPath).toString();

            return true;
        } catch (Throwable e) {
            errorLog += "[UPnPIS:1]" + e.getMessage() + ";";
        }
        return false;
    }

    public void setListener(UpnpResultListener listener) {
        this.listener = listener;
    }

    // Start polling
    public void startPolling() {
        // Start new thread for Live traffic polling
        Thread thr = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Queries sent and then received bytes until pollIntervalMs has passed since
                    // the start. Each pass ends with a 1000 ms sleep, so with the default interval
                    // a single pass is typical.
                    long timeoutTime = System.currentTimeMillis() + pollIntervalMs;
                    while (System.currentTimeMillis() < timeoutTime) {
                        querySentBytes();
                        queryReceivedBytes();
                        NetworkUtils.sleep(1000);
                    }
                }});
        thr.start();
        try {
            // Joining makes startPolling block its caller until polling ends, so polling errors
            // are in errorLog before run's final check.
            thr.join();
        } catch (Exception e) {
            errorLog += "[UPnPIS:2]" + e.getMessage() + ";";
        }
    }

    /**
     * Sends a SOAP GetTotalBytesSent request to controlUrl with 3000 ms connect and read timeouts.
     * It passes the text inside NewTotalBytesSent to the listener with code 200, or an empty
     * string when the tag is missing. Errors, including an empty control URL that cannot form a
     * URL, go to errorLog as UPnPIS:3.
     */
    private void querySentBytes() {
        HttpURLConnection urlConnection = null;
        String res = "";
        try {
            URL url = new URL(controlUrl);
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            urlConnection.setRequestProperty("Connection", "Close");
            urlConnection.setRequestProperty("User-Agent", "Android/" + Build.VERSION.SDK_INT + " UPnP/1.1 UPnPTool/1.5.1");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Pragma", "no-cache");
            urlConnection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetTotalBytesSent\"");
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            urlConnection.setDoOutput(true);

            DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream());

            String requestBody = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:GetTotalBytesSent xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"></u:GetTotalBytesSent></s:Body></s:Envelope>";
            writer.writeBytes(requestBody);
            writer.flush();
            writer.close();

            InputStream input;
            // Non-200 replies are read from the error stream so their body is still consumed; a
            // reply without the tag yields an empty string.
            if (urlConnection.getResponseCode() == 200) {
                input = urlConnection.getInputStream();
            } else {
                input = urlConnection.getErrorStream();
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }

            res = result.toString("UTF-8");

            String bytesSent = "";
            if(res.contains("<NewTotalBytesSent>")) {
                int wIndexStart = res.indexOf("<NewTotalBytesSent>");
                int ccEnd = res.indexOf("</NewTotalBytesSent>", wIndexStart);
                // 19 is the length of "<NewTotalBytesSent>", so the value starts right after the
                // opening tag.
                if(wIndexStart >= 0 && ccEnd >= 0) bytesSent = res.substring(wIndexStart+19, ccEnd);
            }

            if(listener != null) listener.onResult(200, bytesSent);

        } catch (Throwable e) {
            errorLog += "[UPnPIS:3]" + e.getMessage() + ";";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Same exchange as querySentBytes but for GetTotalBytesReceived, reporting with code 100 and
     * logging failures as UPnPIS:4.
     */
    private void queryReceivedBytes() {
        HttpURLConnection urlConnection = null;
        String res = "";
        try {
            URL url = new URL(controlUrl);
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            urlConnection.setRequestProperty("Connection", "Close");
            urlConnection.setRequestProperty("User-Agent", "Android/" + Build.VERSION.SDK_INT + " UPnP/1.1 UPnPTool/1.5.1");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Pragma", "no-cache");
            urlConnection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetTotalBytesReceived\"");
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            urlConnection.setDoOutput(true);

            DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream());
            String requestBody = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:GetTotalBytesReceived xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"></u:GetTotalBytesReceived></s:Body></s:Envelope>";
            writer.writeBytes(requestBody);
            writer.flush();
            writer.close();

            InputStream input;
            if (urlConnection.getResponseCode() == 200) {
                input = urlConnection.getInputStream();
            } else {
                input = urlConnection.getErrorStream();
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }

            res = result.toString("UTF-8");

            String bytesReceived = "";
            if(res.contains("<NewTotalBytesReceived>")) {
                int wIndexStart = res.indexOf("<NewTotalBytesReceived>");
                int ccEnd = res.indexOf("</NewTotalBytesReceived>", wIndexStart);
                // 23 is the length of "<NewTotalBytesReceived>", so the value starts right after
                // the opening tag.
                if(wIndexStart >= 0 && ccEnd >= 0) bytesReceived = res.substring(wIndexStart+23, ccEnd);
            }

            if(listener != null) listener.onResult(100, bytesReceived);

        } catch (Throwable e) {
            errorLog += "[UPnPIS:4]" + e.getMessage() + ";";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

}
