package com.bradania.android.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bradania.android.sdk.Public.INetworkTypeCallback;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Public.IVoIPTestListener;
import com.bradania.android.sdk.Public.Model.SDKState;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.YouTubeTestListener;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.core.SpeedTestRunner;
import com.bradania.android.sdk.core.WifiSpeedTestRunner;
import com.bradania.android.sdk.job.GdprConsent;
import com.bradania.android.sdk.network.ConfigManager;

import java.util.HashMap;

/**
 * Main Class to work with SDK.
 * <ul>
 * <li>Has to be initialized once in Application onCreate</li>
 * <li>Static methods could be called from any place</li>
 * </ul>
 */
@SuppressWarnings("unused")
public final class BradaniaSDK {

    /**
     * Unlike most setters here there is no null check, so a null context throws.
     */
    public static void setClientName(Context context, String name) {
        ConfigManager.getInstance(context.getApplicationContext()).setClientName(name);
    }

    public static final void isGDPR(Context ctx, final boolean gdprConsent) {
        GdprConsent.setGdprConsent(ctx, gdprConsent);
    }

    /**
     * No null guard; a null ctx throws when the application context is read.
     */
    public static String getUniqueId(Context ctx) {
        return ConfigManager.getInstance(ctx.getApplicationContext()).getUniqueId();
    }

    public static final void setMSISDN(Context ctx, String msisdn) {
        ConfigManager.getInstance(ctx.getApplicationContext()).setMsisdn(msisdn);
    }

    public static final String getMSISDN(Context ctx) {
        return ConfigManager.getInstance(ctx.getApplicationContext()).getMsisdn();
    }

    public static final void setUserId(Context ctx, String userId) {
        ConfigManager.getInstance(ctx.getApplicationContext()).setUserId(userId);
    }

    public static final String getUserId(Context ctx) {
        return ConfigManager.getInstance(ctx.getApplicationContext()).getUserId();
    }

    /**
     * A null context is ignored silently. The application context is passed on so the SDK never
     * holds an Activity.
     */
    public static final void init(Context ctx) {
        if (ctx == null) {
            return;
        }

        SdkLauncher.initSdk(ctx.getApplicationContext());
    }

    /**
     * The key is stored before init runs so the launcher can read it. It is assigned even when ctx
     * is null, in which case init returns without starting the SDK.
     */
    public static final void init(Context ctx, String apiKey) {
        AppSettings.apiKey = apiKey;
        init(ctx);
    }

    /**
     * Returns null rather than throwing when ctx is null, so callers must check the result.
     */
    public static final SDKState getSDKState(Context ctx) {
        if (ctx == null) {
            return null;
        }
        return SdkLauncher.getSdkState(ctx);
    }

    /**
     * Nothing is reported when ctx or callback is null; the callback is never invoked in that
     * case.
     */
    public static final void getCurrentNetwork(Context ctx, INetworkTypeCallback callback) {
        if (ctx == null || callback == null) {
            return;
        }

        SdkLauncher.getCurrentNetworkType(ctx, callback);
    }

    /**
     * Returns true only when both coarse and fine location are granted; background location is not
     * checked. A null context is not guarded here, unlike most methods in this class.
     */
    public static Boolean hasRequiredPermissions(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askPermissions(Activity activity) {
        if (activity == null) {
            return;
        }

        // From Android 10 background location must be requested separately after foreground
        // location is granted, so each call asks for at most one step: coarse and fine first,
        // background only on a later call once both are held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // All requests share request code 9876, so an activity's
                // onRequestPermissionsResult cannot tell the foreground request from the
                // background one by code alone.
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 9876);
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 9876);
            }
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 9876);
        }
    }

    /**
     * No null guard, unlike setShareLocation, so a null ctx throws here.
     */
    public static boolean isShareLocation(Context ctx) {
        return ConfigManager.getInstance(ctx.getApplicationContext()).isShareLocation();
    }

    public static void setShareLocation(Context ctx, boolean enabled) {
        if (ctx == null) {
            return;
        }
        ConfigManager.getInstance(ctx.getApplicationContext()).setShareLocation(enabled);
    }

    /**
     * Delegates with params set to null; use the overload below to attach extra key/value data.
     */
    public static void reportConnectionIssue(Context ctx,
                                             int issue,
                                             String clientCarrierName,
                                             String clientMccMnc,
                                             IReportConnectionIssue resultListener) {

        SdkLauncher.reportConnectionIssue(ctx, issue, clientCarrierName, clientMccMnc, null, resultListener);
    }

    public static void reportConnectionIssue(Context ctx,
                                             int issue,
                                             String clientCarrierName,
                                             String clientMccMnc,
                                             HashMap<String, Object> params,
                                             IReportConnectionIssue resultListener) {

        SdkLauncher.reportConnectionIssue(ctx, issue, clientCarrierName, clientMccMnc, params, resultListener);
    }

    public static void setBackgroundNetworkTesting(Context ctx, boolean enabled) {
        if (ctx == null) {
            return;
        }
        ConfigManager.getInstance(ctx.getApplicationContext()).setBackgroundNetworkTesting(enabled);
    }

    /**
     * No null guard, unlike the matching setter.
     */
    public static boolean isBackgroundNetworkTesting(Context ctx) {
        return ConfigManager.getInstance(ctx.getApplicationContext()).isBackgroundNetworkTesting();
    }

    public static void setCustomerTag(Context ctx, String tag) {
        if (ctx == null) {
            return;
        }
        ConfigManager.getInstance(ctx.getApplicationContext()).setCustomerTag(tag);
    }

    public static String getCustomerTag(Context ctx) {
        if (ctx == null) {
            return null;
        }
        return ConfigManager.getInstance(ctx.getApplicationContext()).getCustomerTag();
    }

    public static void setCustomerID(Context ctx, String customerID) {
        if (ctx == null) {
            return;
        }
        ConfigManager.getInstance(ctx.getApplicationContext()).setCustomerId(customerID);
    }

    public static String getCustomerID(Context ctx) {
        if (ctx == null) {
            return null;
        }
        return ConfigManager.getInstance(ctx.getApplicationContext()).getCustomerId();
    }

    public static void startYoutubeTest(Context context, YouTubeTestListener listener) {
        SdkLauncher.startYoutubeTest(context, listener);
    }

    /**
     * @deprecated Just keep it
     */
    @Deprecated
    public static void doNothing(Activity activity) {
    }

    //region Internal Classes

    /**
     * An instance of this class is used to work with VoIP test.
     * Result of testing will be provided for each test package, by VoIPListener callback.
     *
     * @see IVoIPTestListener
     * @see PayloadType
     */
    public final static class VoIPTest {

        /**
         * Run Voip test
         *
         * @param psHost       pocket switch host to send packages
         * @param tPackagesCount count of sending packages
         * @param tInterval    sending interval in ms, between each package
         * @param payloadType  payload type setting for test
         * @param voipListener service callback for test results
         * @see #startTest(Context, String, long, int, long, PayloadType, IVoIPTestListener)
         */
        public static void startTest(Context context, String psHost, long tInterval, int tPackagesCount, long tTimeout, PayloadType payloadType,
                                     IVoIPTestListener voipListener) {
            SdkLauncher.startVoIPTest(context, psHost, tInterval, tPackagesCount, tTimeout, payloadType, voipListener);
        }

        /**
         * Run Voip test
         *
         * @param tPackagesCount count of sending packages
         * @param tInterval      sending interval in ms, between each package
         * @param voipListener   service callback for test results
         * @see #startTest(Context, String, long, int, long, PayloadType, IVoIPTestListener)
         */
        public static void startTest(Context context, long tInterval, int tPackagesCount, long tTimeout,
                                     IVoIPTestListener voipListener) {
            SdkLauncher.startVoIPTest(context, System.getProperty("bradania.voip.host", "203.0.113.10"), tInterval, tPackagesCount, tTimeout, PayloadType.G723_2, voipListener);
        }

        /**
         * Run Voip test
         *
         * @param voipListener service callback for test results
         * @see #startTest(Context, String, long, int, long, PayloadType, IVoIPTestListener)
         */
        public static void startTest(Context context, IVoIPTestListener voipListener) {
            // Full defaults: 3 packages sent 2000 ms apart with a 10000 ms timeout, which is about
            // 6 s of sending inside a 10 s limit.
            SdkLauncher.startVoIPTest(context, System.getProperty("bradania.voip.host", "203.0.113.10"), 2000, 3, 10000, PayloadType.G723_2, voipListener);
        }
    }

    /**
     * Yes, you came here for our main purpose.
     * An instance of this class is used to work with speed test.
     * Result of testing will be sent to the service provided by SpeedTestListener callbacks.
     *
     * @see Server
     * @see SpeedTestListener
     */
    @SuppressWarnings("unused")
    public final static class SpeedTest {

        /**
         * Method to start speed test after getting of best server.
         *
         * @see SpeedTestListener
         */
        public static void startTest(Context context) {
            // Passes a fresh SpeedTestOptions instead of null, so this path always runs with
            // default options, unlike startTest(Context, Server), which passes null options.
            startTest(context, null, new SpeedTestOptions());
        }

        public static void startTest(Context context, SpeedTestOptions testOptions) {
            startTest(context, null, testOptions);
        }

        /**
         * Method to start speed test for specified Server.
         *
         * @param server server for test or null to use internal logic
         * @see SpeedTestListener
         */
        public static void startTest(Context context, Server server) {
            if (context == null) {
                return;
            }
            // The runner receives null options here, which differs from the no-argument overload's
            // new SpeedTestOptions().
            SpeedTestRunner.startTest(context.getApplicationContext(), server, null);
        }

        /**
         * Method to start speed test for specified Server, with additional options.
         *
         * @param server      server for test or null to use internal logic
         * @param testOptions options to run
         * @see SpeedTestListener
         * @see SpeedTestOptions
         */
        public static void startTest(Context context, Server server, SpeedTestOptions testOptions) {
            if (context == null) {
                return;
            }
            SpeedTestRunner.startTest(context.getApplicationContext(), server, testOptions);
        }

        /**
         * Method to start speed test for specified host and port.
         *
         * @param host server host
         * @param port server port
         * @see SpeedTestListener
         */
        public static void startTest(Context context, String host, String port) {
            if (context == null) {
                return;
            }
            SpeedTestRunner.startTestOnHost(context.getApplicationContext(), host, port, null);
        }

        /**
         * Method to start speed test for specified host and port.
         *
         * @param host        server host
         * @param port        server port
         * @param testOptions options to run
         * @see SpeedTestListener
         * @see SpeedTestOptions
         */
        public static void startTest(Context context, String host, String port, SpeedTestOptions testOptions) {
            if (context == null) {
                return;
            }
            SpeedTestRunner.startTestOnHost(context.getApplicationContext(), host, port, testOptions);
        }

        /**
         * Method to quickly determine the best server while excluding slow server
         *
         * @see SpeedTestListener.GetBestServer
         * @see Server
         */
        public static void getBestServer(Context context, SpeedTestListener.GetBestServer listener) {
            if (context == null || listener == null) {
                return;
            }
            // The raw context is passed on here, not the application context as in the other start
            // methods.
            SpeedTestRunner.getBestServer(context, listener);
        }

        /**
         * Method to interrupt running test
         *
         * @see SpeedTestListener
         */
        public static void interruptTest() {
            // Static and context-free: it acts on whatever test the runner currently holds.
            SpeedTestRunner.interruptTest();

        }

        /**
         * Method to set listener of test results
         */
        public static void setOnSpeedTestListener(SpeedTestListener speedTestListener) {
            // The listener is kept statically by the runner and outlives any single test, so it
            // should be set before a test is started to receive its callbacks.
            SpeedTestRunner.setListener(speedTestListener);
        }
    }

    /**
     * An instance of this class is used to work with Wi-Fi speed test.
     * Result of testing will be sent to the service provided by WifiSpeedTestListener callbacks.
     *
     * @see WifiSpeedTestListener
     */
    public final static class WifiSpeedTest {

        /**
         * Method to start wifi speed test with default options.
         *
         * @see WifiSpeedTestListener
         */
        public static void startTest(Context context) {
            if (context == null) {
                return;
            }
            // Both timeout and speed threshold are null, leaving the runner to choose its own
            // defaults.
            WifiSpeedTestRunner.startTest(context.getApplicationContext(), null, null);
        }

        /**
         * Method to start wifi speed test with specified test duration.
         *
         * @see WifiSpeedTestListener
         */
        public static void startTest(Context context, int maxTestTimeout) {
            if (context == null) {
                return;
            }
            // The speed threshold is null, so the test is bounded by the timeout alone.
            WifiSpeedTestRunner.startTest(context.getApplicationContext(), maxTestTimeout, null);
        }

        /**
         * Method to start wifi speed test with assigned speed threshold.
         *
         * @see WifiSpeedTestListener
         */
        public static void startTest(Context context, double maxSpeedToInterrupt) {
            if (context == null) {
                return;
            }
            // The timeout is fixed at 60 when only a speed threshold is given.
            WifiSpeedTestRunner.startTest(context.getApplicationContext(), 60, maxSpeedToInterrupt);
        }

        /**
         * Method to start wifi speed test with specified test duration and speed threshold.
         *
         * @see WifiSpeedTestListener
         */
        public static void startTest(Context context, int maxTestTimeout, double maxSpeedToInterrupt) {
            if (context == null) {
                return;
            }
            WifiSpeedTestRunner.startTest(context.getApplicationContext(), maxTestTimeout, maxSpeedToInterrupt);
        }

        /**
         * Method to interrupt running test
         *
         * @see WifiSpeedTestListener
         */
        public static void interruptTest() {
            WifiSpeedTestRunner.interruptTest();

        }

        /**
         * Method to set listener of test results
         */
        public static void setOnWifiSpeedTestListener(WifiSpeedTestListener wifiSpeedTestListener) {
            // Stored statically by the runner, so a listener referencing an Activity stays
            // reachable until it is replaced.
            WifiSpeedTestRunner.setListener(wifiSpeedTestListener);
        }
    }

    /**
     * Triggers the SDK's workers and monitoring directly, each once per call, and ignores a null
     * context.
     */
    public final static class Probe {

        public static void startConfigWorkerOnce(Context ctx) {
            if (ctx == null) {
                return;
            }
            SdkLauncher.runConfigWorkerOnce(ctx.getApplicationContext());
        }

        public static void startPassiveWorkerOnce(Context ctx) {
            if (ctx == null) {
                return;
            }
            SdkLauncher.runPassiveWorkerOnce(ctx.getApplicationContext());
        }

        public static void startBackupWorkerOnce(Context ctx) {
            if (ctx == null) {
                return;
            }
            SdkLauncher.runBackupWorkerOnce(ctx.getApplicationContext());
        }

        public static void startForegroundMode(Context ctx) {
            if (ctx == null) {
                return;
            }
            SdkLauncher.startMonitoring(ctx.getApplicationContext());
        }

        /**
         * Needs no context, so it can be called after the starting component is gone.
         */
        public static void stopForegroundMode() {
            SdkLauncher.stopMonitoring();
        }
    }

}
