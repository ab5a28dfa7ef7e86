/*
 * Static helpers for the SDK: classifying the current connection (Wi-Fi or cellular, radio
 * generation, roaming, 5G NR state), trimming timing samples, hashing and JSON escaping, battery
 * and power queries, broadcasts to a companion service, and checks against excluded time windows.
 * Most cellular queries get a one-shot reading the same way. A worker thread prepares its own
 * Looper and registers a PhoneStateListener, while the calling thread polls a shared one-element
 * array until a value arrives or a deadline passes, so these calls block the caller for up to a
 * few seconds. Network-type codes pass through getDataConnectionType and get5gNrStatus, where an
 * LTE reading may be replaced by 100 (NR connected) or 101 (NR available), codes that is5G,
 * getNetworkTypeName and get5gMode recognize. The class keeps no static state between calls, and
 * most failures are logged and turned into a neutral default.
 */
package com.bradania.android.sdk.network;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.SparseIntArray;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.cellinfo.PCellInfo;
import com.bradania.android.sdk.models.config.ConfigProvider;
import com.bradania.android.sdk.models.config.TestCommand;
import com.bradania.android.sdk.module.SubscriptionHelper;
import com.bradania.android.sdk.probe2.ProbeCommandsManager;
import com.bradania.android.sdk.core.AppSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class NetworkUtils {

    /**
     * Sorts the samples and cuts off the lowest ~15% and the highest 5%
     */
    public static List<Long> trimTails(List<Long> list) {

        // Works on a copy, so the caller's list stays unsorted and unchanged. For n samples the
        // result keeps n minus round(n/6.6) minus floor(n/20) values: 100 samples drop
        // round(15.15)=15 from the bottom and 5 from the top, leaving 80; 10 samples drop 2 from
        // the bottom and none from the top, since 10/20 is 0.
        List<Long> trimmed = new ArrayList<>(list);

        Collections.sort(trimmed);

        // The bottom cut uses float division with rounding, so even 4 samples lose one (4/6.6 is
        // about 0.61, which rounds to 1). The top cut uses integer division and needs at least 20
        // samples to remove anything.
        int startIdx = Math.round((float) trimmed.size() / 6.6f);
        int endIdx = trimmed.size() / 20;

        // The guards skip subList clears of empty ranges; with zero samples both indices are 0 and
        // the empty copy is returned.
        if (startIdx >= 1)
            trimmed.subList(0, startIdx).clear();

        if (endIdx >= 1)
            trimmed.subList(trimmed.size() - endIdx, trimmed.size()).clear();

        return trimmed;
    }

    /**
     * Groups the samples in arrival order into batches of size/20, drops the batches with the
     * smallest and largest sums, and returns the survivors flattened in sorted-batch order. For
     * 100 samples the batch size is 5, and a batch is locked when the 6th, 11th and later samples
     * arrive. That gives 19 locked batches plus 5 samples still open, and flatten never sees the
     * open ones. Trimming then removes round(19/6.6)=3 low batches and 19/20=0 high ones,
     * returning 80 samples.
     */
    public static List<Long> trimBatchedMeans(List<Long> list) {
        // Below 20 samples this is 0, and with batch size 0 addSample locks before every add. For
        // example, 10 samples become an empty first batch plus 9 single-sample batches, with the
        // tenth sample left open.
        int numBatches = list.size() / 20;
        SampleBatcher batcher = new SampleBatcher(numBatches);
        for (int i = 0; i < list.size(); i++) {
            batcher.addSample(list.get(i));
        }
        batcher.sortAndTrim();
        return batcher.flatten();
    }

    /**
     * Collects samples into fixed-size batches. The samples field holds the open batch and batches
     * holds the locked ones, and only locked batches take part in sortAndTrim and flatten.
     */
    public static class SampleBatcher {
        private int batchSize;
        public ArrayList<Long> samples = new ArrayList<>();
        public ArrayList<ArrayList<Long>> batches = new ArrayList<>();

        public SampleBatcher(int batchSize) {
            this.batchSize = batchSize;
        }

        /**
         * A batch is locked lazily, when a new sample arrives and the open batch is already full.
         * For a positive batchSize, each locked batch therefore holds exactly batchSize samples.
         * Always returns true.
         */
        public Boolean addSample(Long sample) {
            if (samples.size() >= batchSize) {
                // Lock current batch
                batches.add(new ArrayList<>(samples));
                samples.clear();
            }

            samples.add(sample);

            return true;
        }

        public void sortAndTrim() {
            debugDump();

            // Orders batches by the sum of their samples, which for equal-sized batches is the
            // same order as their means. Samples inside each batch stay in arrival order.
            Collections.sort(batches, (o1, o2) -> {
                Long s1 = 0l;
                for (Long s : o1) {
                    s1 = s1 + s;
                }

                Long s2 = 0l;
                for (Long s : o2) {
                    s2 = s2 + s;
                }
                return s1.compareTo(s2);
            });

            debugDump();

            // cut off the two groups of batches (fastest and slowest)
            int startIdx = Math.round((float) batches.size() / 6.6f);
            int endIdx = batches.size() / 20;

            if (startIdx >= 1)
                batches.subList(0, startIdx).clear();

            if (endIdx >= 1)
                batches.subList(batches.size() - endIdx, batches.size()).clear();

            debugDump();
        }

        // returns flattened samples
        public ArrayList<Long> flatten() {
            // Output follows the batches list, so after sortAndTrim it runs from the lowest-sum
            // batch to the highest, with each batch's samples in arrival order.
            ArrayList<Long> flattened = new ArrayList<>();
            for (ArrayList<Long> ll: batches) {
                for (Long l : ll) {
                    flattened.add(l);
                }
            }
            return flattened;
        }

        private void debugDump() {
            for (ArrayList<Long> ll: batches) {
                for (Long l : ll) {
                    new StringBuilder().append(l).append(",");
                }

            }
        }
    }


    public static boolean hasPermission(Context context, String permission) {
        // Uses checkCallingOrSelfPermission, so during an IPC call a permission held by either the
        // calling process or this app counts as granted.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void sleep(long delay) {
        // An interruption ends the sleep early and is only logged; the method returns normally
        // either way.
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            EDebug.l(e, "Sleep");
        }
    }

    // True when the active mobile connection is 2G
    public static boolean hasActiveDataConnection(Context context, TelephonyManager telephonyManager) {

        // A null context or a missing ConnectivityManager gives false instead of an exception.
        if (context == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        // From Android P the transport comes from NetworkCapabilities and the radio type from
        // getDataConnectionType, which can block for about 3 s. Older releases read the
        // NetworkInfo subtype directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                Integer subNet = NetworkUtils.getDataConnectionType(context, telephonyManager);
                // subNet can be 100 or 101 when the bearer is LTE with NR, and is2G rejects both.
                if (subNet != null && is2G(subNet))
                    return true;
            }
        } else{
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && is2G(info.getSubtype())) {
                return true;
            }
        }

        return false;
    }

    public static String getOsVersion() {
        String version = Build.VERSION.RELEASE;

        // Only Build.ID is checked for the prefix. On a match the release number is discarded and
        // a fixed OS name is returned; otherwise the result is the release string, a hyphen, and
        // the security patch level.
        if (Build.ID.startsWith("HUAWEI")) {
            version = "HarmonyOS";
        } else {
            version += "-" + Build.VERSION.SECURITY_PATCH;
        }

        return version;
    }

    /**
     * Maps a Wi-Fi supplicant state to a connected flag. States from AUTHENTICATING through
     * COMPLETED count as connected, so a link still in its handshake already reports true. The
     * idle, scanning and invalid states, and any state not listed, give false.
     */
    public static boolean isSupplicantConnected(SupplicantState ss) {
        switch (ss) {
            case AUTHENTICATING:
            case ASSOCIATING:
            case ASSOCIATED:
            case FOUR_WAY_HANDSHAKE:
            case GROUP_HANDSHAKE:
            case COMPLETED:
                return true;
            case DISCONNECTED:
            case INTERFACE_DISABLED:
            case INACTIVE:
            case SCANNING:
            case DORMANT:
            case UNINITIALIZED:
            case INVALID:
                return false;
            default:
                return false;
        }
    }

    /**
     * Returns false only when the loaded config sets wifiOnly and Wi-Fi is not connected. Any
     * exception while walking the settings chain, such as a missing settings object, falls through
     * to true.
     */
    public static boolean isNetworkAllowed(Context context) {
        ConfigProvider config = ConfigLoader.loadConfig(context, null);
        try {
            if (config.getSettings().getNetworkSettings().wifiOnly && !isWifiConnected(context)) {
                return false;
            }
        } catch (Exception e) {
        }

        return true;
    }

    public static boolean isEnabled(Context context) {
        // Ignores its argument and always reports enabled.
        return true;
    }

    public static boolean isWifiConnected(Context context) {

        // Any exception, including a missing WifiManager, lands in the catch and leaves this
        // false.
        boolean isWifiConnected = false;

        try {
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMan == null) {
                return isWifiConnected;
            }

            // From P, the active network's transports decide. An active network without the Wi-Fi
            // transport falls through to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (conMan.getActiveNetwork() != null) {
                    NetworkCapabilities networkCapabilities = conMan.getNetworkCapabilities(conMan.getActiveNetwork());
                    if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        return true;

                } else {
                    // With no active network at all, Wi-Fi is judged from WifiManager. If the
                    // radio is on and a network id is assigned the answer is true; otherwise the
                    // supplicant state decides, so a link that is still associating counts as
                    // connected.
                    WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    if (wifiMgr.isWifiEnabled()) {
                        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

                        SupplicantState state = wifiInfo.getSupplicantState();

                        // A network id of -1 means no configured network is attached, so only
                        // isSupplicantConnected can still make the answer true.
                        if (wifiInfo.getNetworkId() == -1) {
                            return isSupplicantConnected(state);
                        }

                        return true;
                    }
                }
            } else {
                // Before P the legacy NetworkInfo type is compared; the WifiManager fallback below
                // repeats the P branch's logic.
                NetworkInfo info = conMan.getActiveNetworkInfo();

                if (info != null) {
                    return info.getType() == ConnectivityManager.TYPE_WIFI;
                } else {
                    WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    if (wifiMgr.isWifiEnabled()) {
                        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

                        SupplicantState state = wifiInfo.getSupplicantState();

                        if (wifiInfo.getNetworkId() == -1) {
                            return isSupplicantConnected(state);
                        }

                        return true;
                    }
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return isWifiConnected;
    }

    public static WifiInfo getWifiInfo(Context context) {
        // Null only when the Wi-Fi service is unavailable; otherwise this is whatever
        // getConnectionInfo reports, which may describe no connection.
        WifiInfo wifiInfo = null;

        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null) {
            wifiInfo = wifiMgr.getConnectionInfo();
        }

        return wifiInfo;
    }

    public static String getGatewayMac(Context context) {

        try {

            // Answers only while on Wi-Fi. It first looks the gateway up in the neighbour table
            // and, failing that, returns the access point's BSSID, so the value comes from one of
            // two different sources.
            if (!isWifiConnected(context)) {
                return null;
            }

            try  {

                WifiManager wifiMgr = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                // The DHCP gateway is held as an int address and is formatted to dotted text so it
                // can be matched against the command output.
                String gwIP = Formatter.formatIpAddress(wifiMgr.getDhcpInfo().gateway);

                if (gwIP == null || gwIP.isEmpty()) {
                    return null;
                }

                // Reads the output of the ip neigh command line by line. The first line that
                // contains the gateway address and a MAC-shaped token gives the result.
                java.lang.Process p = Runtime.getRuntime().exec("ip neigh");
                BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

                // The 2 s budget is checked only after each line is read, so a readLine that
                // blocks is not cut short.
                long timeout = 2000; // 2s
                long from = System.currentTimeMillis();

                String line;

                while ((line = br.readLine()) != null) {

                    if (System.currentTimeMillis() >= from + timeout) {
                        break;
                    }

                    try {

                        if (line.contains(gwIP)) {

                            // Matches six hex pairs joined by ':' or '-', e.g. aa:bb:cc:dd:ee:ff,
                            // and returns the token exactly as printed, keeping its case and
                            // separator.
                            Pattern pattern = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})");
                            Matcher matcher = pattern.matcher(line);
                            if (matcher.find()) {
                                return matcher.group();
                            }
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            } catch (Exception e2) {
                EDebug.l(e2);
            }

            WifiInfo wifiInfo = getWifiInfo(context);

            // Reached when the neighbour lookup found nothing or failed. The BSSID is returned
            // unless it is null, empty, or equal (ignoring case) to the fixed address in the
            // check.
            if (wifiInfo != null && wifiInfo.getBSSID() != null && !wifiInfo.getBSSID().isEmpty()
                    && !wifiInfo.getBSSID().toUpperCase().contentEquals("02:00:00:00:00:00")) {
                return wifiInfo.getBSSID();
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return null;
    }

    public static Boolean isCharging(Context context) {

        Boolean isCharging = null;
        try {

            // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
            // without registering anything. A null intent throws on the next line, which triggers
            // the fallback below.
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // FULL counts as charging, so a device on a charger at full capacity reports true.
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

        } catch (Exception e) {
            EDebug.l(e);
        }

        // The second source is tried only if the intent route failed. If both fail the result is
        // null, so callers must handle a null Boolean.
        if (isCharging == null) {
            try {
                BatteryManager batMan = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

                isCharging = batMan.isCharging();
            } catch (Exception e) {
                EDebug.l(e);
            }
        }

        return isCharging;
    }

    public static boolean isRoaming(Context context, TelephonyManager telephonyManager) {
        boolean isRoam = false;

        // Check roaming in network capabilities
        boolean isRoamByCapabilities = false;
        // Combines two sources: the active network's capabilities (NetworkInfo before P) and
        // TelephonyManager.isNetworkRoaming. Either one reporting roaming gives true.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    Network network = connectivityManager.getActiveNetwork();
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null) {
                        // Roaming is taken as the absence of NET_CAPABILITY_NOT_ROAMING on the
                        // active network.
                        isRoamByCapabilities = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            } else {
                try {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        isRoamByCapabilities = networkInfo.isRoaming();
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        }

        // Roaming is never reported for client 130
        if (AppSettings.clientId == 130) {
            isRoam = false;
        } else {
            // A null TelephonyManager contributes false instead of failing.
            boolean isRoamByTelephony = telephonyManager != null && telephonyManager.isNetworkRoaming();

            isRoam = isRoamByCapabilities || isRoamByTelephony;
        }

        return isRoam;
    }

    public static String getNetworkType(Context context, TelephonyManager telephonyManager) {

        // The result is "-" when inputs are missing or no type can be found, "WIFI", one of 2G,
        // 3G, 4G, 5G or IWLAN, or "?" for any other code.
        String netTypeStr = "-";

        if (context == null || telephonyManager == null) {
            return netTypeStr;
        }

        Integer subNetworkType;

        // From Android Q, Wi-Fi is checked first. The cellular type then comes from
        // getDataConnectionType, which blocks for up to about 3 s and may already return 100 or
        // 101.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (isWifiConnected(context)) {
                return "WIFI";
            }

            subNetworkType = getDataConnectionType(context, telephonyManager);
        } else {
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMan == null) {
                return netTypeStr;
            }

            NetworkInfo info = conMan.getActiveNetworkInfo();
            if (info == null) {
                return netTypeStr;
            }

            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }

            subNetworkType = null;

            // Only mobile networks supply a subtype here. A zero subtype (NETWORK_TYPE_UNKNOWN) or
            // a non-mobile type falls back to the listener-based lookup.
            if (info.getType() == ConnectivityManager.TYPE_MOBILE)
                subNetworkType = info.getSubtype();

            if (subNetworkType == null || subNetworkType == 0)
                subNetworkType = getDataConnectionType(context, telephonyManager);
        }

        if (subNetworkType == null) {
            return netTypeStr;
        }

        // LTE and 19 get a second NR check, so an LTE anchor with NR connected (100) or available
        // (101) reports "5G". When that check returns null, the 4G mapping below applies.
        if (subNetworkType == TelephonyManager.NETWORK_TYPE_LTE || subNetworkType == 19)
        {
            Integer fiveGStatus = get5gNrStatus(context, telephonyManager);
            if (fiveGStatus != null && (fiveGStatus == 100 || fiveGStatus == 101)) {
                return "5G";
            }
        }

        // Codes are tested one generation at a time. 18, the value of
        // TelephonyManager.NETWORK_TYPE_IWLAN, maps to "IWLAN".
        if (is2G(subNetworkType))
            netTypeStr = "2G";
        else if (is3G(subNetworkType))
            netTypeStr = "3G";
        else if (is4G(subNetworkType))
            netTypeStr = "4G";
        else if (is5G(subNetworkType))
            netTypeStr = "5G";
        else if (subNetworkType == 18)
            netTypeStr = "IWLAN";
        else
           netTypeStr = "?";

        /**
         *  TelephonyManager.NETWORK_TYPE_IDEN - 2G
         *  TelephonyManager.NETWORK_TYPE_CDMA - 2G
         *  TelephonyManager.NETWORK_TYPE_EDGE - 2G
         *  TelephonyManager.NETWORK_TYPE_EVDO_0 - 3G
         *  TelephonyManager.NETWORK_TYPE_EVDO_A - 3G
         *  TelephonyManager.NETWORK_TYPE_GPRS - 2G
         *  TelephonyManager.NETWORK_TYPE_HSDPA - 3G
         *  TelephonyManager.NETWORK_TYPE_HSPA - 3G
         *  TelephonyManager.NETWORK_TYPE_HSUPA - 3G
         *  TelephonyManager.NETWORK_TYPE_UMTS - 3G
         *  TelephonyManager.NETWORK_TYPE_EHRPD - 3G
         *  TelephonyManager.NETWORK_TYPE_EVDO_B - 3G
         *  TelephonyManager.NETWORK_TYPE_HSPAP - 3G
         *  TelephonyManager.NETWORK_TYPE_IDEN - 2G
         *  TelephonyManager.NETWORK_TYPE_LTE - 4G
         */

        return netTypeStr;
    }

    public static Integer getDataConnectionType(final Context context, final TelephonyManager telephonyManager) {

        // One-element array shared with the listener thread. Null means no event has arrived yet,
        // which is what the polling loop below waits on.
        final Integer[] networkTypes = new Integer[] {null};

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // A PhoneStateListener delivers callbacks on the Looper of the thread that
                    // creates it. The worker therefore prepares a Looper, registers the listener,
                    // and runs Looper.loop until the first event.
                    Looper.prepare();

                    telephonyManager.listen(new PhoneStateListener() {

                        @Override
                        public void onDataConnectionStateChanged(int state, int networkType) {
                            super.onDataConnectionStateChanged(state, networkType);

                            try {
                                // Only the first event is kept: the listener unregisters itself,
                                // then quits this thread's Looper, which ends the thread.
                                networkTypes[0] = networkType;

                                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);

                            } catch (Exception e) {
                                EDebug.l(e);

                            } finally {

                                // The checks make sure only a non-main Looper is ever quit.
                                if (Looper.myLooper() != Looper.getMainLooper() && (Looper.myLooper() != null)) {
                                    if (Looper.myLooper() != null) {
                                        Looper.myLooper().quit();
                                    }
                                }
                            }
                        }
                    }, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

                    Looper.loop();

                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        });

        t.start();

        try {
            // Polls every 100 ms, up to 30 times, so the caller blocks for at most about 3 s; on
            // timeout the result stays null.
            int delay = 0;
            while (delay < 30){
                Thread.sleep(100);
                if (networkTypes[0] != null) {
                    break;
                }
                delay++;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        // Integer.MAX_VALUE is treated as no reading and becomes null.
        if (networkTypes[0] != null && networkTypes[0] == Integer.MAX_VALUE){
            networkTypes[0] = null;
        }

        // An LTE or 19 reading is replaced by 100 or 101 when get5gNrStatus detects NR, which can
        // add up to 2 s more of waiting. Otherwise the LTE code is returned as is.
        if (networkTypes[0] != null && (networkTypes[0] == TelephonyManager.NETWORK_TYPE_LTE || networkTypes[0] == 19)) {
            Integer fiveGStatus = get5gNrStatus(context, telephonyManager);
            if (fiveGStatus != null) {
                return fiveGStatus;
            }
        }

        return networkTypes[0];
    }

    public static String getCellGeneration(PCellInfo cellInfo, Context context, TelephonyManager telephonyManager) {

        // When cell info is given, its type name is mapped to one representative network code, and
        // getGenerationName turns that code into "2G" through "5G". Unrecognized names keep
        // NETWORK_TYPE_UNKNOWN and yield "UNKNOWN_0".
        Integer cellType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

        if (cellInfo != null && cellInfo.getType() != null) {
            if (cellInfo.getType().contentEquals("Gsm")) {
                cellType = TelephonyManager.NETWORK_TYPE_GPRS;
            } else if (cellInfo.getType().contentEquals("Cdma")) {
                cellType = TelephonyManager.NETWORK_TYPE_CDMA;
            } else if (cellInfo.getType().contentEquals("Tdscdma")) {
                cellType = TelephonyManager.NETWORK_TYPE_TD_SCDMA;
            } else if (cellInfo.getType().contentEquals("Wcdma")) {
                cellType = TelephonyManager.NETWORK_TYPE_UMTS;
            } else if (cellInfo.getType().contentEquals("Lte")) {
                // Any non-null NR status, connected (100) or only available (101), upgrades an Lte
                // cell to NR and therefore to "5G".
                Integer fiveGStatus = get5gNrStatus(context, telephonyManager);
                if (fiveGStatus != null) {
                    cellType = TelephonyManager.NETWORK_TYPE_NR;
                } else {
                    cellType = TelephonyManager.NETWORK_TYPE_LTE;
                }
            } else if (cellInfo.getType().contentEquals("Nr")) {
                cellType = TelephonyManager.NETWORK_TYPE_NR;
            }

            return NetworkUtils.getGenerationName(cellType);

        } else {
            // Without cell info the answer comes from the data-connection listener, but only when
            // getNetworkType reports unknown. A known network type returns null, and so does a
            // missing TelephonyManager.
            if (telephonyManager == null) {
                return null;
            }

            try {
                if (telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    return null;
                }
            } catch (Exception ignore) {
            }

            cellType = getDataConnectionType(context, telephonyManager);

            // A missing reading becomes 0, which getGenerationName renders as "UNKNOWN_0".
            if (cellType == null) {
                cellType = 0;
            }

            // 100 and 101 are folded into NETWORK_TYPE_NR. Since is5G accepts all three values,
            // the generation name is "5G" either way.
            if (cellType != null && (cellType == TelephonyManager.NETWORK_TYPE_NR || cellType == 19 ||
                    cellType == 100 || cellType == 101))
            {

                if (cellType == 100 || cellType == 101) {
                    cellType = TelephonyManager.NETWORK_TYPE_NR;
                }
            }

            return NetworkUtils.getGenerationName(cellType);
        }
    }

    public static String escapeUnicode(String input) {
        try {
            // Null and empty input both give an empty string.
            if (input == null || input.isEmpty()) {
                return "";
            }

            StringBuilder b = new StringBuilder();
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                // ASCII chars pass through. Every other char becomes a backslash, the letter u and
                // four lowercase hex digits: 233 (hex e9) is padded to 00e9, while 8364 (hex 20ac)
                // needs no padding. Chars are UTF-16 units, so a surrogate pair becomes two
                // escapes.
                if (c < 128) {
                    b.append(c);
                } else {
                    b.append("\\u");
                    if (c < 16) {
                        b.append("000");
                    } else if (c < 256) {
                        b.append("00");
                    } else if (c < 4096) {
                        b.append("0");
                    }

                    String hex = Integer.toHexString(c);
                    b.append(hex);
                }
            }
            return b.toString();
        } catch (Exception e) {
            EDebug.l(e);
        }

        return "";
    }

    public static JSONObject escapeJsonStrings(JSONObject input) {

        try {
            // Builds a new object with the same keys. Only top-level String values pass through
            // escapeUnicode; nested objects and arrays are copied over unchanged. Null input gives
            // null.
            JSONObject obj = new JSONObject();

            if (input == null) {
                return null;
            }

            Iterator<String> i = input.keys();
            while(i.hasNext()) {
                String key = i.next();
                if (input.get(key) instanceof String) {
                    obj.put(key, NetworkUtils.escapeUnicode(input.getString(key)));
                } else {
                    obj.put(key, input.get(key));
                }
            }

            return obj;
        } catch (Exception e) {
            EDebug.l(e);

            // Fall back to the unescaped input
            return input;
        }
    }

    public static double roundDouble(double input, int round) {

        try {
            String zeros = "";

            // Builds a pattern with round optional decimals, e.g. round 2 gives "#.##". Formatting
            // and parsing back applies DecimalFormat's default HALF_EVEN rounding, so 0.125
            // formats as ".12" and parses to 0.12.
            for (int i = 0; i < round; ++i) {
                zeros += "#";
            }

            String s = "#." + zeros;
            // Locale.US fixes '.' as the decimal separator, so Double.parseDouble can read the
            // text in any device locale. A parse failure is logged and the input is returned
            // unrounded.
            DecimalFormat df = new DecimalFormat(s, new DecimalFormatSymbols(Locale.US));
            String a = df.format(input);
            return Double.parseDouble(a);
        } catch (Exception e) {
            EDebug.l(e);
        }

        return input;
    }

    public static float roundFloat(float input, int round) {

        try {
            String zeros = "";

            for (int i = 0; i < round; ++i) {
                zeros += "#";
            }

            String s = "#." + zeros;
            DecimalFormat df = new DecimalFormat(s, new DecimalFormatSymbols(Locale.US));
            // Same pattern approach as roundDouble, with the formatted text parsed back as a
            // float.
            String a = df.format(input);
            return Float.parseFloat(a);
        } catch (Exception e) {
            EDebug.l(e);
        }

        return input;
    }

    public static String md5(String str) {
        try {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // A fixed "[DEFAULT]" suffix is appended before hashing, so the result differs from the
        // plain MD5 of str. The bytes are taken in the platform default charset.
        byte[] b = md.digest((str + "[DEFAULT]").getBytes());
        // BigInteger drops leading zero digits, so the loop left-pads to the 32 hex chars of a
        // 128-bit digest. A digest whose first byte is 0x0a would otherwise print only 31 chars.
        String strHash = new BigInteger(1, b).toString(16);
        while (strHash.length() < 32) {
            strHash = "0" + strHash;
        }
        return strHash;
        } catch (NoSuchAlgorithmException e) {
            EDebug.l(e);
        }
        // Returned only if MD5 is unavailable.
        return "";
    }

    public static double percentDeviation(List<?> median, boolean removeFirstSample) {

        double percentDev = 0;

        if (median == null || median.isEmpty()) {
            return 0;
        }

        try {

            // Works on a copy, so removing the first sample leaves the caller's list intact.
            List<?> list = new ArrayList<>(median);

            if (removeFirstSample) {
                list.remove(0);
                EDebug.l("! calculatePercentDeviation::removed first sample");
            }

            double aver = 0.0;
            // If removing the first sample empties the list, 0 is returned.
            if (list.isEmpty()) {
                return 0;
            }

            int size = list.size();
            for (Object o : list) {
                // Each element is read through its string form, so Integers, Longs, Doubles and
                // numeric Strings all work. A non-numeric element throws, and the method returns
                // 0.
                aver += Double.parseDouble(o + "");
            }
            aver = aver / size;

            double diff = 0.0;
            for (Object o : list) {
                diff += Math.abs(Double.parseDouble(o + "") - aver);
            }

            // Mean absolute deviation as a percentage of the mean. For 10, 20, 30: the mean is 20,
            // the absolute deviations sum to 20, 20/3 is 6.67, and 6.67/20*100 gives 33.3.
            percentDev = ((diff / size) / aver) * 100.0;

            // A zero mean produces infinity or NaN, which is reported as 0.
            if (Double.isInfinite(percentDev) || Double.isNaN(percentDev)) {
                percentDev = 0.0;
            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        return percentDev;
    }

    /**
     * Percent deviation with the first sample removed
     */
    public static double percentDeviationWithoutFirst(List<?> marks) {
        return percentDeviation(marks,true);
    }

    public static int getLow14Bits(long longCellID) {

        // Integer.MAX_VALUE is returned unchanged instead of being split. Otherwise the low 14
        // bits are kept, e.g. 74565 (0x12345) gives 9029 (0x2345).
        if (longCellID == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        return (int) (longCellID & 0x3fff);
    }

    public static int getBitsAbove14(long longCellID) {

        // Shifts out the low 14 bits, so 74565 gives 4. Together with getLow14Bits this splits a
        // value as high*16384 + low (4*16384 + 9029 = 74565).
        if (longCellID == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        return (int) (longCellID >> 14);
    }

    public static int getLowByte(long longVal) {

        // Same Integer.MAX_VALUE passthrough; otherwise 0x1234 (4660) gives 0x34 (52).
        if (longVal == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        return (int) (longVal & 0xff);
    }

    public static int getBitsAbove8(long longVal) {

        // Pairs with getLowByte: 4660 gives 18, and 18*256 + 52 = 4660.
        if (longVal == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        return (int) (longVal >> 8);
    }

    public static int getLowSixteen(long longVal) {

        if (longVal == Integer.MAX_VALUE) {
            // Integer.MAX_VALUE passes through unchanged; otherwise 0x12345678 gives 0x5678
            // (22136).
            return Integer.MAX_VALUE;
        }

        return (int) (longVal & 0xffff);
    }

    public static int getBits16To31(long longVal) {

        if (longVal == Integer.MAX_VALUE) {
            // Masks after shifting, so only bits 16 to 31 survive: 0x12345678 gives 0x1234 (4660),
            // and any bits above 31 in the long are dropped.
            return Integer.MAX_VALUE;
        }

        return (int) ((longVal >> 16) & 0xffff);
    }

    public static String getNetworkTypeName(int mobileNetworkType) {

        // Codes without a name fall back to "UNKNOWN_" plus the number, e.g. 0 gives "UNKNOWN_0".
        // The codes 100 and 101 share the "NR" label with NETWORK_TYPE_NR.
        String networkType = "UNKNOWN_" + mobileNetworkType;

        if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_GPRS) {
            networkType = "GPRS";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) {
            networkType = "EDGE";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_CDMA) {
            networkType = "CDMA";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
            networkType = "1xRTT";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_IDEN) {
            networkType = "IDEN";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_GSM) {
            networkType = "GSM";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_UMTS) {
            networkType = "UMTS";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
            networkType = "EVDO_0";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            networkType = "EVDO_A";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA) {
            networkType = "HSUPA";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA) {
            networkType = "HSDPA";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
            networkType = "EVDO_B";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_EHRPD) {
            networkType = "EHRPD";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
            networkType = "HSPAP";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_HSPA) {
            networkType = "HSPA";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
            networkType = "TD_SCDMA";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
            networkType = "LTE";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_IWLAN) {
            networkType = "IWLAN";
        } else if (mobileNetworkType == 19) { // TelephonyManager.NETWORK_TYPE_LTE_CA hidden
            networkType = "LTE_CA";
        } else if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_NR || mobileNetworkType == 100 || mobileNetworkType == 101) {
            networkType = "NR";
        }

        return networkType;
    }

    public static String get5gMode(int subNetworkType){
        // 100 and 101 are reported as "NSA", and 20 (TelephonyManager.NETWORK_TYPE_NR) as "SA".
        // Every other code, LTE included, gives "-".
        String subNetworkTypeName = "-";

        if (subNetworkType == 100 || subNetworkType == 101) {
            subNetworkTypeName = "NSA";
        } else if (subNetworkType == 20) {
            subNetworkTypeName = "SA";
        }

        return subNetworkTypeName;
    }

    public static String getGenerationName(int mobileNetworkType) {

        // Checked in the order 2G, 3G, 4G, 5G. 18 (NETWORK_TYPE_IWLAN) gives "IWLAN", and anything
        // else gives "UNKNOWN_" plus the code.
        String networkType = "UNKNOWN_" + mobileNetworkType;

        if (is2G(mobileNetworkType)) {
            return "2G";
        }

        if (is3G(mobileNetworkType)) {
            return "3G";
        }

        if (is4G(mobileNetworkType)) {
            return "4G";
        }

        if (is5G(mobileNetworkType)) {
            return "5G";
        }

        if (mobileNetworkType == 18) {
            networkType = "IWLAN";
        }

        return networkType;
    }

    public static boolean is2G(int subNetworkType) {
        // Membership tests over TelephonyManager constants. The four generation predicates share
        // no code, so the order in which getGenerationName tests them does not change its result.
        return (subNetworkType == TelephonyManager.NETWORK_TYPE_GPRS ||
                subNetworkType == TelephonyManager.NETWORK_TYPE_EDGE ||
                subNetworkType == TelephonyManager.NETWORK_TYPE_CDMA ||
                subNetworkType == TelephonyManager.NETWORK_TYPE_1xRTT ||
                subNetworkType == TelephonyManager.NETWORK_TYPE_IDEN ||
                subNetworkType == TelephonyManager.NETWORK_TYPE_GSM);
    }

    public static boolean is3G(int subNetworkType) {
        return (
                subNetworkType == TelephonyManager.NETWORK_TYPE_UMTS ||
                        subNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                        subNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                        subNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA ||
                        subNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                        subNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_B ||
                        subNetworkType == TelephonyManager.NETWORK_TYPE_EHRPD ||
                        subNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP ||
                        subNetworkType == TelephonyManager.NETWORK_TYPE_HSPA ||
                        subNetworkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA);
    }

    public static boolean is4G(int subNetworkType) {
        // 19 is the LTE carrier-aggregation code labelled in getNetworkTypeName, counted here as
        // 4G.
        return (subNetworkType == TelephonyManager.NETWORK_TYPE_LTE || subNetworkType == 19);
    }

    public static boolean is5G(int subNetworkType) {
        // 100 and 101 are the NR connected and NR available codes from get5gNrStatus, so an LTE
        // anchor with NR merely available also counts as 5G.
        return (subNetworkType == TelephonyManager.NETWORK_TYPE_NR || subNetworkType == 100 || subNetworkType == 101);
    }

    public static String sha256(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes the UTF-8 bytes and prints each byte as two lowercase hex digits, padding
            // single digits, so a successful result is 64 chars. A null input throws inside the
            // try and yields null.
            byte[] hash = digest.digest(base.getBytes(Charset.forName("UTF-8")));
            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(Exception e){
            EDebug.l(e);
        }

        return null;
    }

    public static void sendActiveTestBroadcast(Context context, boolean isWorking) {
        // Picks one of two fixed actions by isWorking and sends it with empty extras through
        // sendMessageToPMService.
        String action = isWorking ? "com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION"
                : "com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION";

        Bundle args = new Bundle();
        sendMessageToPMService(context, action, args);
    }

    public static void sendMessageToPMService(Context context, String action, Bundle args) {
        if (context == null) {
            return;
        }
        context = context.getApplicationContext();

        try {

            ResolveInfo current = null;

            Intent intentQuery = new Intent("com.bradania.android.sdk.passive.START_SERVICE");

            final PackageManager pm = context.getPackageManager();

            // Finds every installed service that handles the START_SERVICE action, including
            // metadata so each one can be ranked by its integer "version" entry.
            List<ResolveInfo> list = pm.queryIntentServices(intentQuery, PackageManager.GET_META_DATA);

            int maxVersion = 0;

            if (!list.isEmpty()) {
                // Keeps the service with the strictly highest positive version, so on ties the
                // first one listed wins. Entries with no version, or with version 0 or less, are
                // never picked by this loop.
                for (ResolveInfo r : list) {
                    if (r.serviceInfo.metaData != null && r.serviceInfo.metaData.containsKey("version") && r.serviceInfo.metaData.getInt("version") > maxVersion) {
                        maxVersion = r.serviceInfo.metaData.getInt("version");
                        current = r;
                    }
                }
            }

            // If no entry has a usable version, the first resolved service is used anyway.
            if (current == null && !list.isEmpty()) {
                current = list.get(0);
            }

            if (current != null) {
                Intent intent = new Intent(action);
                // setPackage limits delivery to the chosen service's package. The intent carries
                // the requested action, not the START_SERVICE query action.
                intent.setPackage(current.serviceInfo.packageName);
                intent.putExtras(args);
                context.sendBroadcast(intent);
            } else {
                EDebug.l("@ sendMessageToPMService(): FAILED");
            }

        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    public static void sendStateBroadcast(final Context context, Bundle args) {
        // Sent without a package, so any receiver registered for the STATE action can get it,
        // unlike the package-targeted sendMessageToPMService.
        Intent intent = new Intent("com.bradania.android.sdk.STATE");
        intent.putExtras(args);
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Obtain Wakelock for sleep mode.
     * This method was designed specific for Huawei.
     */
    public static void acquireWakeLock(Context context, long time){

        try {
            // Acts only when Build.MANUFACTURER matches the string checked, ignoring case. The
            // partial wake lock is acquired with a timeout, so it releases itself after time
            // milliseconds.
            if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock locationWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
                locationWakeLock.acquire(time);
            }
        } catch (Throwable ex) {
            // Any Throwable is caught, wrapped in an Exception and logged, so nothing reaches the
            // caller.
            EDebug.l(new Exception(ex));
        }
    }

    public static boolean isProbeApiTestApp(Context context) {
        // Compares the host app's package name, as reported by ProbeCommandsManager, with a fixed
        // package name.
        return ProbeCommandsManager.getAppPackageName(context).contentEquals("com.bradania.android.probeapitestapp");
    }

    public static boolean isDriveTestsApp(Context context) {
        // Same package-name comparison as isProbeApiTestApp, against a different fixed name.
        return ProbeCommandsManager.getAppPackageName(context).contentEquals("com.bradania.drivetests");
    }

    public static Integer get5gNrStatus(Context context, TelephonyManager telephonyManager) {

        // Shared with the listener thread: null means still waiting, and Integer.MAX_VALUE means
        // NR is neither connected nor available.
        Integer[] fiveGStatus = new Integer[] {null};

        // Returns null at once before Android P or without a context.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }

        // Holds the worker's Looper so the caller can quit it after the wait, whether or not an
        // event arrived.
        Looper[] PT = new Looper[] {null};

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();

                    PT[0] = Looper.myLooper();

                    telephonyManager.listen(new PhoneStateListener() {
                        // Reports 100 when NR is connected, 101 when NR is only available
                        @Override
                        public void onServiceStateChanged(ServiceState serviceState) {
                            try {
                                super.onServiceStateChanged(serviceState);

                                // NR state is read by searching ServiceState.toString for marker
                                // substrings; any one of the connected markers means NR is
                                // connected.
                                String str = serviceState.toString();

                                boolean is5gActive = str.contains("nrState=CONNECTED") || str.contains("nsaState=5") ||
                                                    (str.contains("EnDc=true") && str.contains("5G Allocated=true"));
                                boolean is5gAvailable = str.contains("isNrAvailable=true") || str.contains("isNrAvailable = true");

                                boolean is5gActive2 = false;
                                // another check via getNrStatus / getNrState, looked up by reflection
                                try {
                                    // A second route: any public getNrStatus or getNrState method
                                    // is invoked reflectively, and a return value of 3 also means
                                    // connected. Failures here are logged and leave the flag
                                    // false.
                                    Method[] methods = serviceState.getClass().getMethods();
                                    for (Method m : methods) {

                                        if (m.getName().contentEquals("getNrStatus") || m.getName().contentEquals("getNrState")
                                            ) {

                                            int val = (Integer) m.invoke(serviceState);
                                            if (val == 3) { // NetworkRegistrationInfo.NR_STATE_CONNECTED:
                                                is5gActive2 = true;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    EDebug.l(e);
                                }

                                // Priority is string markers first, then the reflective value,
                                // then availability, so a connected result wins over an available
                                // one.
                                if (is5gActive) {

                                    EDebug.l("onServiceStateChanged:: NSA (is5gActive)");
                                    fiveGStatus[0] = 100;

                                } else if (is5gActive2) {
                                    EDebug.l("onServiceStateChanged:: NSA (getNrStatus || getNrState)");
                                    fiveGStatus[0] = 100;

                                } else if (is5gAvailable) {
                                    EDebug.l("onServiceStateChanged:: is5gAvailable");
                                    fiveGStatus[0] = 101;
                                } else {
                                    fiveGStatus[0] = Integer.MAX_VALUE;
                                }

                            } catch (Exception e) {
                                EDebug.l(e);
                                fiveGStatus[0] = Integer.MAX_VALUE;
                            }

                            // Unregisters after the first event, so one call yields at most one
                            // reading.
                            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                        }
                    }, PhoneStateListener.LISTEN_SERVICE_STATE);

                    Looper.loop();
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        });

        t.start();

        try {
            int delay = 0;
            // Polls every 10 ms, up to 200 times, so the caller blocks for about 2 s at most.
            while (delay < 200){ // wait up to 2sec
                Thread.sleep(10);
                if (fiveGStatus[0] != null) {
                    break;
                }
                delay++;
            }
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            try {
                // Quits the worker's Looper and interrupts the thread in the finally block, ending
                // the listener whether or not it answered.
                PT[0].quit();
                t.interrupt();
            } catch (Exception e) {
                EDebug.l(e);
            }
        }

        // Neither connected nor available becomes null, so callers see only 100, 101 or null.
        if (fiveGStatus[0] != null && fiveGStatus[0] == Integer.MAX_VALUE) {
            fiveGStatus[0] = null;
        }

        return fiveGStatus[0];
    }

    public static void requestServiceState(Context context, ServiceStateCallback stateCallback) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same one-shot listener pattern as get5gNrStatus, but asynchronous: the
                    // caller returns at once, and stateCallback receives the first ServiceState on
                    // the worker thread.
                    Looper.prepare();
                    // Uses the default TelephonyManager from SubscriptionHelper instead of a
                    // caller-supplied one.
                    TelephonyManager telephonyManager = SubscriptionHelper.getInstance().getDefaultTelephonyManager(context);

                    telephonyManager.listen(new PhoneStateListener() {
                        @Override
                        public void onServiceStateChanged(ServiceState serviceState) {
                            try {
                                super.onServiceStateChanged(serviceState);
                                // If the callback throws, it is called again with null, so a
                                // callback can see two calls for one event.
                                stateCallback.onCall(serviceState);
                            } catch (Exception e) {
                                EDebug.l(e);

                                if (stateCallback != null) {
                                    stateCallback.onCall(null);
                                }
                            }

                            // Unregisters and quits the worker's Looper after the first event,
                            // which ends the thread.
                            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);

                            if (Looper.myLooper() != Looper.getMainLooper() && (Looper.myLooper() != null)) {
                                if (Looper.myLooper() != null) {
                                    Looper.myLooper().quit();
                                }
                            }
                        }
                    }, PhoneStateListener.LISTEN_SERVICE_STATE);

                    Looper.loop();
                } catch (Exception e) {
                    // Setup failures, such as a missing TelephonyManager, reach the callback as a
                    // null ServiceState.
                    if (stateCallback != null) {
                        stateCallback.onCall(null);
                    }
                    EDebug.l(e);
                }
            }
        });

        t.start();
    }

    /**
     * Receives one ServiceState, or null when setup or the first delivery failed. It runs on
     * requestServiceState's worker thread.
     */
    public interface ServiceStateCallback {
        void onCall(ServiceState serviceState);
    }

    public static JSONObject sparseArrayToJson(SparseIntArray array) {
        // Keys become their decimal strings, e.g. key 3 with value 7 gives {"3":7}. Iteration
        // follows SparseIntArray's ascending key order.
        JSONObject object = new JSONObject();
        for (int i = 0; i < array.size(); i++) {
            int key = array.keyAt(i);
            int value = array.get(key);

            try {
                object.put(String.valueOf(key), value);
            } catch (Exception e) {
                EDebug.l(e);
            }
        }

        return object;
    }

    public static JSONObject mapToJson(Map<Object, Object> map) {
        // Keys are converted with String.valueOf, so distinct keys with the same text, such as 1
        // and "1", collapse into one entry and the last one iterated wins. A value JSONObject
        // rejects is logged and skipped.
        JSONObject object = new JSONObject();
        for (Object key: map.keySet()) {
            Object value = map.get(key);

            try {
                object.put(String.valueOf(key), value);
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
        return object;
    }

    public static Long getAvailableMemory(Context context) {
        // Available system RAM in bytes. Without an ActivityManager the new MemoryInfo is returned
        // unfilled, giving 0.
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        if (actManager != null) {
            actManager.getMemoryInfo(memInfo);
        }
        return memInfo.availMem;
    }

    public static int getBatteryLevel(Context context) {
        // Reads BATTERY_PROPERTY_CAPACITY, the remaining charge as a whole percentage.
        BatteryManager bm = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Returns true when any work item with the tag is running, wherever it sits in the list.
     */
    public static boolean isWorkRunning(Context context, String tag) {
        try {
            // get() blocks the calling thread until WorkManager's query completes. Every matching
            // item's state is logged before the result is returned.
            List<WorkInfo> workInfos = WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
            boolean isRunning = false;
            for (WorkInfo workInfo: workInfos) {
                WorkInfo.State state = workInfo.getState();
                isRunning = isRunning || state == WorkInfo.State.RUNNING;
                EDebug.l("CommonUtils::isWorkRunning: " + tag + " -> RUNNING = " + (state == WorkInfo.State.RUNNING) + " |  ENQUEUED = " + (state == WorkInfo.State.ENQUEUED));
            }

            return isRunning;
        } catch (Exception e) {
            EDebug.l(e);
        }

        return false;
    }

    public static String getStackTraceEntry(int idx) {
        // Returns "class | method" for frame idx of the current thread's stack; an out-of-range
        // index yields an empty string.
        String entry = "";

        try {
            entry = Thread.currentThread().getStackTrace()[idx].getClassName() + " | ";
            entry += Thread.currentThread().getStackTrace()[idx].getMethodName();
        } catch (Exception e) {

        }

        return entry;
    }

    private static int lengthOrZero(CharSequence s) {
        // Treats null as length 0, so the trim helpers return a null source unchanged.
        return (s == null) ? 0 : s.length();
    }

    private static String trimLeft(String source, String toTrim) {
        // Skips leading chars found anywhere in toTrim, which acts as a set of chars, not a
        // substring. A null toTrim means whitespace, and an empty toTrim leaves the string as is.
        int length = lengthOrZero(source);
        if (length == 0)
            return source;

        int pos = 0;
        if (toTrim == null) {
            // trim whitespaces
            while (pos != length && Character.isWhitespace(source.charAt(pos)))
                pos++;
        }
        else {
            if (toTrim.isEmpty())
                return source;
            while (pos != length && toTrim.indexOf(source.charAt(pos)) != -1)
                pos++;
        }

        // Returns the same instance when nothing was trimmed.
        return (pos == 0) ? source : source.substring(pos);
    }

    public static String trim(String source, String toTrim) {
        // Applies the same rule to both ends, e.g. trim("--a-b--", "-") gives "a-b" because inner
        // chars are left alone. A null source returns null.
        return trimRight(trimLeft(source, toTrim), toTrim);
    }

    private static String trimRight(String s, String toTrim) {
        // Mirror of trimLeft working back from the end; pos is the exclusive end of the text that
        // is kept.
        int length = lengthOrZero(s);
        if (length == 0)
            return s;

        int pos = length;
        if (toTrim == null) {
            // trim whitespaces
            while (pos != 0 && Character.isWhitespace(s.charAt(pos - 1)))
                pos--;
        }
        else {
            if (toTrim.isEmpty())
                return s;
            while (pos != 0 && toTrim.indexOf(s.charAt(pos - 1)) != -1)
                pos--;
        }

        return (pos == length) ? s : s.substring(0, pos);
    }

    public static int getBatteryOptimizationState(Context context) {
        // Returns 1 when the app is exempt from battery optimizations, otherwise 0, including for
        // a null context.
        if (context == null) {
            return 0;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            // Application is ignoring battery optimizations
            return 1;
        }

        return 0;
    }

    public static boolean isAllowedAtTime(ArrayList<TestCommand.ExcludedTimeRange> excluded, Integer hour, Integer minute ) {

        if (excluded == null || excluded.isEmpty()) {
            return  true;
        }

        for (TestCommand.ExcludedTimeRange range: excluded) {
            String start = range.startTime;
            String end = range.endTime;
            // Each range is "HH:mm" text. A malformed entry throws out of this overload; only the
            // String overload catches it.
            String[] t1 = start.split(":");
            String[] t2 = end.split(":");

            Integer startHour = Integer.parseInt(t1[0]);
            Integer startMin = Integer.parseInt(t1[1]);
            Integer endHour = Integer.parseInt(t2[0]);
            Integer endMin = Integer.parseInt(t2[1]);

            // Times become minutes since midnight, e.g. 22:00 is 1320 and 06:00 is 360.
            int minMinutes = startHour * 60 + startMin;
            int maxMinutes = endHour * 60 + endMin;
            int currentTime = hour * 60 + minute;

            EDebug.l("ConfigJobHelper::prepareGridTest()::User time: " + hour + ":" + minute + ", Excluded range: " + startHour + ":" + startMin + " to " + endHour + ":" + endMin);

            boolean isInExcludedRange = false;

            // Range wraps past midnight
            if (endHour < startHour) {
                // In a wrapping range, a time is excluded unless it is before the start and at or
                // after the end. For 22:00-06:00, 23:30 (1410) is excluded and 12:00 (720) is not.
                isInExcludedRange = !(currentTime < minMinutes && currentTime >= maxMinutes);
            } else {
                // A normal range includes its start and excludes its end, so 09:00-17:00 excludes
                // 09:00 but not 17:00.
                isInExcludedRange = (currentTime >= minMinutes && currentTime < maxMinutes);
            }

            if (isInExcludedRange) {
                EDebug.l("ConfigJobHelper::prepareGridTest()::Command skipped by hour range");
                // The first matching range decides, and later ranges are not checked.
                return false;
            }
        }

        return true;
    }

    public static boolean isAllowedAtTime(ArrayList<TestCommand.ExcludedTimeRange> excluded, String time ) {

        try {
        // Parses "H:mm" and delegates. Any parse or range error is swallowed and treated as
        // allowed.
        String[] h = time.split(":");
        return isAllowedAtTime(excluded, Integer.parseInt(h[0]), Integer.parseInt(h[1]));
        } catch (Exception e) {
        }

        return true;
    }

    // Checks the current local time against the excluded ranges
    public static boolean isAllowedNow(ArrayList<TestCommand.ExcludedTimeRange> userTime) {
        // Calendar.getInstance uses the device's default time zone, so ranges are compared against
        // local wall-clock time.
        return isAllowedAtTime(userTime, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE));
    }

    /**
     * SneakyThrows lets a JSONException from put escape without a throws clause. The key is added
     * only when the name is non-empty.
     */
    @SneakyThrows
    public static void addClientName(Context context, JSONObject obj) {
        String clientName = ConfigManager.getInstance(context).getClientName();
        if (!clientName.isEmpty()) {
            obj.put("ClientName", clientName);
        }
    }
}
