// Stand-in for Amazon Publisher Services (APS, not served): SDK registration and slot groups. No bid
// server can be had; the stand-in keeps what the app registers.
package com.amazon.device.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdRegistration {
    private static volatile String appKey;
    private static volatile boolean logging;
    private static volatile boolean testing;
    private static volatile boolean geoLocation;
    private static volatile DTBAdNetworkInfo adNetworkInfo;
    private static final Map<String, SlotGroup> SLOT_GROUPS = new ConcurrentHashMap<>();
    private static final AdRegistration INSTANCE = new AdRegistration();

    private AdRegistration() {}

    /**
     * Only stores the key and ignores the context, whereas the APS call sets up the SDK with both.
     */
    public static AdRegistration getInstance(String key, Context context) {
        appKey = key;
        return INSTANCE;
    }

    public static boolean isInitialized() { return appKey != null; }
    /**
     * Stored but never read here, so unlike APS no logging is turned on; geolocation below is the
     * same.
     */
    public static void enableLogging(boolean enable) { logging = enable; }
    public static void enableTesting(boolean enable) { testing = enable; }
    public static boolean isTestMode() { return testing; }
    public static void useGeoLocation(boolean use) { geoLocation = use; }
    public static void setAdNetworkInfo(DTBAdNetworkInfo info) { adNetworkInfo = info; }
    public static DTBAdNetworkInfo getAdNetworkInfo() { return adNetworkInfo; }
    public static void addSlotGroup(SlotGroup group) { SLOT_GROUPS.put(group.getName(), group); }
    public static SlotGroup getSlotGroup(String name) { return SLOT_GROUPS.get(name); }

    public static class SlotGroup {
        private final String name;
        private final List<DTBAdSize> slots = new ArrayList<>();

        public SlotGroup(String name) { this.name = name; }

        public void addSlot(DTBAdSize size) { slots.add(size); }
        public String getName() { return name; }
        public List<DTBAdSize> getSlots() { return slots; }
    }
}
