/*
 * Dispatches one probe command and reports it. runCommand strips an optional header before "<CMD>"
 * that carries the id, and parses the "TYPE|key=value|..." line. It runs the matching
 * ProbeCommands or VoIPCallTask code synchronously and records the traffic used in usedMb. For
 * requests whose logType is "logc" it also sends a JSON log. Every outcome, including exceptions
 * and unknown types, becomes a result string rather than a throw.
 */
package com.bradania.android.sdk.probe2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;
import com.bradania.android.sdk.VoIP.VoIPCallTask;
import com.bradania.android.sdk.Public.VoIPCallTaskResult;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.services.job.HttpClient;
import com.bradania.android.sdk.services.job.HttpResponse;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs probe commands (from the config jobs or the SDK's own tests) and sends their results to the
 * server's /logc; a result that cannot be sent is stored as a "logC" row for the backup worker.
 * Commands: VOIP, PING, SPEEDTEST and PAGELOAD* (see ProbeCommands).
 */
public final class ProbeCommandsManager {
    /** Mobile data (MB) the last command used. */
    public static float usedMb;

    private ProbeCommandsManager() {
    }

    /** "key=value" pairs of a command line "TYPE|key=value|...". */
    static Map<String, String> params(String cmd) {
        // Keeps insertion order. Segment 0 is the type and is skipped; segments without '=' or
        // starting with '=' are dropped. A later duplicate key overwrites, and a value may itself
        // contain '=': "PING|host=a|count=3" gives {host=a, count=3}.
        Map<String, String> map = new LinkedHashMap<>();
        String[] parts = cmd.split("\\|");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                map.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
        }
        return map;
    }

    public static String runCommand(Context context, ProbeRequest request) {
        return runCommand(context, request, null);
    }

    /** Runs the request's command; the callback gets the VoIP progress and result. */
    public static String runCommand(Context context, ProbeRequest request, VoIPCallTask.CallTaskCallback callback) {
        String command = request.command != null ? request.command : "";
        int cmdIndex = command.indexOf("<CMD>");
        // The header before "<CMD>" is parsed with params too, so its own first segment is
        // skipped. "X|id=7<CMD>PING|host=h" gives id "7" and command "PING|host=h". A marker at
        // index 0 yields no id.
        String id = cmdIndex > 0 ? params(command.substring(0, cmdIndex)).get("id") : null;
        // 5 is the length of "<CMD>".
        String cmd = cmdIndex >= 0 ? command.substring(cmdIndex + 5) : command;
        String type = cmd.split("\\|")[0];
        Map<String, String> p = params(cmd);

        // Device-wide counters over all interfaces, so traffic from other apps during the command
        // counts too. TrafficStats reports -1 when unsupported, which the check below turns into
        // 0.
        long bytesBefore = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        String result;
        try {
            if (type.equals("VOIP")) {
                Bundle bundle = new Bundle();
                // Only keys present in the command are put, under the bundle names handed to
                // VoIPCallTask.
                putIfSet(bundle, "server_address", p.get("serverIP"));
                putIfSet(bundle, "count", p.get("callAttemptCount"));
                putIfSet(bundle, "call_duration_ms", p.get("callDuration"));
                putIfSet(bundle, "param_payload_type_value", p.get("payloadTypeValue"));
                putIfSet(bundle, "sip_timeout_ms", p.get("sipTimeout"));
                putIfSet(bundle, "rtp_timeout_ms", p.get("rtpTimeout"));
                VoIPCallTaskResult voipResult = new VoIPCallTask(bundle).execute(callback);
                result = "VOIP|" + voipResult;
            } else if (type.equals("PING")) {
                result = "PING|" + ProbeCommands.pingCommand(p);
            } else if (type.equals("SPEEDTEST")) {
                // Passes the line after the type, e.g. "|upTime=5000", which build parses itself.
                result = "SPEEDTEST|" + ProbeCommands.build(context, cmd.substring(type.length()), null);
            } else if (type.startsWith("PAGELOAD")) {
                // Unlike the other types, this result is not prefixed with the type.
                result = ProbeCommands.getPageLoadResponse(context, cmd);
            } else {
                result = "ERROR|unknown command " + type;
            }
        } catch (Exception e) {
            EDebug.l(e);
            // An exception without a message gives "ERROR|null".
            result = "ERROR|" + e.getMessage();
        }
        long bytesAfter = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        // Bytes to MiB: a difference of 3,145,728 bytes gives 3.0, and a total that drops between
        // the two reads also gives 0.
        usedMb = bytesBefore >= 0 && bytesAfter >= bytesBefore ? (bytesAfter - bytesBefore) / 1024f / 1024f : 0f;

        // Only a logType of "logc", in any case, is reported; other requests just get the result
        // back.
        if ("logc".equalsIgnoreCase(request.logType)) {
            sendToLogC(context, request, id, result);
        }
        return result;
    }

    private static void putIfSet(Bundle bundle, String key, String value) {
        if (value != null) {
            bundle.putString(key, value);
        }
    }

    private static void sendToLogC(Context context, ProbeRequest request, String id, String result) {
        try {
            JSONObject log = new JSONObject();
            // org.json drops a key put with null, so the log has no Id when the command carried
            // none.
            log.put("Id", id);
            log.put("Command", request.command);
            log.put("Result", result);
            log.put("Timestamp", request.timestamp);
            log.put("Version", request.sdkVersion);
            log.put("UniqueID", ConfigManager.getInstance(context).getUniqueId());
            log.put("PackageName", context.getPackageName());
            if (!sendBackupToLogC(context, log.toString())) {
                LogEntry entry = new LogEntry();
                entry.timestamp = System.currentTimeMillis();
                entry.type = "logC";
                entry.data = log.toString();
                AppDatabase.getInstance(context).activeTimeDao().insert(entry);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /** Posts a command result to the server's /logc; true when it took it. */
    public static boolean sendBackupToLogC(Context context, String data) {
        // Returns false without posting when NetworkUtils.isNetworkAllowed refuses, so the result
        // is stored as a row instead.
        if (!NetworkUtils.isNetworkAllowed(context)) {
            return false;
        }
        HttpResponse response = HttpClient.getInstance().post(AppSettings.getInstance(context).getServerUrl() + "/logc", data);
        return response != null && response.getCode() == 200;
    }

    public static String getAppPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /** versionName of the host app, "" when unknown. */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Missing package info and a null versionName both give "".
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** RSSI (dBm) of the connected Wi-Fi, or null. */
    public static String getWifiRssi(Context context) {
        WifiInfo info = NetworkUtils.getWifiInfo(context);
        return info != null ? String.valueOf(info.getRssi()) : null;
    }
}
