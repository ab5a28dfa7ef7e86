/*
 * Runs a time-limited passive network-measurement session as an Android bound service, doing its
 * setup on a background thread. onCreate reads the location thresholds and calls initService,
 * which stops the service if any permission or setting check fails; otherwise it loads the passive
 * config into static fields and deadlines, registers two receivers and starts the observer thread,
 * the measurement thread and periodic location updates, in that order. Every location source
 * (periodic updates, stored records, one-time requests, broadcasts, registering clients) goes
 * through locationListener into the MeasurementThread singleton. The observer thread wakes each
 * minute to check the deadline, re-check location and notify Messenger clients, and on timeout
 * saves data and finishes the service, whose onDestroy kills the process.
 */
package com.bradania.android.sdk.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.models.StoredLocation;
import com.bradania.android.sdk.models.config.ConfigProvider;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.job.AutoPosition;
import com.bradania.android.sdk.job.CrashHandler;
import com.bradania.android.sdk.job.TimerHelper;
import com.bradania.android.sdk.location.LocationHelper;
import com.bradania.android.sdk.location.LocationHelperFactory;
import com.bradania.android.sdk.location.LocationResultListener;
import com.bradania.android.sdk.module.MeasurementThread;
import com.bradania.android.sdk.module.PMMode;
import com.bradania.android.sdk.module.PMModeHelper;
import com.bradania.android.sdk.network.ConfigLoader;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.EventTracker;
import com.bradania.android.sdk.network.LocationUtils;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.ArrayList;

public class PassiveMeasurementsService extends Service {

    /**
     * initService fills this and the next two fields from the passive config; startWifiTests reads
     * wifiTestsEnabled right after, so the config must be loaded first.
     */
    public static boolean wifiTestsEnabled = false;
    public static boolean wifiOnlyTests = false;
    public static String configTag;
    /**
     * initService replaces this with the config's measurementInterval times 1000, so a configured
     * 30 becomes 30000.
     */
    public static Long measurementIntervalMs = 60L;
    public static Integer sampleLimit = 10;

    /**
     * Set by the two broadcast receivers; volatile so other threads see the new value without
     * locking.
     */
    public static volatile boolean activeTestRunning = false;
    public static volatile boolean wifiSpeedTestRunning = false;
    /**
     * Absolute deadline in epoch milliseconds used while not charging; initService fills it only
     * while it is null, so a value set earlier through setCollectionEndTime is kept.
     */
    private static Long collectionEndTime = null;

    public static Long getCollectionEndTime() {
        return collectionEndTime;
    }

    /**
     * Returns the value it was given, not the old one, so callers can chain it into a log line.
     */
    public static Long setCollectionEndTime(Long collectionEndTime) {
        PassiveMeasurementsService.collectionEndTime = collectionEndTime;
        return collectionEndTime;
    }

    /**
     * Static bridge used by the anonymous Runnable in checkLocation to reach the private
     * requestLocation.
     */
    public static void triggerLocationRequest(PassiveMeasurementsService service) {
        service.requestLocation();
    }

    /**
     * Deadline used instead of collectionEndTime while the device reports charging; like it, only
     * filled by initService while null.
     */
    private static Long serviceEndTime = null;
    public static Long getServiceEndTime() {
        return serviceEndTime;
    }
    public static Long setServiceEndTime(Long serviceEndTime) {
        PassiveMeasurementsService.serviceEndTime = serviceEndTime;
        return serviceEndTime;
    }
    /**
     * Static bridge so the location listener can restart the fallback timer on the service
     * instance.
     */
    public static void triggerLocationFallback(PassiveMeasurementsService service) {
        service.startLocationFallbackTimer();
    }
    /**
     * Keeps track of all current registered clients.
     */
    static ArrayList<Messenger> clients = new ArrayList<>();
    /**
     * When false, a LOCATION_REQUIRED broadcast feeds a dummy Location instead of waiting for a
     * real fix, and null locations no longer set location status 1.
     */
    public static boolean useRealLocation = true;
    long startTime;
    private long locationMinTime;
    private int locationMinDistance;
    /**
     * Milliseconds to wait after the last location before replaying the stored one; initService
     * overwrites it with config seconds times 1000.
     */
    private long locationFallbackDelay = 10000L;
    /**
     * Binder handed out by onBind; its handler is created during construction, so client messages
     * are handled on that thread's looper.
     */
    Messenger messenger = new Messenger(new IncomingHandler());
    Thread observerThread = null;
    Thread locationThread = null;
    Thread counterThread = null;
    MeasurementThread measurementThread = null;
    LocationHelper locationHelper = null;
    LocationResultListener locationListener = null;
    boolean passiveLocationStarted = false;
    BroadcastReceiver activeTestReceiver = null;
    BroadcastReceiver wifiStateReceiver = null;
    Location lastLocation = null;
    Gson gson = new Gson();
    /**
     * Incremented once per observer cycle and sent to clients as arg1 of MSG_UPDATE_STATUS.
     */
    int counter = 0;

    /**
     * Created during construction, so posted runnables run on that thread's looper rather than on
     * the setup thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();

        // Base for MSG_CHANGE_SERVICE_LIVING_TIME, which measures new deadlines from service
        // creation, not from the moment of the message.
        startTime = System.currentTimeMillis();

        // Installs the handler process-wide, so uncaught exceptions in every thread started here
        // go to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
        EDebug.initWritableLogs(getApplicationContext());
        EDebug.l("PassiveMeasurementsService::onCreate()");

        TimerHelper.getInstance().startLap("F_PM_TOTAL_ACTIVE_TIME");
        // Read before initService so that logLocationState, called later on the setup thread, uses
        // the configured thresholds.
        locationMinDistance = ConfigManager.getInstance(getApplicationContext()).getLocationMinDistance();
        locationMinTime = ConfigManager.getInstance(getApplicationContext()).getLocationMinTime();

        initService();
    }

    private void initService() {
        // Setup runs off the calling thread because config loading and the ready-wait in
        // startMeasurementThread can block.
        new Thread(() -> {
            try {
                //check permission
                if (!AppSettings.getInstance(getApplicationContext()).isPassiveWorkerAllowed()) {
                    EDebug.l("PassiveMeasurementsService::initPMS: PassiveWorker - permission denied");
                    finishService();
                    return;
                }
                // check tests with wifi connection only
                if (AppSettings.getInstance(getApplicationContext()).isTestsWithWifiConnectionOnly() &&
                        !NetworkUtils.isWifiConnected(getApplicationContext())
                ) {
                    EDebug.l("PassiveMeasurementsService::initPMS: - TestsWithWifiConnectionOnly");
                    finishService();
                    return;
                }
                if (!ConfigManager.getInstance(getApplicationContext()).isBackgroundNetworkTesting()) {
                    EDebug.l("PassiveMeasurementsService::initPMS: getSettingsBackgroundNetworkTesting == false");
                    finishService();
                    return;
                }
                //check location permission
                if (!LocationUtils.hasLocationPermission(getApplicationContext())) {
                    EDebug.l("@ PassiveMeasurementsService::initPMS() LocationPermission not allowed");
                    finishService();
                    return;
                }

                // If the config, its settings or its passive section is null, or anything throws,
                // the fields keep their defaults and setup still continues below.
                ConfigProvider configProvider = ConfigLoader.loadConfig(getApplicationContext(), null);
                if (configProvider != null) {
                    if (configProvider.getSettings() != null) {
                        if (configProvider.getSettings().getPassiveConfig() != null) {
                            {
                                if (collectionEndTime == null) {
                                    // Config times are in seconds: a collection time of 300 gives
                                    // a deadline 300,000 ms from now.
                                    collectionEndTime = (System.currentTimeMillis() + ((long) configProvider.getSettings().getPassiveConfig().getCollectionTime(getApplicationContext()) * 1000L));
                                }
                                if (serviceEndTime == null) {
                                    serviceEndTime = (System.currentTimeMillis() + ((long) configProvider.getSettings().getPassiveConfig().getServiceTime(getApplicationContext()) * 1000L));
                                }
                                // Always overwritten when the passive config exists, even if a
                                // delay was set before.
                                locationFallbackDelay = (long) configProvider.getSettings().getPassiveConfig().getLocationFallbackDelay(getApplicationContext()) * 1000L;

                                wifiTestsEnabled = configProvider.getSettings().getPassiveConfig().wifiTestsEnabled;
                                wifiOnlyTests = configProvider.getSettings().getPassiveConfig().wifiOnlyTests;

                                sampleLimit = configProvider.getSettings().getPassiveConfig().sampleLimit;
                                configTag = configProvider.getSettings().getPassiveConfig().configTag;
                                measurementIntervalMs = (long) configProvider.getSettings().getPassiveConfig().measurementInterval * 1000L;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                EDebug.l(e);
            }

            // Fallback when no config set a deadline: 9 × 60 × 1000 = 540,000 ms from now.
            if (collectionEndTime == null) {
                collectionEndTime = (System.currentTimeMillis() + (9 * 60 * 1000L));
            }

            if (serviceEndTime == null) {
                serviceEndTime = (System.currentTimeMillis() + (9 * 60 * 1000L));
            }

            // Tells listeners on the shared state broadcast that setup passed its checks.
            Bundle b = new Bundle();
            b.putString("state", "PMS_STARTED");
            NetworkUtils.sendStateBroadcast(getApplicationContext(), b);

            EventTracker.getInstance().track(getApplicationContext(), EventTracker.EventType.PASSIVE_SERVICE_START);

            // The measurement thread must exist before startPassiveLocationUpdates. Its listener
            // calls measurementThread directly, and checkLocation may deliver a stored location
            // at once.
            registerActiveTestReceiver();
            registerWifiStateReceiver();

            startWifiTests();

            logLocationState();
            startObserverThread();
            startMeasurementThread();
            startPassiveLocationUpdates();

        }).start();
    }


    /**
     * Starts AutoPosition only when the config enabled Wi-Fi tests, then posts one refresh 10,000
     * ms later on the service's handler.
     */
    private void startWifiTests() {
        if (wifiTestsEnabled) {
            AutoPosition.getInstance(getApplicationContext()).start();
            handler.postDelayed(() -> {
                AutoPosition.getInstance(getApplicationContext()).refresh();
            }, 10 * 1000);
        }
    }

    private void registerWifiStateReceiver() {
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Requires a non-null "state" extra first, so the "" default on the next line
                    // is never what gets compared.
                    if (intent != null && intent.getExtras() != null && intent.getExtras().getString("state", null) != null) {
                        String bundleState = intent.getExtras().getString("state", "");

                        // Only these two states change the flag; other states on the same action,
                        // such as PMS_STARTED, are ignored.
                        if (bundleState.contentEquals("WST_STARTED")) {
                            wifiSpeedTestRunning = true;
                        } else if (bundleState.contentEquals("WST_FINISHED")) {
                            wifiSpeedTestRunning = false;
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        };

        // WifiSpeedTest sends its states with NetworkUtils.sendStateBroadcast.
        IntentFilter filter = new IntentFilter("com.bradania.android.sdk.STATE");
        // From API 33 a receiver registered at runtime must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wifiStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wifiStateReceiver, filter);
        }
    }

    private void registerActiveTestReceiver() {
        activeTestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EDebug.l("! listenActiveTestsChanges()");

                if (intent != null && intent.getAction() != null) {
                    Bundle b = intent.getExtras();

                    EDebug.l("! listenActiveTestsChanges(): action -> " + intent.getAction());

                    if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION")) {
                        activeTestRunning = true;
                    } else if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION")) {
                        activeTestRunning = false;
                    } else if (intent.getAction().contentEquals("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION")) {
                        if (b != null) {
                            useRealLocation = b.getBoolean("isLocation", true);
                            if (useRealLocation) {
                                locationListener.onLocation(null);
                            } else {
                                EDebug.l("*DEBUG -> DUMMY LOCATION: onCreate");
                                Location l = new Location("DEBUG");
                                locationListener.onLocation(l);
                            }
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION");
        filter.addAction("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION");
        filter.addAction("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(activeTestReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(activeTestReceiver, filter);
        }
    }

    /**
     * Only logs: the fallback sources (last known fix within the distance and time limits, stored
     * DB location) are checked only when permission is missing or location is off.
     */
    private void logLocationState() {
        //check location status
        boolean isLocationPerm = LocationUtils.hasLocationPermission(getApplicationContext());
        boolean isLocationEnabled = LocationUtils.isLocationEnabled(getApplicationContext());

        boolean mlsLocation = false;
        boolean dbLocation = false;

        if (!isLocationPerm || !isLocationEnabled) {
            Location sl = LocationUtils.getLastKnownLocation(getApplicationContext());
            mlsLocation = LocationUtils.isLocationAccurateAndRecent(sl, locationMinDistance, locationMinTime);
            dbLocation = LocationUtils.getLastStoredLocation(getApplicationContext()) != null;
        }

        if (!isLocationPerm) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_disallowed_location_perm");
        }

        if (!isLocationEnabled) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_location_not_enabled");
        }

        if (mlsLocation) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_mls_location");
        }

        if (dbLocation) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_db_location");
        }

        // Logged when neither permission nor service allow location and no fallback source exists
        // either.
        if ((!isLocationPerm || !isLocationEnabled) && !mlsLocation && !dbLocation) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_none_location");
        }
    }

    /**
     * Refreshes PMMode on the calling thread, then skips the lookup while a fallback timer thread
     * is alive, since that thread will replay the stored location itself.
     */
    private void checkLocation() {
        PMMode mode = PMModeHelper.getInstance().refresh(getApplicationContext());

        if (locationThread == null || locationThread.getState() == Thread.State.TERMINATED) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A stored location is preferred; a one-time request is made only when none
                    // exists and the current mode allows active location.
                    Location location = LocationUtils.getLastStoredLocation(getApplicationContext());
                    if (location != null) {
                        EDebug.l("PassiveMeasurementsService::checkLocation() -> USE WIFI LOCATION FROM DB");

                        EDebug.l("@ PassiveMeasurementsService: PMServ_db_location_3");

                        if (locationListener != null) {
                            locationListener.onLocation(location);
                        }
                    } else if (mode.activeLocation) {
                        EventTracker.getInstance().track(getApplicationContext(), EventTracker.EventType.PASSIVE_SERVICE_FORCE_REQUEST_LOCATION);
                        EDebug.l("PassiveMeasurementsService::checkLocation(): active location START");
                        triggerLocationRequest(PassiveMeasurementsService.this);
                    }

                }
            }).start();
        } else {
            EDebug.l("PassiveMeasurementsService::checkLocation() -> something happens. No need Wifi location");
        }
    }

    /**
     * Results are forwarded to locationListener, so a one-time fix is handled exactly like a
     * periodic one; failures are only logged.
     */
    private void requestLocation() {
        EDebug.l("PassiveMeasurementsService::requestLocation()");

        LocationUtils.requestAsyncOneTimeLocation(getApplicationContext(), new LocationResultListener() {
            @Override
            public void onLocation(Location location) {
                locationListener.onLocation(location);
            }

            @Override
            public void onFailed(String msg) {
                EDebug.l("PassiveMeasurementsService::requestLocation():onFailed: " + msg);
            }
        });
    }

    /**
     * The listener is assigned before periodic updates start and before checkLocation, which may
     * deliver a stored location at once.
     */
    private void startPassiveLocationUpdates() {
        locationHelper = LocationHelperFactory.createByType(getApplicationContext(), "SC_PASSIVE");

        locationListener = new LocationResultListener() {
            @Override
            public void onLocation(Location location) {
                // A real fix sets location status 2, runs a measurement and restarts the fallback
                // timer; a null with useRealLocation only sets status 1.
                if (location != null) {
                    lastLocation = location;

                    Bundle b = new Bundle();
                    b.putString("state", "PMS_NL");
                    NetworkUtils.sendStateBroadcast(getApplicationContext(), b);

                    measurementThread.setLocation(location);
                    measurementThread.setLocationStatus(2);
                    measurementThread.measure();
                    triggerLocationFallback(PassiveMeasurementsService.this);
                } else if (useRealLocation) {
                    measurementThread.setLocationStatus(1);
                }
            }

            @Override
            public void onFailed(String msg) {
                EDebug.l("@ PassiveMeasurementsService::startPassiveLocationUpdates():onFailed: " + msg);
            }
        };

        // Registers with a 10 * 1000 interval; passiveLocationStarted then stops the observer
        // thread from registering again.
        locationHelper.requestPeriodicLocation(10 * 1000, locationListener);

        passiveLocationStarted = true;

        checkLocation();
    }

    /**
     * Interrupts the previous timer first, so only the latest location's timer fires.
     */
    private void startLocationFallbackTimer() {
        if (locationThread != null) {
            locationThread.interrupt();
        }

        // Forms a loop while a stored location exists: after the delay the stored location goes
        // through the listener, which restarts this timer. With a 10,000 ms delay that is one
        // measurement every 10 s.
        locationThread = new Thread(() -> {
            try {
                Thread.sleep(locationFallbackDelay);

                Location location = LocationUtils.getLastStoredLocation(getApplicationContext());

                if (location != null) {
                    if (locationListener != null) {
                        locationListener.onLocation(location);
                        return;
                    }
                }
                // Reached when no stored location exists or the listener is still null.
                if (useRealLocation) {
                    measurementThread.setLocationStatus(1);
                }
            } catch (InterruptedException ex) {
                // just interrupted
            } catch (Exception ex) {
                EDebug.l(ex);
            }
        });
        // If start fails the field is cleared, so checkLocation treats the timer as absent and may
        // start its own lookup.
        try {
            locationThread.start();
        } catch (Exception ex) {
            EDebug.l(ex);
            if (locationThread != null) {
                locationThread.interrupt();
                locationThread = null;
            }
        }
    }

    /**
     * Uses the shared singleton and polls isReady every 10 ms. That blocks the setup thread until
     * the thread can accept locations, which the order in initService needs.
     */
    private void startMeasurementThread() {
        measurementThread = MeasurementThread.getInstance();
        measurementThread.init(getApplicationContext());

        try {
            measurementThread.start();
            while (!measurementThread.isReady()) {
                Thread.sleep(10);
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * While charging, serviceEndTime decides; on battery, or when the charging state is unknown
     * (null), collectionEndTime decides. Example: collection ends 300,000 ms and service 540,000
     * ms after start; at 360,000 ms, charging gives false and battery gives true.
     */
    private boolean isCollectionTimeReached() {
        boolean reachMaxCollectionTime = false;
        try {
            Boolean b = NetworkUtils.isCharging(getApplicationContext());
            if (b != null) {
                if (b) {
                    reachMaxCollectionTime = (System.currentTimeMillis() > serviceEndTime);
                } else {
                    reachMaxCollectionTime = (System.currentTimeMillis() > collectionEndTime);
                }
            } else {
                reachMaxCollectionTime = (System.currentTimeMillis() > collectionEndTime);
            }

            PMMode mode = PMModeHelper.getInstance().refresh(getApplicationContext());
            // The mode's flag can force true even before either deadline; an exception returns
            // whatever was computed before it, false if it came first.
            if (mode.reachMaxCollectionTime) {
                EDebug.l("!!! PassiveMeasurementsService::startCounterThread: reachMaxCollectionTime == true");

                EventTracker.getInstance().track(getApplicationContext(), EventTracker.EventType.PASSIVE_SERVICE_REACH_MAX_COLLECTION_TIME);

                return true;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return reachMaxCollectionTime;
    }

    /**
     * Checks the deadline before and after each 60,000 ms sleep, so a deadline moved earlier by a
     * client takes effect within one minute.
     */
    private void startObserverThread() {
        observerThread = new Thread(() -> {
            while (!Thread.interrupted()) {
                counter++;
                EDebug.l("#### ObserverThread: PassiveMeasurementsService:: size: " + clients.size() + " counter: " + counter);

                if (isCollectionTimeReached()) {
                    handleTimeout();
                    return;
                }
                try {
                    int sleepMins = 1000 * 60;

                    Thread.sleep(sleepMins);
                } catch (Exception ex) {
                    // An interrupt during sleep (from stopThreads) throws and ends the thread
                    // here; the loop condition covers interrupts that arrive while awake.
                    EDebug.l(ex);
                    return;
                }

                try {
                    if (isCollectionTimeReached()) {
                        handleTimeout();
                        return;
                    }

                    // Runs each minute, so a location is looked up again when the fallback timer
                    // has ended without one.
                    checkLocation();

                    if (!passiveLocationStarted) {
                        startPassiveLocationUpdates();
                    }
                } catch (Exception ex) {
                    EDebug.l(ex);
                }


                // Every cycle sends the counter to each registered client; dead clients are
                // dropped.
                for (int i = clients.size() - 1; i >= 0; i--) {
                    try {
                        clients.get(i).send(Message.obtain(null, MSG_UPDATE_STATUS, counter, 0));
                    } catch (RemoteException e) {
                        // The client is dead.  Remove it from the list;
                        // we are going through the list from back to front
                        // so this is safe to do inside the loop.
                        clients.remove(i);
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            }
        });
        observerThread.start();
    }

    /**
     * The 3,000 ms pause comes after saveData and before finishService, which ends the process
     * through onDestroy.
     */
    private void handleTimeout() {
        EDebug.l("!!! PassiveService timeout. KILL SERVICE!");

        try {
            if (measurementThread != null) {
                // The pause runs only when a measurement thread exists; finishService runs either
                // way.
                measurementThread.saveData();

                Thread.sleep(3000);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        finishService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through this Messenger, using the MSG_ codes at the end
        // of the class.
        return messenger.getBinder();
    }

    private void stopMeasurementThread() {
        if (measurementThread != null) {
            measurementThread.quit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Swiping the app's task away ends the session, which through onDestroy ends the process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        finishService();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        EDebug.l("@@@ PassiveMeasurementsService::onLowMemory()");
        finishService();
    }

    @Override
    public void onDestroy() {
        // The lap started in onCreate is saved first, since killProcess on this process's own pid
        // ends the whole process, not just the service.
        TimerHelper.getInstance().saveLap(getApplicationContext(), "F_PM_TOTAL_ACTIVE_TIME");
        try {
            EventTracker.getInstance().track(getApplicationContext(), EventTracker.EventType.PASSIVE_SERVICE_ON_DESTROY);

            EDebug.l("@@@ PassiveMeasurementsService::onDestroy(): KILL PROCESS");
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception ex) {
            EDebug.l(ex);
        }
        super.onDestroy();
    }

    /**
     * Used by the failed checks, the timeout, onTaskRemoved and onLowMemory. Each receiver is
     * unregistered in its own try so one failure does not skip the other, then stopSelf is
     * followed by a direct onDestroy call.
     */
    private void finishService() {
        try {
            EDebug.l("@@@ PassiveMeasurementsService::finishService()");

            if (locationHelper != null) {
                locationHelper.stopLocationUpdates();
            }
            stopMeasurementThread();
            stopThreads();

            try {
                if (activeTestReceiver != null) {
                    unregisterReceiver(activeTestReceiver);
                }
            } catch (Exception e) {
                EDebug.l(e);
            }

            try {
                if (wifiStateReceiver != null) {
                    unregisterReceiver(wifiStateReceiver);
                }
            } catch (Exception e) {
                EDebug.l(e);
            }

            // Clears the static list so Messengers are not kept for a later instance in the same
            // process.
            clients.clear();

        } catch (Exception ex) {
            EDebug.l(ex);
        }

        try {
            stopSelf();
            onDestroy();
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Interrupting observerThread also ends it when finishService runs on the observer thread
     * itself, because that thread returns right after handleTimeout.
     */
    private void stopThreads() {
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }

        if (counterThread != null) {
            counterThread.interrupt();
            counterThread = null;
        }
        if (observerThread != null) {
            observerThread.interrupt();
            observerThread = null;
        }
        if (locationThread != null) {
            locationThread.interrupt();
            locationThread = null;
        }
    }

    /**
     * Runs on the looper of the thread that created the service's messenger field.
     */
    public class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    try {
                        // A null or non-Bundle msg.obj throws here and is logged; the client is
                        // still registered, since registration has its own try below.
                        String customerTag = ((Bundle) msg.obj).getString("customerTag");
                        String customerID = ((Bundle) msg.obj).getString("customerID");
                        String uniqueID = ((Bundle) msg.obj).getString("uniqueID");
                        String locationStr = ((Bundle) msg.obj).getString("locationStr");

                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerTag -> " + customerTag);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerID -> " + customerID);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: uniqueID -> " + uniqueID);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: locationStr -> " + locationStr);

                        if (measurementThread != null) {
                            measurementThread.setUniqueId(uniqueID);
                            measurementThread.setCustomerTag(customerTag);
                            measurementThread.setCustomerId(customerID);
                        }

                        //use for record stored location instead of reqest location
                        if (locationStr != null && !locationStr.isEmpty()) {
                            Gson gson = new Gson();

                            Location location = null;
                            try {
                                location = gson.fromJson(locationStr, StoredLocation.class).toLocation();
                            } catch (Exception e) {
                                EDebug.l(e);
                            }

                            if (location != null) {
                                if (locationListener != null) {
                                    locationListener.onLocation(location);
                                    EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: Valid locationListener");
                                } else {
                                    EDebug.l("@ IncomingHandler::MSG_REGISTER_CLIENT: INVALID locationListener!!!");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }

                    try {
                        // No duplicate check: registering the same replyTo twice makes two
                        // entries, and each gets every status update.
                        if (msg.replyTo != null) {
                            clients.add(msg.replyTo);
                        }

                        for (Messenger m : clients) {
                            EDebug.l(m.toString());
                        }
                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }

                    break;
                case MSG_UNREGISTER_CLIENT:
                    // Removes only the first matching entry, so a client registered twice stays in
                    // the list once.
                    clients.remove(msg.replyTo);
                    break;
                case MSG_ECHO:
                    try {
                        // Replies with arg1 and arg2 set to 1; a message without replyTo throws,
                        // and the error is only logged.
                        msg.replyTo.send(Message.obtain(null, MSG_ECHO, 1, 1));
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    break;
                case MSG_FORCE_SAVE_DATA:
                    EDebug.l("IncomingHandler::MSG_FORCE_SAVE_DATA");

                    if (measurementThread != null) {
                        measurementThread.saveData();
                    }
                    break;
                case MSG_CHANGE_SERVICE_LIVING_TIME:
                    EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME");

                    // getLong returns 0 when the key is missing, and values of 0 or below are
                    // ignored. Example: 120,000 makes both deadlines startTime + 120,000; if that
                    // time has already passed, the observer ends the service at its next check.
                    long newServiceLivingTime = ((Bundle) msg.obj).getLong("serviceLivingTime");

                    EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: newServiceLivingTime -> " + newServiceLivingTime);

                    if (newServiceLivingTime > 0) {
                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time BEFORE -> " + getCollectionEndTime() + " | " + getServiceEndTime());
                        setCollectionEndTime(startTime + newServiceLivingTime);
                        setServiceEndTime(startTime + newServiceLivingTime);
                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time AFTER -> " + getCollectionEndTime() + " | " + getServiceEndTime());
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Message.what codes shared with clients; MSG_UPDATE_STATUS is only sent by the service, never
     * handled here.
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_UPDATE_STATUS = 3;
    static final int MSG_ECHO = 4;
    static final int MSG_FORCE_SAVE_DATA = 5;
    static final int MSG_CHANGE_SERVICE_LIVING_TIME = 6;
}
