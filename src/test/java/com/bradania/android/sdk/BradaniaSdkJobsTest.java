package com.bradania.android.sdk;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.work.WorkInfo;

import com.bradania.android.sdk.BroadcastReceivers.BootReceiver;
import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.BroadcastReceivers.UpdateReceiver;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.Workers.PassiveWorker;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.models.StoredLocation;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.NetworkUtils;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.tordato.bradania.wrapper.BradaNiaWrapper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

import server.bradania.BradaniaServer;

import static com.bradania.android.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's jobs as the app joins them: start through the wrapper, settings, workers, receivers, passive service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BradaniaSdkJobsTest {
    private BradaniaServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        initWorkManager();
        setBattery(80);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void wrapperInitStartsTheSdkAndDeactivateSwitchesItsComponentsOff() throws Exception {
        grantLocation();
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        rc.setServerValues(Collections.singletonMap("INIT_BRADANIA_SDK", "true"));
        rc.fetchAndActivate();

        BradaNiaWrapper.INSTANCE.init(app());

        assertTrue(awaitEnqueued("CONFIG_COMMAND_WORKER", 5000));
        assertTrue(awaitEnqueued("PASSIVE_WORKER", 5000));
        assertTrue(awaitEnqueued("BackupWorker", 5000));
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        awaitTrue(() -> shadowOf(am).peekNextScheduledAlarm() != null, 5000);
        assertNotNull("alarm chain armed", shadowOf(am).peekNextScheduledAlarm());

        rc.setServerValues(Collections.singletonMap("INIT_BRADANIA_SDK", "false"));
        rc.fetchAndActivate();
        BradaNiaWrapper.INSTANCE.deactivateIfNecessary(app());
        for (String name : BradaNiaWrapper.INSTANCE.getSdkComponents()) {
            assertEquals(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), name)));
        }
    }

    @Test
    public void settingsCallsStoreAndAnswer() throws Exception {
        Context ctx = app();
        BradaniaSDK.setClientName(ctx, "client");
        BradaniaSDK.setMSISDN(ctx, "+100");
        BradaniaSDK.setUserId(ctx, "user-1");
        BradaniaSDK.setShareLocation(ctx, false);
        BradaniaSDK.setBackgroundNetworkTesting(ctx, false);
        BradaniaSDK.setCustomerTag(ctx, "tag");
        BradaniaSDK.setCustomerID(ctx, "cust");
        BradaniaSDK.isGDPR(ctx, true);
        ConfigManager cm = ConfigManager.getInstance(ctx);
        assertEquals("client", cm.getClientName());
        assertEquals("+100", BradaniaSDK.getMSISDN(ctx));
        assertEquals("user-1", BradaniaSDK.getUserId(ctx));
        assertFalse(BradaniaSDK.isShareLocation(ctx));
        assertFalse(BradaniaSDK.isBackgroundNetworkTesting(ctx));
        assertEquals("tag", BradaniaSDK.getCustomerTag(ctx));
        assertEquals("cust", BradaniaSDK.getCustomerID(ctx));
        assertFalse(cm.isGdprCheckEnabled());
        assertEquals(BradaniaSDK.getUniqueId(ctx), BradaniaSDK.getUniqueId(ctx));
        assertNotNull(BradaniaSDK.getSDKState(ctx));
        assertNull(BradaniaSDK.getSDKState(null));

        assertFalse(BradaniaSDK.hasRequiredPermissions(ctx));
        grantLocation();
        assertTrue(BradaniaSDK.hasRequiredPermissions(ctx));

        String[] network = {null};
        BradaniaSDK.getCurrentNetwork(ctx, type -> network[0] = type);
        awaitTrue(() -> network[0] != null, 5000);
        assertNotNull(network[0]);
    }

    @Test
    public void configWorkerFetchesTheConfigAndStartsThePassiveWorker() throws Exception {
        grantLocation();
        // the passive worker it starts is the next test's; here it only answers "not allowed"
        app().getSharedPreferences(AppSettings.PREFS, Context.MODE_PRIVATE).edit().putBoolean("passive_worker", false).commit();
        BradaniaSDK.Probe.startConfigWorkerOnce(app());

        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished("CONFIG_COMMAND_WORKER_ONE_TIME", 60000));
        assertEquals(1, server.received("/config").size());
        assertNotNull(ConfigManager.getInstance(app()).getConfig().getJobs());
        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished("PASSIVE_WORKER_ONE_TIME", 10000));
    }

    @Test
    public void passiveWorkerBindsTheMeasurementServiceForItsWindow() throws Exception {
        grantLocation();
        ConfigManager.getInstance(app()).setConfigJson("{\"passiveSettings\":{\"timeouts\":{\"idleTimeoutSec\":1,\"chargingTimeoutSec\":1,\"sampleLimit\":10}}}");
        ServiceController<PassiveMeasurementsService> controller = Robolectric.buildService(PassiveMeasurementsService.class).create();
        Intent intent = new Intent("com.bradania.android.sdk.passive.START_SERVICE");
        ComponentName component = new ComponentName(app(), PassiveMeasurementsService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(component, controller.get().onBind(intent));
        clients().clear();

        BradaniaSDK.Probe.startPassiveWorkerOnce(app());

        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished("PASSIVE_WORKER_ONE_TIME", 30000));
        assertEquals("the worker registered with the service", 1, clients().size());
        assertTrue(ConfigManager.getInstance(app()).getLastPassiveWorkerLaunch() > 0);
    }

    @Test
    public void passiveWorkerTakesTheLivingTimeTheConfigWorkerBroadcasts() throws Exception {
        grantLocation();
        // a ten-minute window, cut to one second by the living time broadcast while the worker runs
        ConfigManager.getInstance(app()).setConfigJson("{\"passiveSettings\":{\"timeouts\":{\"idleTimeoutSec\":600,\"chargingTimeoutSec\":600,\"sampleLimit\":10}}}");
        // the worker binds to a messenger that takes what it is sent, in place of the measurement service
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), PassiveMeasurementsService.class),
                new Messenger(new android.os.Handler(Looper.getMainLooper())).getBinder());

        BradaniaSDK.Probe.startPassiveWorkerOnce(app());
        awaitTrue(() -> shadowOf(app()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getBroadcastReceiver().getClass().getName().startsWith(PassiveWorker.class.getName())), 10000);
        Bundle livingTime = new Bundle();
        livingTime.putString("state", "PM_CLT");
        livingTime.putLong("lt", 1000);
        NetworkUtils.sendStateBroadcast(app(), livingTime);

        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished("PASSIVE_WORKER_ONE_TIME", 30000));
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<Messenger> clients() throws Exception {
        java.lang.reflect.Field f = PassiveMeasurementsService.class.getDeclaredField("clients");
        f.setAccessible(true);
        return (java.util.List<Messenger>) f.get(null);
    }

    @Test
    public void backupWorkerSendsStoredLogsAndDropsThem() throws Exception {
        LogEntry passive = entry("logPassive", "{\"UniqueID\":\"u1\"}");
        LogEntry command = entry("logC", "{\"Id\":\"c1\"}");
        AppDatabase.getInstance(app()).activeTimeDao().insert(passive, command);

        BradaniaSDK.Probe.startBackupWorkerOnce(app());

        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished("BackupWorker_ONE_TIME", 30000));
        assertEquals("u1", new JSONArray(server.received("/logPM").get(0)).getJSONObject(0).getString("UniqueID"));
        assertTrue(server.received("/logc").get(0).contains("c1"));
        assertTrue(AppDatabase.getInstance(app()).activeTimeDao().getByType("logPassive").isEmpty());
        assertTrue(AppDatabase.getInstance(app()).activeTimeDao().getByType("logC").isEmpty());
    }

    @Test
    public void alarmEnqueuesTheWorkersRearmsAndEnablesTheBootReceiver() throws Exception {
        grantLocation();
        new AlarmReceiver().onReceive(app(), new Intent("com.bradania.android.action.ALARM"));

        assertFalse(unique("PASSIVE_WORKER_ONE_TIME").isEmpty());
        assertFalse(unique("CONFIG_COMMAND_WORKER_ONE_TIME").isEmpty());
        assertTrue("backup waits for Wi-Fi", unique("BackupWorker_ONE_TIME").isEmpty());
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), BootReceiver.class)));
    }

    @Test
    public void bootAndUpdateReceiversRestartTheSdk() throws Exception {
        grantLocation();
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());

        new UpdateReceiver().onReceive(app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(awaitEnqueued("CONFIG_COMMAND_WORKER", 5000));
    }

    @Test
    public void geofenceExitStartsTheConfigWorkerWhichRunsTheJobCommandThere() throws Exception {
        grantLocation();
        app().getSharedPreferences(AppSettings.PREFS, Context.MODE_PRIVATE).edit().putBoolean("passive_worker", false).commit();
        Location location = new Location("gps");
        location.setLatitude(52.52);
        location.setLongitude(13.40);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        Geofence main = new Geofence.Builder().setRequestId("MainArea").setCircularRegion(52.52, 13.40, 70)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) main));
        Intent intent = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);

        new GeofenceBroadcastReceiver().onReceive(app(), intent);

        String stored = ConfigManager.getInstance(app()).getStoredLocationsJson();
        assertTrue(stored, stored.contains("52.52"));
        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished("CONFIG_COMMAND_WORKER_ONE_TIME", 60000));
        assertEquals(1, server.received("/config").size());
        String commandLog = server.received("/logc").get(0);
        assertTrue(commandLog, commandLog.contains("ping-1") && commandLog.contains("PING|host=127.0.0.1:1"));
    }

    @Test
    public void passiveServiceCollectsAndSendsItsLogToTheServer() throws Exception {
        grantLocation();
        ServiceController<PassiveMeasurementsService> controller = Robolectric.buildService(PassiveMeasurementsService.class).create();
        IBinder binder = controller.get().onBind(new Intent("com.bradania.android.sdk.passive.START_SERVICE"));
        Messenger service = new Messenger(binder);
        Location location = new Location("gps");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        Bundle client = new Bundle();
        client.putString("uniqueID", "unique-7");
        client.putString("locationStr", new Gson().toJson(StoredLocation.fromLocation(location)));
        awaitTrue(() -> fieldOf(controller.get(), "locationListener") != null, 10000);
        // a wifi speed test's start and end, as WifiSpeedTest broadcasts them, reach the running service
        for (String state : new String[]{"WST_STARTED", "WST_FINISHED"}) {
            Bundle wifiState = new Bundle();
            wifiState.putString("state", state);
            NetworkUtils.sendStateBroadcast(app(), wifiState);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(state, state.equals("WST_STARTED"), PassiveMeasurementsService.wifiSpeedTestRunning);
        }

        service.send(Message.obtain(null, 1, client));
        // a collection step reads the radio state for a few seconds; the log is saved (message 5) once it has data
        awaitTrue(() -> {
            service.send(Message.obtain(null, 5));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1000);
            return !server.received("/logPM").isEmpty();
        }, 20000);
        String log = server.received("/logPM").get(0);
        assertTrue(log, log.contains("unique-7"));
    }

    private static Object fieldOf(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static LogEntry entry(String type, String data) {
        LogEntry e = new LogEntry();
        e.timestamp = System.currentTimeMillis();
        e.type = type;
        e.data = data;
        return e;
    }
}
