package com.bradania.android.sdk;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.CellInfoNr;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;

import com.bradania.android.sdk.cellinfo.PCellInfo;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.job.GdprConsent;
import com.bradania.android.sdk.models.config.ConfigProvider;
import com.bradania.android.sdk.network.ConfigLoader;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.SignalLevels.CdmaLevels;
import com.bradania.android.sdk.network.SignalLevels.GsmLevels;
import com.bradania.android.sdk.network.SignalLevels.LteLevels;
import com.bradania.android.sdk.network.SignalLevels.NrLevels;
import com.bradania.android.sdk.network.SignalLevels.WcdmaLevels;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import server.bradania.BradaniaServer;

import static com.bradania.android.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the SDK's jobs rest on: signal tables, config parsing, the config worker's gates, GDPR. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BradaniaRulesTest {
    private BradaniaServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        initWorkManager();
        setBattery(80);
        grantLocation();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signalLevelTablesKeepOnlyReportableValues() {
        assertEquals(Integer.valueOf(-113), GsmLevels.rssiFromAsu(0));
        assertEquals(Integer.valueOf(-51), GsmLevels.rssiFromAsu(31));
        assertNull(GsmLevels.rssiFromAsu(99));
        assertNull(GsmLevels.validBitErrorRate(99));
        assertEquals(Integer.valueOf(-100), LteLevels.rsrpFromAsu(40));
        assertNull(LteLevels.validRsrp(Integer.MAX_VALUE));
        assertNull(LteLevels.validCqi(16));
        assertEquals(Integer.valueOf(-90), WcdmaLevels.rscpFromAsu(30));
        assertNull(NrLevels.validSsSinr(41));
        assertEquals(Integer.valueOf(-160), CdmaLevels.validEcio(-160));
        assertNull(CdmaLevels.validDbm(0));
    }

    @Test
    public void cellJsonHoldsNoIdsMadeFromTheNoCellIdSentinel() throws Exception {
        JSONObject lte = new PCellInfo(Integer.MAX_VALUE, "Lte", 100).toJson();
        assertFalse(lte.has("LteENBId") || lte.has("LteSectorId"));
        JSONObject nr = new PCellInfo(Long.MAX_VALUE, "Nr", 100).toJson();
        assertFalse(nr.has("cellId") || nr.has("NrENBId") || nr.has("NrCellId"));

        PCellInfo cell = new PCellInfo(1234, "Lte", 100);
        cell.setLtePci(7);
        assertEquals(7, PCellInfo.copy(cell).toJson().getInt("LtePci"));
        assertEquals(cell.getUniqueKey(), PCellInfo.copy(cell).getUniqueKey());
        assertEquals(2, PCellInfo.createSample().toJson().getJSONObject("LteRsrp").length());
    }

    @Test
    public void aServingNrCellKeepsAnIdBeyondTheIntRange() throws Exception {
        TelephonyManager tm = app().getSystemService(TelephonyManager.class);
        CellInfoNr nr = CellInfoNrBuilder.newBuilder().setRegistered(true).setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(68_719_476_735L).setNrarfcn(632_628).build()).build();
        shadowOf(tm).setAllCellInfo(Collections.singletonList(nr));
        PhoneState state = new PhoneState(tm, 1);
        state.refresh(app());
        assertEquals(68_719_476_735L, state.toJson(new JSONObject()).getJSONObject("subId_1").getLong("CellID"));
    }

    @Test
    public void configFromTheServerDataParsesWithItsDefaults() throws Exception {
        Context ctx = app();
        assertNull(ConfigLoader.loadConfig(ctx, null));
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/bradania/bradania-data.json")), StandardCharsets.UTF_8);
        ConfigManager.getInstance(ctx).setConfigJson(new JSONObject(data).getJSONObject("config").toString());

        ConfigProvider config = ConfigLoader.loadConfig(ctx, null);
        assertEquals("local-grid", config.getJobs().get(0).getName());
        assertEquals("PING|host=127.0.0.1:1|count=2", config.getJobs().get(0).getCommands().get(0).getCmd());
        assertEquals(500f, config.getMobileDataLimit(), 0f);
        assertEquals(Integer.valueOf(1800), config.getSettings().getAlarms().getByPackage("any.package").getWakeUpIntervalSec());
        assertFalse(config.getPassiveSettings().getDisabledApps().isConfigDisabled(ctx.getPackageName()));
        assertEquals(Float.MAX_VALUE, new ConfigProvider().getMobileDataLimit(), 0f);
    }

    @Test
    public void configWorkerStopsForADisabledAppWithoutWifiOrOnLowBattery() throws Exception {
        Context ctx = app();
        ConfigManager.getInstance(ctx).setConfigJson("{\"passiveSettings\":{\"disabledApps\":{\"config\":[\"" + ctx.getPackageName() + "\"]}}}");
        runConfigWorkerOnce();

        ConfigManager.getInstance(ctx).setConfigJson("{\"minBatteryLevel\":50}");
        setBattery(20);
        runConfigWorkerOnce();

        ConfigManager.getInstance(ctx).setConfigJson("{}");
        setBattery(80);
        ctx.getSharedPreferences(AppSettings.PREFS, Context.MODE_PRIVATE).edit().putBoolean("tests_wifi_only", true).commit();
        runConfigWorkerOnce();

        assertTrue("no config was fetched", server.received("/config").isEmpty());
    }

    @Test
    public void gdprCountriesGetNoUniqueIdWithoutConsent() throws Exception {
        java.lang.reflect.Field cache = GdprConsent.class.getDeclaredField("gdprResult");
        cache.setAccessible(true);
        Context ctx = app();

        cache.set(null, null);
        BradaniaSDK.isGDPR(ctx, false);
        assertTrue(GdprConsent.isGdprCountry(ctx, "DE"));

        cache.set(null, null);
        assertFalse(GdprConsent.isGdprCountry(ctx, "US"));

        cache.set(null, null);
        BradaniaSDK.isGDPR(ctx, true);
        assertFalse(GdprConsent.isGdprCountry(ctx, "DE"));
    }

    @Test
    public void gdprAnswerFollowsAWithdrawnConsent() throws Exception {
        java.lang.reflect.Field cache = GdprConsent.class.getDeclaredField("gdprResult");
        cache.setAccessible(true);
        Context ctx = app();

        cache.set(null, null);
        BradaniaSDK.isGDPR(ctx, true);
        assertFalse(GdprConsent.isGdprCountry(ctx, "DE"));
        BradaniaSDK.isGDPR(ctx, false);
        assertTrue(GdprConsent.isGdprCountry(ctx, "DE"));
    }

    private static void runConfigWorkerOnce() throws Exception {
        BradaniaSDK.Probe.startConfigWorkerOnce(app());
        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished("CONFIG_COMMAND_WORKER_ONE_TIME", 20000));
    }
}
