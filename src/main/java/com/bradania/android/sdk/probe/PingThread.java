/*
 * Runs the system ping command against the Wi-Fi DHCP gateway on its own thread and records lines
 * of its standard output and error output in a map keyed by one shared increasing counter,
 * readable through getResults. The constructor reads its settings from a Bundle in milliseconds,
 * and runPing turns them into seconds before building the command line. Lines stop being recorded
 * once a wall-clock deadline passes or stopPing clears the running flag. Error output is read on a
 * second thread that writes into the same map while holding the map's lock.
 */
package com.bradania.android.sdk.probe;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;

import com.bradania.android.sdk.Public.EDebug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PingThread extends Thread {

    private final int ttl = 128;
    private final int payloadSize = 32;
    private final boolean verbose = false;
    private boolean running = true;
    private String gateway;
    private int pingCount;
    private int pingTimeout;
    private int pingDeadline;
    private double pingSleep;
    private boolean routerPing;
    private TreeMap<Integer, String> pingResults;
    private Thread errorThread;
    private AtomicInteger counter;

    public PingThread(Context context, Bundle params) {
        Context appContext = context.getApplicationContext();
        // The DHCP gateway is an int address, formatted here as a dotted IPv4 string that becomes
        // the ping target.
        gateway = Formatter.formatIpAddress(((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo().gateway);
        pingCount = params.getInt("pingCount", 370);
        pingTimeout = params.getInt("pingTimeout", 5000);
        pingDeadline = params.getInt("pingDeadline", 370000);
        // Read as an int in milliseconds but stored as a double, because runPing turns it into
        // fractional seconds.
        pingSleep = params.getInt("pingSleep", 1000);
        routerPing = params.getBoolean("routerPing", true);
        counter = new AtomicInteger(0);
    }

    @Override
    public void run() {
        // With routerPing false no process is started and pingResults stays null, so getResults
        // returns null.
        if (routerPing) {
            runPing();
        } else {
            EDebug.l("PING test not allow!");
        }
    }

    /**
     * Both readers check this flag only after a line arrives, so a reader blocked in readLine
     * notices it on its next line or at end of stream.
     */
    public void stopPing() {
        running = false;
    }

    private void runPing() {
        // Integer division truncates: the default 5000 becomes 5 and 370000 becomes 370, while 999
        // would become 0.
        pingTimeout = pingTimeout / 1000;
        pingDeadline = pingDeadline / 1000;
        // The default 1000 becomes 1.0 seconds, and anything under 200 ms is raised to 0.2, which
        // is appended to the command as "0.2".
        pingSleep = pingSleep / 1000.0;

        if (pingSleep < 0.2) {
            pingSleep = 0.2;
        }

        // The map is created before the error thread starts, so both threads lock the same object.
        pingResults = new TreeMap<>();
        final Process process;

        try {
            // With defaults the command is "ping -c 370 -i 1.0 -n -s 32 -t 128 -w 370 -W 5 -v"
            // followed by the gateway.
            String pingString = "ping -c " + pingCount + " -i " + pingSleep + " -n -s " + payloadSize
                    + " -t " + ttl + " -w " + pingDeadline + " -W " + pingTimeout + " -v " + gateway;

            EDebug.l("ProbeCommands:GetPing: %s", pingString);

            process = Runtime.getRuntime().exec(pingString);

            EDebug.l("Ping process after exec() | " + process.toString());

            // pingDeadline is in seconds by now, so it is scaled back up; the default 370 gives a
            // cutoff 370000 ms after exec.
            final long deadline = System.currentTimeMillis() + pingDeadline * 1000;
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

            EDebug.l("Ping process after process.getInputStream()");

            // collects the error output of the ping process alongside the regular output
            errorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Error output is drained on its own thread so that neither pipe can fill
                        // up and stall the ping process while the other one is being read.
                        BufferedReader errorInput = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        String s;

                        while ((s = errorInput.readLine()) != null) {
                            if (System.currentTimeMillis() >= deadline || !running) {
                                break;
                            }
                            synchronized (pingResults) {
                                // Keys come from the shared AtomicInteger, so lines from both
                                // streams interleave in arrival order without key collisions, and
                                // each value is the epoch millis, then "|", then the line.
                                pingResults.put(counter.incrementAndGet(), System.currentTimeMillis() + "|" + s);
                            }
                            // counter.get() may already include the other thread's increment, so
                            // the logged ID can differ from the key just stored.
                            EDebug.l("ERROR -> ID: " + counter.get() + " | " + s);
                            EDebug.l("---------------");
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            });

            errorThread.start();
            String s;
            while ((s = stdInput.readLine()) != null) {

                // The deadline is only checked after a line has been read, so a silent process
                // keeps this loop blocked past it.
                if (System.currentTimeMillis() >= deadline) {
                    break;
                }

                if (!running) {
                    break;
                }

                synchronized (pingResults) {
                    pingResults.put(counter.incrementAndGet(), System.currentTimeMillis() + "|" + s);
                }
                EDebug.l("RESULT -> ID: " + counter.get() + " | " + s);
                EDebug.l("---------------");
            }
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            // errorThread is set only after exec succeeds, and its loop still ends on its own at
            // end of stream, at the deadline or when running is false.
            if (errorThread != null) {
                errorThread.interrupt();
            }
        }
    }

    /**
     * This is the live map, or null before runPing; both writers synchronize on this same object.
     */
    public TreeMap<Integer, String> getResults() {
        return pingResults;
    }
}
