/*
 * Gathers a connection-issue report on a background thread and posts it as JSON to the server's
 * /logCI endpoint, storing it as a local log entry when the post fails. collectAndSendReport runs
 * its stages in a fixed order (network type, location, WiFi scan and gateway ping, UPnP router
 * lookup, cellular measurements, caller fields, device and location details, an optional speed
 * test), filling one JSONObject and reporting progress through the listener. Cellular data comes
 * either from log entries of the last minute, pruned by filterSubscriptions, or from five rounds
 * of live measurement modules. sendReport does the HTTP POST and treats only status 200 as
 * success.
 */
package com.bradania.android.sdk.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Public.Model.ConnectionIssue;
import com.bradania.android.sdk.Public.Model.ReportCompletionResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;
import com.bradania.android.sdk.module.SubscriptionHelper;
import com.bradania.android.sdk.measurement.modules.CallBlockCollector;
import com.bradania.android.sdk.measurement.modules.CoverageModule;
import com.bradania.android.sdk.measurement.modules.NeighborVisibilityModule;
import com.bradania.android.sdk.measurement.modules.PacketTrafficAndQualityModule;
import com.bradania.android.sdk.measurement.modules.VoiceTrafficAndQualityModule;
import com.bradania.android.sdk.model.DeviceDescription;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.network.ConfigLoader;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.LocationUtils;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.probe2.ProbeCommands;
import com.bradania.android.sdk.probe2.ProbeCommandsManager;
import com.bradania.android.sdk.core.AppSettings;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds nothing but a Context. Every network, database and measurement call goes through static
 * helpers or singletons reached from it, and each report builds its own local JSON, so one
 * instance can serve several reports.
 */
public class ReportIssueHelper {

    /**
     * Used on the caller's thread by sendReport and inside the worker thread started by
     * collectAndSendReport.
     */
    private Context context;

    public ReportIssueHelper(Context context) {
        this.context = context;
    }

    /**
     * Posts jsonToSend and calls itself again on failure while retryCount is below 3. A start
     * value of 0 gives up to four attempts (0, 1, 2, 3); a start value of 3 or more gives exactly
     * one. The attempts run back to back with no delay, and the method returns true only when a
     * response has status 200.
     */
    public boolean sendReport(String jsonToSend, int retryCount) {

        // Stays -1 when an exception is thrown before a status is read. That case falls through to
        // the same retry logic as any non-200 status.
        int responseCode = -1;

        HttpURLConnection urlConnection = null;

        try {

            String apiUrl = AppSettings.getInstance(context).getServerUrl();
            EDebug.l("ReportIssueHelper:send: URL by SDK -> " + apiUrl);
            // A non-null URL from ConfigLoader overrides the AppSettings URL. An empty string also
            // wins, and then new URL("/logCI") throws; that failure is caught and counts as a
            // failed attempt.
            String lastUrl = ConfigLoader.getUrl(context);
            if (lastUrl != null) {
                apiUrl = lastUrl;
            }
            EDebug.l("ReportIssueHelper:send: final URL -> " + apiUrl + "/logCI");
            URL url = new URL(apiUrl + "/logCI");

            // Firebase Performance wraps the connection so the request is recorded. The cast
            // expects an http or https URL; any other scheme throws inside the try and counts as a
            // failed attempt.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length header.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // Connect and read each get 5000 ms. One attempt can therefore wait about ten seconds
            // on these two phases before failing.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);

            // getOutputStream opens the connection, so a connect error or timeout surfaces here
            // and skips straight to the catch.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

            // Undo double-escaped unicode sequences
            jsonToSend = jsonToSend.replace("\\\\u", "\\u");

            // The replaced text is stored back into jsonToSend, so a recursive retry sends the
            // already-adjusted string.
            EDebug.l("ReportIssueHelper:! -> send: Prepared data -> " + jsonToSend);

            // writeBytes sends only the low byte of each char. Any text outside a single-byte
            // range must already be in escaped form when it reaches this point.
            wr.writeBytes(jsonToSend);
            wr.flush();
            wr.close();

            // Reading the status waits for the server's reply, bounded by the read timeout. An I/O
            // error here is also caught as a failed attempt.
            responseCode = urlConnection.getResponseCode();

            EDebug.l("ReportIssueHelper:send:Response:" + urlConnection.getResponseMessage());
            EDebug.l("ReportIssueHelper:send:Retry:" + retryCount + ":" + responseCode);

        } catch (Exception e) {
            EDebug.l(e, "ReportIssueHelper:send: %d", retryCount);
        } finally {
            // Runs on success and on exception alike, so each connection is released before a
            // retry opens a new one.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Any other status, including other 2xx codes, counts as a failure.
        if (responseCode == HttpURLConnection.HTTP_OK)
            return true;
        else if (retryCount < 3) {
            ++retryCount;
            EDebug.l("ReportIssueHelper:send:Retry:" + retryCount + ":" + responseCode);
            return sendReport(jsonToSend, retryCount);
        } else
            return false;
    }

    /**
     * Progress runs 0 to 100 through fixed checkpoints: 5 after the network type is read, 20 after
     * location, 40 after WiFi, 65 after UPnP, 75 after cell data, 90 before the speed test, then
     * 100. An exception that reaches the outer catch ends the report unsent and unqueued, with
     * REPORT_FAILED.
     */
    public void collectAndSendReport(final int connectionIssue,
                                     final String phoneNumber,
                                     final String comment,
                                     final HashMap<String, Object> additionalFields,
                                     final IReportConnectionIssue listener) {

        // All stages and every listener callback run on this new thread, not the caller's. The
        // method itself returns as soon as the thread starts.
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (listener != null)
                    listener.onProgress(0);

                EDebug.l("ReportIssueHelper:collectData - START");
                try {

                    // Read first because it is reported as ActiveConnection and later decides
                    // whether issue code 9 triggers a speed test.
                    String activeConnection = NetworkUtils.getNetworkType(context, SubscriptionHelper.getInstance().getDefaultTelephonyManager(context));

                    // The same database instance serves the DB read of recent cellular data and
                    // the queueing of a report that fails to send.
                    AppDatabase appDatabase = AppDatabase.getInstance(context);

                    if (listener != null)
                        listener.onProgress(5);

                    // Waits up to 8000 ms for a fresh fix. The helper's 0–100 progress is scaled
                    // into the 5–20 band with integer maths; for example, 50 percent gives 5 + 750
                    // / 100 = 12.
                    Location location = LocationUtils.requestSyncOneTimeLocationWithProgress(context, 8000, new LocationUtils.LocationListener2() {
                        @Override
                        public void onProgress(int percent) {
                            if (listener != null)
                                listener.onProgress(5 + (percent * 15 / 100));
                        }
                    });

                    // Falls back to the last known location and then to the last stored one. If
                    // all three are null, the report carries no Location key, and the country and
                    // city lookups receive null.
                    if (location == null)
                        location = LocationUtils.getLastKnownLocation(context);
                    if (location == null)
                        location = LocationUtils.getLastStoredLocation(context);

                    if (listener != null)
                        listener.onProgress(20);

                    JSONObject jsonObject = new JSONObject();

                    // WiFi Information
                    try {
                        // The WiFi stage runs only on a WiFi connection. Otherwise none of its
                        // keys are added.
                        if (NetworkUtils.isWifiConnected(context)) {
                            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            // The DHCP gateway address is formatted as dotted text and resolved.
                            // The text and the resolved address are both passed to the ping.
                            String gatewayIp = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
                            InetAddress gatewayAddress = InetAddress.getByName(gatewayIp);
                            PingResult pingResult = ProbeCommands.pingWithAddress(gatewayIp, gatewayAddress, 3, 5000, 5000, 300, 128, 56, true, false);
                            // Strips the brackets and the spaces after commas from the toString
                            // text. A rendering such as [12, 15, 11] becomes 12,15,11.
                            String pingList = pingResult.array.toString().replace("[", "").replace("]", "").replace(", ", ",");
                            String ssid = WifiUtils.normalize(wifiInfo.getSSID());
                            ssid = NetworkUtils.escapeUnicode(ssid);
                            // The value stored under BSSID comes from ProbeCommands.getDeviceInfo,
                            // not from wifiInfo.
                            String bssid = ProbeCommands.getDeviceInfo(context);

                            // A one-element array lets the anonymous receiver set a flag that the
                            // waiting loop below can read.
                            final boolean[] scanResultsReceived = {false};

                            BroadcastReceiver receiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // The flag becomes true only when the broadcast reports
                                    // updated results. A broadcast with no update leaves the loop
                                    // waiting until its deadline.
                                    boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                                    scanResultsReceived[0] = success;
                                }
                            };

                            // The receiver is registered before startScan so that a quick result
                            // broadcast is not missed.
                            context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

                            // The return value is ignored. If no scan starts, the loop waits the
                            // full ten seconds and getScanResults returns whatever results the
                            // system already holds.
                            wifiManager.startScan();

                            long startTime = System.currentTimeMillis();
                            long endTime = startTime + 1000 * 10;

                            // Polls once a second until the flag is set or 10 000 ms have passed.
                            // The sleep comes before the next check, so even a fast scan costs
                            // about one second.
                            while (!scanResultsReceived[0] && System.currentTimeMillis() < endTime) {
                                NetworkUtils.sleep(1000);
                                EDebug.l("WifiSpeedTest::" + "Scanning Wifi networks...");
                            }

                            // Unregistering an unknown receiver throws IllegalArgumentException.
                            // That exception is only logged so the stage can go on.
                            try {
                                context.unregisterReceiver(receiver);
                            } catch (IllegalArgumentException e) {
                                EDebug.l(e);
                            }

                            // Scan results are keyed by BSSID, so duplicate entries for one access
                            // point collapse to the last one seen.
                            final HashMap<String, ScanResult> wifiNetworkList = new HashMap<>();

                            List<ScanResult> scanResults = wifiManager.getScanResults();

                            for (ScanResult scanResult : scanResults) {
                                wifiNetworkList.put(scanResult.BSSID, scanResult);
                            }

                            String wifisStr = "";
                            String connectedStr = WifiUtils.normalize(wifiManager.getConnectionInfo().getBSSID());
                            if (!wifiNetworkList.containsKey(connectedStr))
                                EDebug.l("@ wifiNetworkList does not contain our BSSID");

                            // The connected network is taken out of the map, so the neighbour
                            // counts below exclude it. Both calls do nothing when the BSSID is
                            // absent.
                            ScanResult connectedWifiNetwork = wifiNetworkList.get(connectedStr);
                            wifiNetworkList.remove(connectedStr);

                            String userNetworkStr = "";
                            String userNetworkAuth = null;
                            // With a matching scan entry, userNetworkStr is frequency:channel, for
                            // example "2437:6", and the auth text is the scan result's
                            // capabilities string.
                            if (connectedWifiNetwork != null) {
                                int connectedWifiChannel = WifiUtils.getChannel(connectedWifiNetwork);
                                int connectedWifiFreq = WifiUtils.getFrequency(connectedWifiNetwork);
                                userNetworkStr = connectedWifiFreq + ":" + connectedWifiChannel;
                                userNetworkAuth = connectedWifiNetwork.capabilities;
                            }
                            // Signal strength is read from a fresh connection info rather than the
                            // wifiInfo captured before the scan.
                            int rssi = wifiManager.getConnectionInfo().getRssi();

                            HashMap<String, Integer> neighbourWifis = new HashMap<>();

                            // Counts neighbours per frequency:channel key. Two networks on 2412/1
                            // and one on 5180/36 give the keys "2412:1" → 2 and "5180:36" → 1.
                            for (ScanResult scanResult : wifiNetworkList.values()) {
                                int mChannel = WifiUtils.getChannel(scanResult);
                                String mFreq = WifiUtils.getFrequency(scanResult) + ":" + mChannel;
                                if (neighbourWifis.containsKey(mFreq)) {
                                    neighbourWifis.put(mFreq, neighbourWifis.get(mFreq) + 1);
                                } else {
                                    neighbourWifis.put(mFreq, 1);
                                }
                            }

                            String neighbourWifiList = "";
                            for (String key : neighbourWifis.keySet()) {
                                // Each entry becomes key:count followed by a semicolon, for
                                // example "2412:1:2;5180:36:1;". HashMap iteration leaves the
                                // order of the entries unspecified.
                                neighbourWifiList += key + ":" + neighbourWifis.get(key) + ";";
                            }

                            // Drops the trailing semicolon. An empty list is left as it is and no
                            // NeighbourWifis key is added.
                            if (!neighbourWifiList.isEmpty())
                                neighbourWifiList = neighbourWifiList.substring(0, neighbourWifiList.length() - 1);

                            // Holds packets transmitted and packets received, joined as
                            // "transmitted:received", for example "3:2".
                            wifisStr = pingResult.packetsTransmitted + ":" + pingResult.packetsReceived;

                            // Each optional WiFi key is added only when its value is present and
                            // non-empty.
                            Integer linkSpeedMbps = ProbeCommands.getWifiLinkSpeed(context);
                            if (linkSpeedMbps != null)
                                jsonObject.put("LinkSpeed", linkSpeedMbps);
                            if (bssid != null && !bssid.isEmpty())
                                jsonObject.put("BSSID", bssid);
                            if (!ssid.isEmpty())
                                jsonObject.put("SSID", ssid);
                            if (!wifisStr.isEmpty())
                                jsonObject.put("Packets", wifisStr);
                            if (!pingList.isEmpty())
                                jsonObject.put("Pings", pingList);
                            if (!neighbourWifiList.isEmpty())
                                jsonObject.put("NeighbourWifis", neighbourWifiList);
                            if (userNetworkAuth != null && !userNetworkAuth.isEmpty())
                                jsonObject.put("UserNetworkAuth", userNetworkAuth);
                            if (!userNetworkStr.isEmpty())
                                jsonObject.put("UserNetworkStr", userNetworkStr);

                            // Always added once the stage reaches this point on a WiFi connection.
                            jsonObject.put("WifiSignalLevel", rssi);
                        }
                    } catch (Exception e) {
                        // A failure anywhere in the WiFi stage is only logged. Keys already put
                        // remain, and the report continues with the next stage.
                        EDebug.l(e);
                    }

                    if (listener != null)
                        listener.onProgress(40);

                    // UPnP Information
                    try {
                        // Collects pipe-prefixed segments, so the final value looks like
                        // "|FriendlyName=A|Manufacturer=B", with any error segments appended last.
                        String upnpData = "";

                        UpnpDeviceDiscovery upnpDeviceDiscovery = new UpnpDeviceDiscovery(context);
                        // start followed by join blocks this worker thread until discovery
                        // finishes. No timeout is applied here.
                        upnpDeviceDiscovery.start();
                        upnpDeviceDiscovery.join();

                        String error = "";

                        if (!upnpDeviceDiscovery.getErrorLog().isEmpty())
                            error = "|ERROR=" + upnpDeviceDiscovery.getErrorLog();

                        boolean deviceFound = true;

                        // With no devices found, an error segment is added. No device description
                        // is read, so only error text can appear under Router.
                        if (upnpDeviceDiscovery.getDevices().isEmpty()) {
                            error += "|ERROR=Devices not found";
                            deviceFound = false;
                        }

                        DeviceDescription deviceDescription = null;

                        String friendlyName = null;
                        String modelName = null;
                        String modelNumber = null;
                        String manufacturer = null;

                        // Only the first discovered device is described; any others are ignored.
                        if (deviceFound)
                            deviceDescription = upnpDeviceDiscovery.getFirstDevice();

                        if (deviceDescription != null) {
                            friendlyName = deviceDescription.getFriendlyName();
                            modelName = deviceDescription.getModelName();
                            modelNumber = deviceDescription.getModelNumber();
                            manufacturer = deviceDescription.getManufacturer();
                        }

                        if (friendlyName != null && !friendlyName.isEmpty())
                            upnpData += "|FriendlyName=" + friendlyName;
                        if (manufacturer != null && !manufacturer.isEmpty())
                            upnpData += "|Manufacturer=" + manufacturer;
                        if (modelName != null && !modelName.isEmpty())
                            upnpData += "|ModelName=" + modelName;
                        if (modelNumber != null && !modelNumber.isEmpty())
                            upnpData += "|ModelNumber=" + modelNumber;
                        if (!error.isEmpty())
                            upnpData += error;
                        // Router is omitted only when there are no device fields and no errors. An
                        // empty discovery always adds at least the "Devices not found" segment.
                        if (!upnpData.isEmpty())
                            jsonObject.put("Router", upnpData);
                    } catch (Throwable e) {
                        // Catching Throwable means even an Error raised during discovery, or an
                        // interrupted join, is logged without ending the report.
                        EDebug.l(e);
                    }

                    if (listener != null)
                        listener.onProgress(65);

                    // Cell Information
                    if (connectionIssue != 10
                            && connectionIssue != 12) {
                        // This stage runs for every issue code except 10 and 12. Reports for those
                        // two codes carry no PassiveMeasurements or PassiveMeasurementsSource
                        // keys.
                        try {

                            JSONArray subscriptions = new JSONArray();
                            JSONObject issueSubscription = new JSONObject();

                            // Reads log entries from the last 60 000 ms.
                            List<LogEntry> logEntries = appDatabase.activeTimeDao().getSince(System.currentTimeMillis() - 1000 * 60);

                            String passiveDataSource = "";

                            if (logEntries != null && !logEntries.isEmpty()) {
                                // The source is marked DB as soon as any entries exist. If every
                                // entry filters down to empty, the array stays empty but the
                                // source still reads DB.
                                passiveDataSource = "DB";

                                for (LogEntry logEntry : logEntries) {
                                    try {

                                        JSONObject jsonDB = new JSONObject(logEntry.data);

                                        // Entries that throw while parsing are logged and skipped.
                                        // An entry that filters to an empty object is not added.
                                        jsonDB = filterSubscriptions(jsonDB);

                                        if (jsonDB.length() > 0)
                                            subscriptions.put(jsonDB);

                                    } catch (Exception e) {
                                        EDebug.l(e);
                                    }
                                }
                            } else {

                                // With no recent entries, measurements are taken live. The start
                                // and finish times of the rounds are recorded around them.
                                long startTimestamp = System.currentTimeMillis();

                                PacketTrafficAndQualityModule wifiPingModule = new PacketTrafficAndQualityModule(context);
                                CoverageModule coverageModule = new CoverageModule(context);
                                NeighborVisibilityModule neighborVisibilityModule = new NeighborVisibilityModule(context);
                                CallBlockCollector callBlockCollector = new CallBlockCollector(context);
                                VoiceTrafficAndQualityModule voiceSpeedTestModule = new VoiceTrafficAndQualityModule(context);

                                // The phone states are captured once into an array. The same
                                // instances are refreshed and passed to every module in each
                                // round.
                                PhoneState[] phoneState = PhoneState.getAllPhoneStates(context).toArray(new PhoneState[0]);

                                // Five rounds report progress 65, 67, 69, 71 and 73, so this band
                                // stays below the 75 sent after the stage.
                                for (int i = 0; i < 5; i++) {

                                    if (listener != null)
                                        listener.onProgress(65 + i * 2);

                                    // States are refreshed before the modules start so that each
                                    // round measures against current phone state.
                                    for (PhoneState state : phoneState) {
                                        state.refresh(context);
                                    }

                                    wifiPingModule.start(location, phoneState);

                                    coverageModule.start(location, phoneState);
                                    neighborVisibilityModule.start(location, phoneState);
                                    callBlockCollector.start(location, phoneState);
                                    voiceSpeedTestModule.start(location, phoneState);

                                    // One second between rounds makes the live path take at least
                                    // about five seconds plus the modules' own time.
                                    NetworkUtils.sleep(1000);
                                }

                                issueSubscription.put("StartTimestamp", startTimestamp);
                                issueSubscription.put("FinishTimestamp", System.currentTimeMillis());

                                // Each phone state and then each module writes into this one
                                // object, which becomes the Subscriptions value of the single live
                                // sample.
                                JSONObject jsonObject1 = new JSONObject();
                                for (PhoneState state : phoneState) {
                                    state.toJson(jsonObject1);
                                }

                                wifiPingModule.getJsonResult(jsonObject1, false, false);
                                coverageModule.getJsonResult(jsonObject1, false, false);
                                neighborVisibilityModule.getJsonResult(jsonObject1, false, false);
                                callBlockCollector.getJsonResult(jsonObject1, false, false);
                                voiceSpeedTestModule.getJsonResult(jsonObject1, false, false);

                                issueSubscription.put("Subscriptions", jsonObject1);

                                // The live path always yields a one-element array, unlike the DB
                                // path, which can hold many samples or none.
                                subscriptions.put(issueSubscription);

                                passiveDataSource = "RT";
                            }

                            jsonObject.put("PassiveMeasurements", subscriptions);
                            jsonObject.put("PassiveMeasurementsSource", passiveDataSource);
                        } catch (Exception e) {
                            // A failure here is logged and leaves out both passive measurement
                            // keys, and the report continues.
                            EDebug.l(e);
                        }
                    }

                    if (listener != null)
                        listener.onProgress(75);

                    // Additional Fields
                    if (additionalFields != null && !additionalFields.isEmpty()) {

                        // Caller values are put as given; a null value makes put drop that key.
                        // The nested object is escaped by NetworkUtils.escapeJsonStrings before it
                        // is attached.
                        try {
                            JSONObject additionalFieldsJs = new JSONObject();

                            for (String key : additionalFields.keySet()) {
                                additionalFieldsJs.put(key, additionalFields.get(key));
                            }
                            jsonObject.put("AdditionalFields", NetworkUtils.escapeJsonStrings(additionalFieldsJs));
                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                    }

                    // The subscription ids and the phone count are added only when the helper
                    // returns a non-null value.
                    Integer subId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
                    if (subId != null)
                        jsonObject.put("DefaultSubId", subId);

                    Integer dataSubId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
                    if (dataSubId != null)
                        jsonObject.put("DefaultDataSubId", dataSubId);

                    Integer phoneCount = SubscriptionHelper.getInstance().getPhoneCount(context);
                    if (phoneCount != null)
                        jsonObject.put("PhoneCount", phoneCount);

                    // The customer tag and id are added only when they are non-empty.
                    String customerTag = ConfigManager.getInstance(context).getCustomerTag();
                    if (customerTag != null && !customerTag.isEmpty())
                        jsonObject.put("CustomerTag", customerTag);

                    String customerId = ConfigManager.getInstance(context).getCustomerId();
                    if (customerId != null && !customerId.isEmpty())
                        jsonObject.put("CustomerID", customerId);

                    String os = NetworkUtils.getOsVersion();

                    if (phoneNumber != null && !phoneNumber.isEmpty())
                        jsonObject.put("PhoneNumber", phoneNumber);
                    // The comment is passed through NetworkUtils.escapeUnicode before it is
                    // stored.
                    if (comment != null && !comment.isEmpty())
                        jsonObject.put("Comment", NetworkUtils.escapeUnicode(comment));
                    if (os != null && !(os.isEmpty()))
                        jsonObject.put("OS", os);
                    // Location
                    if (location != null) {
                        // Coordinates and altitude are passed to the rounding helpers with 5
                        // decimal places, accuracy and speed with 2.
                        double latitude = NetworkUtils.roundDouble(location.getLatitude(), 5);
                        double longitude = NetworkUtils.roundDouble(location.getLongitude(), 5);
                        double accuracy = NetworkUtils.roundFloat(location.getAccuracy(), 2);
                        double altitude = NetworkUtils.roundDouble(location.getAltitude(), 5);
                        double speed = NetworkUtils.roundFloat(location.getSpeed(), 2);
                        JSONObject locationJs = new JSONObject();
                        locationJs.put("Latitude", latitude);
                        locationJs.put("Longitude", longitude);
                        locationJs.put("Accuracy", accuracy);
                        locationJs.put("Provider", location.getProvider());
                        locationJs.put("Altitude", altitude);
                        locationJs.put("Speed", speed);
                        jsonObject.put("Location", locationJs);
                    }
                    // Both lookups run even when location is null. How they handle that is up to
                    // LocationUtils.
                    String countryCode = LocationUtils.getCountryCode(context, location);
                    String cityName = LocationUtils.getCityName(context, location, true);
                    if (countryCode != null && !countryCode.isEmpty())
                        jsonObject.put("CountryCode", countryCode);
                    if (cityName != null && !cityName.isEmpty())
                        jsonObject.put("CityName", cityName);
                    // Other params
                    Boolean isCharging = NetworkUtils.isCharging(context);

                    // Charging is stored as 1 or 0, and left out when the charging state is
                    // unknown.
                    if (isCharging != null) {
                        jsonObject.put("Charging", isCharging ? 1 : 0);
                    }

                    // The GDPR check receives the country code, which may be null when no location
                    // or lookup result was available.
                    boolean isGdprCountry = GdprConsent.isGdprCountry(context, countryCode);

                    // In a GDPR country the report sends the literal "NONE" instead of the
                    // configured unique id.
                    String uniqueId = isGdprCountry
                            ? "NONE"
                            : ConfigManager.getInstance(context).getUniqueId();

                    // If activeConnection is null, put removes the key instead of storing null.
                    jsonObject.put("ActiveConnection", activeConnection);
                    jsonObject.put("OS", "Android");
                    // The timestamp records when the report was assembled, not when it is sent or
                    // later retried from the queue.
                    jsonObject.put("Timestamp", System.currentTimeMillis());
                    jsonObject.put("Brand", Build.BRAND);
                    jsonObject.put("Device", Build.DEVICE);
                    jsonObject.put("Hardware", Build.HARDWARE);
                    jsonObject.put("BuildId", Build.ID);
                    jsonObject.put("Manufacturer", Build.MANUFACTURER);
                    jsonObject.put("Model", Build.MODEL);
                    jsonObject.put("PackageName", context.getPackageName());
                    jsonObject.put("UniqueID", uniqueId);
                    // Joins a fixed SDK tag and the host app's version name with "|".
                    jsonObject.put("Version",
                            "4.2.226|" + ProbeCommandsManager.getAppVersionName(context));
                    jsonObject.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
                    // The numeric issue code is sent as the string ConnectionIssue.getString
                    // returns for it.
                    jsonObject.put("ConnectionIssue", ConnectionIssue.getString(connectionIssue));

                    if (listener != null)
                        listener.onProgress(90);

                    // Speed Test Result
                    if (connectionIssue == 6
                            || connectionIssue == 5
                            || connectionIssue == 13
                            || connectionIssue == 7
                            || connectionIssue == 11
                            || connectionIssue == 10) {

                        // Issue codes 5, 6, 7, 10, 11 and 13 always run a speed test with the
                        // "upTime=4000|downTime=4000" settings. The test runs synchronously on
                        // this thread before the report is sent.
                        jsonObject.put("BgSpeedTestResult", ProbeCommands.build(context, "upTime=4000|downTime=4000", null));
                    } else if (connectionIssue == 9
                            && activeConnection.contentEquals("5G")) {
                        // Code 9 runs the same test only when the active connection is "5G". A
                        // null activeConnection would throw here and end in REPORT_FAILED, but
                        // only for code 9, because of the short-circuit.
                        jsonObject.put("BgSpeedTestResult", ProbeCommands.build(context, "upTime=4000|downTime=4000", null));
                    }

                    // The whole object is escaped before serialising. The same string is used both
                    // for sending and for the queued entry.
                    final JSONObject result = NetworkUtils.escapeJsonStrings(jsonObject);
                    // Passing Integer.MAX_VALUE means the retry branch in sendReport is never
                    // taken, so exactly one attempt is made.
                    final boolean reportSent = sendReport(result.toString(), Integer.MAX_VALUE);

                    if (!reportSent) {
                        // A failed send is stored as a log entry of type logConnectionIssue that
                        // holds the full serialised report.
                        final LogEntry logEntry = new LogEntry();
                        logEntry.timestamp = System.currentTimeMillis();
                        logEntry.type = "logConnectionIssue";
                        logEntry.data = result.toString();

                        appDatabase.activeTimeDao().insert(logEntry);

                        EDebug.l("ReportIssueHelper:collectData - inserted to DB!");
                        EDebug.l("ReportIssueHelper:collectData: JSON -> " + logEntry.data);

                        // Progress reaches 100 before onComplete, on both the queued path and the
                        // sent path.
                        if (listener != null) {
                            listener.onProgress(100);
                            listener.onComplete(ReportCompletionResult.REPORT_QUEUED);
                        }
                    } else {
                        if (listener != null) {
                            listener.onProgress(100);
                            listener.onComplete(ReportCompletionResult.REPORT_SENT);
                        }
                    }

                } catch (Exception e) {
                    // Reached when a stage outside its own try fails, for example the database,
                    // the subscription helpers, the JSON puts or the speed test. Nothing is sent
                    // or stored, and progress never reaches 100.
                    EDebug.l(e);
                    if (listener != null)
                        listener.onComplete(ReportCompletionResult.REPORT_FAILED);
                }
            }
        }).start();
    }

    /**
     * Reduces one stored sample to the subId_ entries under Subscriptions, each trimmed to a fixed
     * list of keys, plus the sample's start and finish timestamps. For example,
     * {"StartTimestamp":1,"Subscriptions":{"subId_1":{"MCC":123,"X":5},"meta":{}}} becomes
     * {"StartTimestamp":1,"Subscriptions":{"subId_1":{"MCC":123}}}. Returns an empty object when
     * nothing survives or when anything throws.
     */
    private JSONObject filterSubscriptions(JSONObject jsonDB) {
        final JSONObject result = new JSONObject();

        try {
            final JSONObject subscriptions = new JSONObject();

            // Without a Subscriptions key, nothing is collected and the result stays empty.
            if (jsonDB.has("Subscriptions")) {

                final JSONObject sub = jsonDB.getJSONObject("Subscriptions");

                // names() returns null for an empty object. The resulting NullPointerException in
                // the loop is caught below and yields an empty result.
                final JSONArray subNames = sub.names();

                for (int i = 0; i < subNames.length(); i++) {
                    final String subName = subNames.getString(i);

                    // Only names with the subId_ prefix are kept; any other child of Subscriptions
                    // is dropped.
                    if (subName.startsWith("subId_")) {
                        final JSONObject subId = sub.getJSONObject(subName);
                        final JSONObject jsonSub = new JSONObject();

                        // Each key is read with a typed getter. A value that cannot be read as
                        // that type throws, which discards the whole sample, not just that field.
                        if (subId.has("MCC")) jsonSub.put("MCC", subId.getInt("MCC"));
                        if (subId.has("MNC")) jsonSub.put("MNC", subId.getInt("MNC"));
                        if (subId.has("LAC")) jsonSub.put("LAC", subId.getInt("LAC"));
                        if (subId.has("TAC")) jsonSub.put("TAC", subId.getInt("TAC"));
                        if (subId.has("CellID")) jsonSub.put("CellID", subId.getInt("CellID"));
                        if (subId.has("NetworkType"))
                            jsonSub.put("NetworkType", subId.getString("NetworkType"));
                        if (subId.has("CellBandwidths"))
                            jsonSub.put("CellBandwidths", subId.getString("CellBandwidths"));
                        if (subId.has("ActiveConnType"))
                            jsonSub.put("ActiveConnType", subId.getString("ActiveConnType"));
                        if (subId.has("ChNumber"))
                            jsonSub.put("ChNumber", subId.getInt("ChNumber"));
                        if (subId.has("NetworkOperator"))
                            jsonSub.put("NetworkOperator", subId.getString("NetworkOperator"));
                        if (subId.has("NetworkOperatorName"))
                            jsonSub.put("NetworkOperatorName", subId.getString("NetworkOperatorName"));
                        if (subId.has("SimOperator"))
                            jsonSub.put("SimOperator", subId.getString("SimOperator"));
                        if (subId.has("NetworkCountryIso"))
                            jsonSub.put("NetworkCountryIso", subId.getString("NetworkCountryIso"));
                        if (subId.has("SimCountryIso"))
                            jsonSub.put("SimCountryIso", subId.getString("SimCountryIso"));
                        if (subId.has("PhoneType"))
                            jsonSub.put("PhoneType", subId.getString("PhoneType"));
                        if (subId.has("Roaming"))
                            jsonSub.put("Roaming", subId.getBoolean("Roaming"));

                        if (subId.has("PS_Connected"))
                            jsonSub.put("PS_Connected", subId.getInt("PS_Connected"));
                        if (subId.has("PS_Connecting"))
                            jsonSub.put("PS_Connecting", subId.getInt("PS_Connecting"));
                        if (subId.has("PS_Disconnected"))
                            jsonSub.put("PS_Disconnected", subId.getInt("PS_Disconnected"));
                        if (subId.has("PS_Suspended"))
                            jsonSub.put("PS_Suspended", subId.getInt("PS_Suspended"));
                        if (subId.has("PS_Unknown"))
                            jsonSub.put("PS_Unknown", subId.getInt("PS_Unknown"));

                        // put stores the same CellList JSONObject instance rather than a copy.
                        if (subId.has("CellList"))
                            jsonSub.put("CellList", subId.getJSONObject("CellList"));

                        if (subId.has("out_of_serv_state_num"))
                            jsonSub.put("out_of_serv_state_num", subId.getInt("out_of_serv_state_num"));
                        if (subId.has("out_of_serv_state_tim"))
                            jsonSub.put("out_of_serv_state_tim", subId.getInt("out_of_serv_state_tim"));
                        if (subId.has("in_serv_state_tim"))
                            jsonSub.put("in_serv_state_tim", subId.getInt("in_serv_state_tim"));
                        if (subId.has("emerg_only_state_tim"))
                            jsonSub.put("emerg_only_state_tim", subId.getInt("emerg_only_state_tim"));
                        if (subId.has("power_off_state_tim"))
                            jsonSub.put("power_off_state_tim", subId.getInt("power_off_state_tim"));

                        if (subId.has("MTC_Num"))
                            jsonSub.put("MTC_Num", subId.getInt("MTC_Num"));
                        if (subId.has("MOC_Num"))
                            jsonSub.put("MOC_Num", subId.getInt("MOC_Num"));
                        if (subId.has("MTC_Dur"))
                            jsonSub.put("MTC_Dur", subId.getInt("MTC_Dur"));
                        if (subId.has("MOC_Dur"))
                            jsonSub.put("MOC_Dur", subId.getInt("MOC_Dur"));

                        if (subId.has("Volte_ava"))
                            jsonSub.put("Volte_ava", subId.getInt("Volte_ava"));
                        if (subId.has("Camped_lte_tot"))
                            jsonSub.put("Camped_lte_tot", subId.getInt("Camped_lte_tot"));

                        if (subId.has("CDr_Num_gsm"))
                            jsonSub.put("CDr_Num_gsm", subId.getInt("CDr_Num_gsm"));
                        if (subId.has("CDr_Num_3g"))
                            jsonSub.put("CDr_Num_3g", subId.getInt("CDr_Num_3g"));
                        if (subId.has("CDr_Num_lte"))
                            jsonSub.put("CDr_Num_lte", subId.getInt("CDr_Num_lte"));

                        if (subId.has("BadMos_Num_gsm"))
                            jsonSub.put("BadMos_Num_gsm", subId.getInt("BadMos_Num_gsm"));
                        if (subId.has("BadMos_Num_3g"))
                            jsonSub.put("BadMos_Num_3g", subId.getInt("BadMos_Num_3g"));
                        if (subId.has("BadMos_Num_Lte"))
                            jsonSub.put("BadMos_Num_Lte", subId.getInt("BadMos_Num_Lte"));

                        if (subId.has("CallBlockGSM"))
                            jsonSub.put("CallBlockGSM", subId.getInt("CallBlockGSM"));
                        if (subId.has("CallBlock3G"))
                            jsonSub.put("CallBlock3G", subId.getInt("CallBlock3G"));
                        if (subId.has("CallBlockLTE"))
                            jsonSub.put("CallBlockLTE", subId.getInt("CallBlockLTE"));
                        if (subId.has("CallBlockNR"))
                            jsonSub.put("CallBlockNR", subId.getInt("CallBlockNR"));

                        // A subscription with none of the listed keys is left out.
                        if (jsonSub.length() > 0)
                            subscriptions.put(subName, jsonSub);
                    }
                }
            }

            // Timestamps are copied only when at least one subscription survived. An entry with no
            // useful subscriptions therefore filters to an empty object, and the caller skips it.
            if (subscriptions.length() > 0) {

                if (jsonDB.has("StartTimestamp"))
                    result.put("StartTimestamp", jsonDB.getLong("StartTimestamp"));
                if (jsonDB.has("FinishTimestamp"))
                    result.put("FinishTimestamp", jsonDB.getLong("FinishTimestamp"));

                result.put("Subscriptions", subscriptions);
            }

        } catch (Exception e) {
            EDebug.l(e);
            // Any failure discards the whole sample, and the caller's length check then skips it.
            return new JSONObject();
        }

        return result;
    }
}
