/*
 * Gives the SDK tests one place to start the local server and point the SDK at it through the
 * bradania.server.url system property. It also swaps in a fresh WorkManager, grants location and
 * sets the battery level on Robolectric shadows, and waits for unique work. The wait helpers poll:
 * each round idles the main looper so posted callbacks run, checks the work or condition, and
 * sleeps briefly, until it holds or the real-time deadline passes. initWorkManager must run before
 * any work is enqueued, since the helpers all go through WorkManager.getInstance.
 */
package com.bradania.android.sdk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.nio.file.Paths;
import java.util.List;

import server.bradania.BradaniaServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the SDK tests: the server stand-in, WorkManager and waiting for work. */
final class SdkTestSupport {
    private SdkTestSupport() {
    }

    static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Starts the server stand-in on a free port and points the SDK at it. */
    static BradaniaServer startServer() throws Exception {
        BradaniaServer server = new BradaniaServer(Paths.get("stubs/server/bradania/bradania-data.json"));
        server.start();
        // The property is JVM-wide, so the server started last is the one the SDK reaches.
        System.setProperty("bradania.server.url", server.getUrl());
        return server;
    }

    /** A fresh WorkManager (in-memory database) for this test's application. */
    static void initWorkManager() {
        Configuration config = new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build();
        // Setting the delegate makes WorkManager.getInstance return this instance, so work queued
        // in the one before it is no longer seen.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static void setBattery(int percent) {
        BatteryManager bm = (BatteryManager) app().getSystemService(Context.BATTERY_SERVICE);
        // Robolectric's BatteryManager shadow gives this value back for the capacity property, so
        // a percent such as 15 is what the SDK reads.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
    }

    static List<WorkInfo> unique(String name) throws Exception {
        // Blocks on the future; the list is empty when no work of that name was ever enqueued.
        return WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get();
    }

    /** Waits (idling the main looper) until the unique work has finished; gives its last state. */
    static WorkInfo.State awaitFinished(String name, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = unique(name);
            // Only the first info is looked at, so the helper relies on one request per unique
            // name.
            if (!infos.isEmpty() && infos.get(0).getState().isFinished()) {
                return infos.get(0).getState();
            }
            Thread.sleep(50);
        }
        List<WorkInfo> infos = unique(name);
        // After the deadline this gives the last state even if it is not finished, or null if the
        // work never existed, so callers must check the value.
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    /** Waits until the unique work exists. */
    static boolean awaitEnqueued(String name, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!unique(name).isEmpty()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static void awaitTrue(java.util.concurrent.Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Nothing is returned on timeout; callers must check the condition again themselves.
        while (System.currentTimeMillis() < end && !condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
