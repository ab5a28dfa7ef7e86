/*
 * Prepares the active-test runs. startSdkServer rewrites the shared server data so its server list
 * holds only the local speed-test server, or nothing, then starts the SDK's server on it and
 * publishes its URL. gatewayOnThisMachine sets the Wi-Fi DHCP gateway on Robolectric's WifiManager
 * shadow. await drives the main looper and Robolectric's clock until a condition holds.
 */
package com.bradania.android.sdk.activetests;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import server.bradania.BradaniaServer;
import server.probe.SpeedTestServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the active-test tests: the SDK's server with a server list naming the local speed-test server. */
final class ActiveTestSupport {
    private ActiveTestSupport() {
    }

    static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** The SDK's server stand-in whose server list holds speedServer; the SDK is pointed at it. */
    static BradaniaServer startSdkServer(SpeedTestServer speedServer) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/bradania/bradania-data.json")), StandardCharsets.UTF_8));
        JSONArray servers = new JSONArray();
        // A null speedServer leaves the list empty, which the gateway tests use when they need no
        // speed server.
        if (speedServer != null) {
            // These keys match the public Server fields that SpeedTestActiveTest.listed fills, so
            // both describe the same entry.
            servers.put(new JSONObject().put("Id", 1).put("Domain", speedServer.getDomain()).put("Scheme", speedServer.getScheme())
                    .put("Script", "php").put("DownloadFolderPath", "/speedtest/").put("UploadFolderPath", "/speedtest/"));
        }
        data.put("servers", servers);
        // A temp copy keeps the shared data file unchanged; it is removed when the JVM exits.
        Path file = Files.createTempFile("bradania-data", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        BradaniaServer server = new BradaniaServer(file);
        server.start();
        System.setProperty("bradania.server.url", server.getUrl());
        return server;
    }

    /** Makes this machine (127.0.0.1) the Wi-Fi gateway the probes and the Wi-Fi test address. */
    static void gatewayOnThisMachine() {
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf((android.net.wifi.WifiManager) app().getSystemService(android.content.Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /**
     * Runs the main looper (where the SDK's listeners are called) until the condition holds,
     * moving Robolectric's clock (SystemClock) along with the real one.
     */
    static boolean await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs what is already posted before checking, so a listener that fired during the
            // last sleep is seen at once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
            // Moves the looper's clock 20 ms so delayed posts and SystemClock-based timeouts in
            // the SDK advance at about real speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // False only after the real-time deadline passes without the condition holding.
        return false;
    }
}
