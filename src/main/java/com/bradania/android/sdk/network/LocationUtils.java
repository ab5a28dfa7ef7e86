/*
 * Static helpers that turn device location sources into android Location objects and cache some of
 * them. Reverse geocoding gives city and country names, while LocationManager and the
 * LocationHelperFactory helpers give live or last-known fixes. getMLSLocation posts a Wi-Fi scan
 * to a remote service through HttpClient and keeps the answer in ConfigManager for 30 minutes.
 * storeWifiLocation and getLastStoredLocation keep one Location per gateway MAC in the Room table,
 * written by convertLocationToJson and read by convertJsonToLocation, so those two must agree on
 * key names. getMLSLocation and the sync location request return null when called on the main
 * thread.
 */
package com.bradania.android.sdk.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.MLSData;
import com.bradania.android.sdk.services.job.HttpClient;
import com.bradania.android.sdk.services.job.HttpResponse;
import com.bradania.android.sdk.location.LocationHelper;
import com.bradania.android.sdk.location.LocationHelperFactory;
import com.bradania.android.sdk.location.LocationResultListener;
import com.bradania.android.sdk.module.SubscriptionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class holds no fields; cached data lives only in ConfigManager
 * and AppDatabase.
 */
public class LocationUtils {
    /**
     * Reverse-geocodes the fix and returns the locality of the first address. It returns null for
     * a null location, an empty geocoder answer, an address with no locality, or a swallowed
     * exception.
     */
    public static String getCityName(Context context, Location location, boolean cityHasUnicode) {
        String cityName = null;
        if (location != null) {
            Address address;
            try {
                // Locale.US asks the geocoder for English-language names, whatever the device
                // locale is.
                Geocoder gCoder = new Geocoder(context, Locale.US);
                List<Address> addresses = gCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                    cityName = address.getLocality();
                    // Escaping only happens when the caller asks for it and there is a non-empty
                    // name to escape.
                    if (cityName != null && !cityName.isEmpty() && cityHasUnicode) {
                        cityName = NetworkUtils.escapeUnicode(cityName);
                    }
                }
            }
            catch (NullPointerException e) {
                // Only NullPointerException and IOException are caught here; cityName stays null
                // in both cases.
                EDebug.l("@ LocationUtils:getCityName: Can't get cityName (Geocoder): " + e.getMessage());
            }
            catch (IOException error) {
                EDebug.l("@ LocationUtils:getCityName: Can't get cityName (Geocoder): " + error.getMessage());
            }
        }

        return cityName;
    }

    /**
     * Returns the country code from the Geocoder, falling back to the network country of the TelephonyManager.
     */
    public static String getCountryCode(Context context, Location location) {
        // Stays null until either the geocoder or the telephony fallback supplies a value, so null
        // at the end means both sources failed.
        String countryCode = null;
        try {
            if (location != null) {
                try {
                    EDebug.l("LocationUtils::getCountryCode(): Location -> " + location);
                    Geocoder gCoder = new Geocoder(context, Locale.US);
                    List<Address> addresses = gCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        // The geocoder code is kept only if it has one or two characters and is
                        // not all digits: "US" passes, while "USA" or "840" leave countryCode null
                        // so the telephony fallback runs. A null code throws NullPointerException
                        // here, which the catch below turns into the same fallback.
                        String geocoderCode = addresses.get(0).getCountryCode();
                        // accept only short, non-numeric codes
                        if (!geocoderCode.isEmpty() && geocoderCode.length() <= 2 && !TextUtils.isDigitsOnly(geocoderCode)) {
                            countryCode = geocoderCode;
                        }
                        EDebug.l("LocationUtils::getCountryCode(): Geocoder countryCode -> " + countryCode);
                    }
                }
                catch (NullPointerException | IOException e) {
                    EDebug.l("@ LocationUtils::getCountryCode(): Can't get countryCode (Geocoder): " + e.getMessage());
                }
            }
            // Runs both when no location was given and when the geocoder produced nothing usable.
            if (countryCode == null) {
                TelephonyManager manager = SubscriptionHelper.getInstance().getTelephonyManager(context);
                if (manager != null) {
                    // The network ISO code is upper-cased to match the geocoder's form, e.g. "de"
                    // becomes "DE"; it can be an empty string when the device has no registered
                    // network.
                    countryCode = manager.getNetworkCountryIso().toUpperCase();
                }
                EDebug.l("LocationUtils::getCountryCode(): TelephonyManager countryCode -> " + countryCode);
            }
        } catch (Throwable error) {
            // Any other failure, such as from the telephony lookup, is logged and the method still
            // returns whatever countryCode held at that point.
            EDebug.l(error);
        }
        return countryCode;
    }

    /**
     * True only when the fix is strictly better than acc meters and strictly younger than maxTime
     * milliseconds. Example: acc 50, maxTime 60000, a 30 m fix taken 20 s ago gives true; the same
     * fix at exactly 50 m gives false.
     */
    public static boolean isLocationAccurateAndRecent(Location l, int acc, long maxTime) {
        if (l == null) return false;
        // The monotonic elapsed-realtime clock is preferred because wall-clock changes do not
        // affect it; when the fix carries no nanos value (0), the age falls back to current time
        // minus getTime().
        long elapsedRealtimeFix = l.getElapsedRealtimeNanos() != 0
                ? TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS)
                : System.currentTimeMillis() - l.getTime();
        return (l.getAccuracy() < acc && elapsedRealtimeFix < maxTime);
    }

    /**
     * Looks up the cached fix for the current gateway MAC. It returns null when there is no
     * gateway, no row, a row marked IGNORE, or any exception.
     */
    public static Location getLastStoredLocation(Context context) {
        Location location = null;
        String BSSID;

        try {
            context = context.getApplicationContext();
            // The gateway MAC is the table key; without one there is nothing to look up.
            BSSID = NetworkUtils.getGatewayMac(context);
            if (BSSID == null){
                return null;
            }
            MLSData data = AppDatabase.getInstance(context).mlsDataDao().findByKey(BSSID);
            if (data != null){
                location = convertJsonToLocation(data.loc);
                // A row whose provider reads IGNORE in any letter case marks this access point as
                // unreliable, so it never yields a location.
                if (location != null && location.getProvider().toUpperCase().contentEquals("IGNORE")){
                    return null;
                }
            }

        } catch (Exception error){
            // Database or JSON failures are logged and reported to the caller as no location.
            EDebug.l(error);
            return null;
        }

        return location;
    }

    /**
     * Caches a good enough fix under the current gateway MAC. A first fix is stored with a _DB
     * provider suffix; a later fix that lands in a different rounded position replaces the row
     * with one marked IGNORE, which blocks that access point from then on.
     */
    public static void storeWifiLocation(Context context, Location location) {
        try {
            if (location == null || context == null) {
                EDebug.l("@ LocationUtils::storeWifiLocation(): location || context == null");
                return;
            }
            // Configured accuracy limit in meters. Example: with a limit of 100, a 150 m fix is
            // rejected here and nothing is written.
            int oldLocAccMeters = ConfigManager.getInstance(context.getApplicationContext()).getWifiLocationMaxAccuracy();
            if (location.getAccuracy() > oldLocAccMeters){
                EDebug.l("! LocationUtils::storeWifiLocation(): location accurate not valid");
                return;
            }

            // Set when the stored and new positions disagree; it decides whether the row is
            // written as IGNORE or as a normal cached fix.
            boolean needToMark = false;
            //get BSSID
            String BSSID = NetworkUtils.getGatewayMac(context);

            // Without a gateway MAC there is no key to store under.
            if (BSSID == null){
                return;
            }

            //check if it is a new location
            //then compare accuracy and store if needed
            AppDatabase db = AppDatabase.getInstance(context);
            MLSData data = db.mlsDataDao().findByKey(BSSID);
            // An existing row is never overwritten with a plain fix: the method either returns or
            // writes an IGNORE marker.
            if (data != null){ //BSSID already stored, compare locations
                Location oldLocation = convertJsonToLocation(data.loc);
                // convertJsonToLocation returns null only for a null or empty string, so this
                // catches a row with no stored JSON.
                if (oldLocation == null){
                    return;
                } else if (oldLocation.getProvider().toUpperCase().contentEquals("IGNORE")){
                    EDebug.l("LocationUtils::storeWifiLocation(): BSSID marked IGNORE");
                    return;
                } else if (location.getAccuracy() <= oldLocAccMeters) {
                    // Coordinates are compared at two decimal places. Example: old 45.123/7.651
                    // rounds to 45.12/7.65, new 45.128/7.651 rounds to 45.13/7.65; the latitudes
                    // differ, so the row becomes IGNORE.
                    double lat1 = NetworkUtils.roundDouble(oldLocation.getLatitude(), 2);
                    double lng1 = NetworkUtils.roundDouble(oldLocation.getLongitude(), 2);
                    double lat2 = NetworkUtils.roundDouble(location.getLatitude(), 2);
                    double lng2 = NetworkUtils.roundDouble(location.getLongitude(), 2);
                    // Matching rounded coordinates leave needToMark false, so the same position is
                    // rewritten as a normal cached fix.
                    needToMark = (lat1 != lat2) || (lng1 != lng2);
                    EDebug.l("lat1 -> " + lat1 + " | lng1 -> " + lng1 + " | lat2 -> " + lat2 + " | lng2 -> " + lng2);
                } else {
                    EDebug.l("! LocationUtils::storeWifiLocation(): accurate location already stored in DB");
                    return;
                }
            }

            //prepare current location
            Location loc = new Location(location);
            // The copy made just above keeps these provider changes away from the caller's object.
            if (needToMark) {
                loc.setProvider("IGNORE");
                EDebug.l("! LocationUtils::storeWifiLocation(): MARKED IGNORE");
            } else {
                String provider = loc.getProvider();
                // The suffix is added once, e.g. "fused" becomes "fused_DB"; the check is
                // case-sensitive, so a provider already containing "DB" is left unchanged.
                if (!provider.contains("DB")){
                    loc.setProvider(provider + "_DB");
                }
            }

            //insert into db
            MLSData newData = new MLSData();
            {
                // The row key is the gateway MAC and the value is the JSON from
                // convertLocationToJson, which getLastStoredLocation parses back.
                newData.key = BSSID;
                newData.loc = convertLocationToJson(loc).toString();
            }
            db.mlsDataDao().insert(new MLSData[]{newData});
            EDebug.l("LocationUtils::storeWifiLocation(): inserted new Location for current BSSID -> " + newData.key + " | Location -> " + newData.loc);
        }

        catch (Exception error){
            // Any failure is logged and the row is simply not written; callers get no signal.
            EDebug.l(error);
        }
    }

    /**
     * Rebuilds a Location from the JSON written by convertLocationToJson. Each key is optional,
     * and keys it does not read, such as Altitude, are ignored.
     */
    public static Location convertJsonToLocation(String jsonStr){
        if (jsonStr == null || jsonStr.isEmpty()) {
            EDebug.l("LocationUtils::convertJson2Location:: jsonStr == null");
            return null;
        }
        // Starting from provider "NONE" means any non-empty input returns a non-null Location,
        // even malformed JSON, which just leaves all fields at their defaults.
        Location location = new Location("NONE");
        try {
            JSONObject jObj = new JSONObject(jsonStr);
            if (jObj.has("Provider")) {
                location.setProvider(jObj.getString("Provider"));
            }
            if(jObj.has("Time")) {
                location.setTime(jObj.getLong("Time"));
            }
            if(jObj.has("Latitude")) {
                location.setLatitude(jObj.getDouble("Latitude"));
            }
            if(jObj.has("Longitude")) {
                location.setLongitude(jObj.getDouble("Longitude"));
            }
            if(jObj.has("Accuracy")) {
                location.setAccuracy((float)jObj.getDouble("Accuracy"));
            }
            if(jObj.has("Speed")) {
                location.setSpeed((float)jObj.getDouble("Speed"));
            }
            if(jObj.has("SpeedAccMps")) {
                location.setSpeedAccuracyMetersPerSecond((float)jObj.getDouble("SpeedAccMps"));
            }
            if(jObj.has("ElapsedRealtimeNanos")) {
                location.setElapsedRealtimeNanos(jObj.getLong("ElapsedRealtimeNanos"));
            }
        }
        catch (Exception error) {
            // Fields parsed before the failing key keep their values, so a partly filled Location
            // is returned.
            EDebug.l(error);
        }
        return location;
    }


    /**
     * Only ConnectionResult.SUCCESS counts; any other status, such as a required update, returns
     * false.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * Builds a single pipe-separated line, e.g. "Time: 1000 | Latitude: 45.1 | Longitude: 7.6 |
     * Accuracy: 20.0 | Provider: gps | Speed: 0.0 | SpeedAccuracyMetersPerSecond: 0.0".
     */
    public static String convertLocationToString(Location location) {
        if (location == null) {
            EDebug.l("LocationUtils::convertLocation2String:: location == null");
            return null;
        }
        String result = "Time: " + location.getTime() +
                " | Latitude: " + location.getLatitude() +
                " | Longitude: " + location.getLongitude() +
                " | Accuracy: " + location.getAccuracy() +
                " | Provider: " + location.getProvider() +
        " | Speed: " + location.getSpeed() + " | ";
        result += "SpeedAccuracyMetersPerSecond: " + location.getSpeedAccuracyMetersPerSecond();
        return result;
    }

    /**
     * Serialises the subset of fields that convertJsonToLocation can read back, plus Altitude. It
     * returns null only for a null location; if a put fails, the partly filled object is still
     * returned.
     */
    public static JSONObject convertLocationToJson(Location location) {
        if (location == null) {
            return null;
        }
        //Save only needed values
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("Time", location.getTime());
            // Latitude and longitude are rounded to five decimals; accuracy is rounded to two, and
            // speed and speed accuracy to four.
            jObj.put("Latitude", NetworkUtils.roundDouble(location.getLatitude(), 5));
            jObj.put("Longitude", NetworkUtils.roundDouble(location.getLongitude(), 5));
            jObj.put("Accuracy", NetworkUtils.roundDouble(location.getAccuracy(), 2));
            jObj.put("Provider", location.getProvider());
            jObj.put("Speed", NetworkUtils.roundDouble(location.getSpeed(), 4));
            // Altitude is written only when the fix has one and it is non-zero, so a real altitude
            // of 0 m is dropped.
            if (location.hasAltitude() && location.getAltitude() != 0) {
                jObj.put("Altitude", NetworkUtils.roundDouble(location.getAltitude(), 2));
            }
            // Kept so that isLocationAccurateAndRecent can use the monotonic clock on restored
            // fixes.
            jObj.put("ElapsedRealtimeNanos", location.getElapsedRealtimeNanos());
            jObj.put("SpeedAccMps", NetworkUtils.roundDouble(location.getSpeedAccuracyMetersPerSecond(), 4));
        } catch (Exception error) {
            EDebug.l(error);
        }
        return jObj;
    }

    /**
     * True when either GPS or the network provider is enabled. If the manager is missing, both
     * checks fail with a caught exception and the result is false.
     */
    public static boolean isLocationEnabled(Context context){
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            // Each provider is checked in its own try, so an exception for one does not hide the
            // answer for the other.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ignored) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ignored) {}

        return (gps_enabled || network_enabled);
    }

    /**
     * Requires both fine and coarse permission, stricter than getLastKnownLocation, which needs
     * only one of them.
     */
    public static boolean hasLocationPermission(Context context) {
        return
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks a remote service for a position built from a Wi-Fi scan. At most one request per 30
     * minutes is made unless the flag is true; inside the window the cached fix is returned. It
     * blocks for about five seconds and returns null on any failure.
     */
    public static Location getMLSLocation(Context context, boolean shouldWeIgnoreLastRunRestriction) {
        try {
                        //prevent ANRs
            if (Looper.myLooper() == Looper.getMainLooper()){
                EDebug.l("@ LocationUtils::getMLSLocation: MAIN THREAD");
                return null;
            }

            // Application context is used for ConfigManager, the Wi-Fi service and the HTTP call.
            context = context.getApplicationContext();

            //check: 1 request per 30 minutes only
            String jsonPref = ConfigManager.getInstance(context).getLastMLSLocationJson();
            EDebug.l("==== MLS PREF =====");
            EDebug.l(jsonPref);
            // A null or empty preference gives null here, so the first ever call always goes to
            // the network.
            Location prefLocation = convertJsonToLocation(jsonPref);
            // 30*60*1000 is 1,800,000 ms. Example: a cached fix stamped 10 minutes ago is returned
            // unchanged; one from 40 minutes ago triggers a new request.
            if ( !shouldWeIgnoreLastRunRestriction &&  prefLocation != null && prefLocation.getTime() > System.currentTimeMillis() - 30*60*1000){
                EDebug.l("! LocationUtils::getMLSLocation: 1 request per 30 minutes");
                return prefLocation;
            }

            WifiManager mng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // startScan only starts the scan; results arrive later, which is why a fixed wait
            // follows.
            mng.startScan();
            long initTime = System.currentTimeMillis();
            // The wait is a fixed five seconds from now, whether or not the scan finishes earlier.
            long endTime = initTime + 5000;
            //sync wait
            while (System.currentTimeMillis() < endTime){
                // About five one-second sleeps, each logged; this is the blocking part that the
                // main-thread check guards against.
                NetworkUtils.sleep(1000);
                EDebug.l("LocationUtils::getMLSLocation::Scanning Wifi networks...");
            }
            JSONArray wifiAccFinal = new JSONArray();

            try {
                List<ScanResult> scanResults = mng.getScanResults();
                // With no visible access points, no request is sent.
                if (scanResults.isEmpty()) {
                    EDebug.l("@ LocationUtils::getMLSLocation:: empty ScanResults list");
                    return null;
                }

                // Each access point becomes {"macAddress": BSSID, "signalStrength": level in dBm}.
                for (ScanResult result : mng.getScanResults()) {
                    JSONObject item = new JSONObject();
                    item.put("macAddress", result.BSSID);
                    item.put("signalStrength", result.level);
                    wifiAccFinal.put(item);
                }
            } catch (Exception error) {
                // A failure while building the list is logged, and the request still goes out with
                // the entries added so far.
                EDebug.l(error);
            }

            JSONObject object = new JSONObject();
            // The request body is {"wifiAccessPoints": [...]}.
            object.put("wifiAccessPoints", wifiAccFinal);

            EDebug.l("LocationUtils::getMLSLocation JSON -> " + object);

            // HttpClient sends the request synchronously on this thread; the response is checked
            // for null and for status 200.
            HttpResponse response = HttpClient.getInstance().requestMLSLocation(context, object.toString());

            EDebug.l("LocationUtils::getMLSLocation:: response => " + response);

            if (response == null){
                EDebug.l("@ LocationUtils::getMLSLocation:: response == null");
                return null;
            }  else if (response.getCode() != 200){
                EDebug.l("@ LocationUtils::getMLSLocation:: response.code = " + response.getCode());
                return null;
            }
            String responseStr = response.getBody();
            JSONObject jObj = new JSONObject(responseStr);
            //if success
            double lat = jObj.getJSONObject("location").getDouble("lat");
            double lng = jObj.getJSONObject("location").getDouble("lng");
            double accuracy = jObj.getDouble("accuracy");

            // The provider name "MLS" is what a cached copy of this fix reports later.
            Location wifiLocation = new Location("MLS");
            wifiLocation.setAccuracy((float) accuracy);
            wifiLocation.setLatitude(lat);
            wifiLocation.setLongitude(lng);
            wifiLocation.setTime(System.currentTimeMillis());
            // Both clocks are set, so age checks on this fix use the monotonic value.
            wifiLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

            //store to prefs
            String jStr = convertLocationToJson(wifiLocation).toString();
            // Writing the fix here starts the 30-minute window that the preference check above
            // enforces.
            ConfigManager.getInstance(context).setLastMLSLocationJson(jStr);

            return wifiLocation;
        } catch (Exception error) {
            EDebug.l(error);
        }
        return null;
    }

    /**
     * Returns the most accurate last known location of all LocationManager providers.
     * @param context
     * @return
     */
    public static Location getLastKnownLocation(Context context) {
        // Returns null only when both fine and coarse permission are missing; one of them is
        // enough to continue.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null) return null;
        // All providers are queried, including disabled ones; those usually give null and are
        // skipped below.
        List<String> providers = mLocationManager.getAllProviders();
        ArrayList<Location> locations = new ArrayList<>();
        for (String provider : providers) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            locations.add(location);
        }
        Location bestLocation = null;
        for (Location location : locations) {
            if (location == null) continue;
            // A smaller accuracy radius wins, and ties keep the earlier provider. Example: gps at
            // 12 m and network at 40 m gives the gps fix.
            if (bestLocation == null || bestLocation.getAccuracy() > location.getAccuracy()) {
                // Found best last known location
                bestLocation = location;
            }
        }
        return bestLocation;
    }

    /**
     * Asynchronous methods, using a listener return their results.
     * This method will make sure to collect a location result. (GMS/Traditional).
     * It may return a null Location, if no providers are functional at the time.
     * @param context
     */
    public static void requestAsyncOneTimeLocation(final Context context, final LocationResultListener listener) {
        // Logs which caller asked, using a stack-trace entry from NetworkUtils.
        EDebug.l("LocationUtils::requestAsyncOneTimeLocation(): caller -> " + NetworkUtils.getStackTraceEntry(4));
        try {
            // With Play services, a live one-time request goes through the factory helper; without
            // them, only last-known fixes are used.
            if (isGooglePlayServicesAvailable(context)) {
                // The primary helper is created on every call, and its callback wraps the caller's
                // listener.
                final LocationHelper helper = LocationHelperFactory.createHelper(context);
                helper.requestOneTimeLocation(new LocationResultListener() {
                    @Override
                    public void onLocation(Location location) {
                        EDebug.l("LocationUtils:requestAsyncOneTimeLocation:onNewLocation: " + helper.getType() + " | " + location);
                        listener.onLocation(location);
                    }

                    @Override
                    public void onFailed(String failMessage) {
                        EDebug.l("LocationUtils:requestAsyncOneTimeLocation:onFailed: " + helper.getType() + " | " + failMessage);
                        // The fallback helper is created only after the primary one fails, and its
                        // result or failure is passed straight to the caller.
                        final LocationHelper fallbackLocationHelper = LocationHelperFactory.createFallback(context);

                        if (fallbackLocationHelper == null) {
                            EDebug.l("LocationUtils:requestAsyncOneTimeLocation:onFailed: fallbackLocationHelper == null");
                            // Without a fallback, the primary failure message reaches the caller
                            // unchanged.
                            listener.onFailed(failMessage);
                        } else {
                            fallbackLocationHelper.requestOneTimeLocation(new LocationResultListener() {
                                @Override
                                public void onLocation(Location location) {
                                    EDebug.l("LocationUtils:requestAsyncOneTimeLocation:onNewLocation:fallbackLocationHelper - "
                                            + fallbackLocationHelper.getType() + " | " + location);
                                    listener.onLocation(location);
                                }

                                @Override
                                public void onFailed(String failMessage) {
                                    EDebug.l("LocationUtils:requestAsyncOneTimeLocation:onFailed:fallbackLocationHelper - "
                                            + fallbackLocationHelper.getType() + " | " + failMessage);
                                    listener.onFailed(failMessage);
                                }
                            });
                        }
                    }
                });
            } else {
                // Uses the same best-accuracy selection as getLastKnownLocation, but with no
                // permission check; a SecurityException is caught below and reported through
                // onFailed.
                LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // If the manager is null, the listener receives no callback at all.
                if (mLocationManager != null) {
                    List<String> providers = mLocationManager.getAllProviders();
                    ArrayList<Location> locations = new ArrayList<>();
                    for (String provider : providers) {
                        Location location = mLocationManager.getLastKnownLocation(provider);
                        locations.add(location);
                    }
                    Location bestLocation = null;
                    for (Location location : locations) {
                        if (location == null) continue;
                        if (bestLocation == null || bestLocation.getAccuracy() > location.getAccuracy()) {
                            // Found best last known location
                            bestLocation = location;
                        }
                    }
                    // bestLocation can be null here when no provider has a last-known fix, so the
                    // listener must accept null.
                    listener.onLocation(bestLocation);
                }
            }
        } catch (Exception error) {
            EDebug.l(error);
            // Any exception thrown during setup reaches the caller as onFailed with a "FATAL
            // ERROR: " prefix.
            listener.onFailed("FATAL ERROR: " + error.getMessage());
        }
    }

    /**
     * Requests a location update from available providers.
     * The first one to get a location will be returned.
     * @param context
     * @param maxWaitTimeMillis
     * @return
     */
    public static Location requestSyncOneTimeLocation(final Context context, long maxWaitTimeMillis) {
        // Same request with no progress reporting.
        EDebug.l("LocationUtils::requestSyncOneTimeLocation(): caller -> " + NetworkUtils.getStackTraceEntry(4));
        return requestSyncOneTimeLocationWithProgress(context, maxWaitTimeMillis, null);
    }

    /**
     * Requests a location update from available providers.
     * Also provides progress status via the listener.
     * @param context
     * @param maxWaitTimeMillis
     * @param listener
     * @return
     */
    public static Location requestSyncOneTimeLocationWithProgress(final Context context, final long maxWaitTimeMillis,
                                                                  final LocationListener2 listener) {
        // Tries the primary helper, then the fallback, each for up to maxWaitTimeMillis, and
        // returns the first fix. The total wait can reach twice that value.
        EDebug.l("LocationUtils::requestSyncOneTimeLocation(): caller -> " + NetworkUtils.getStackTraceEntry(4));
        // The helpers' callbacks must run on another thread while this one sleeps, so blocking the
        // main thread here is refused with null.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()){
            EDebug.l("@ LocationUtils::requestSyncOneTimeLocation(): UI THREAD call! Prevent ANRs.");
            return null;
        }
        // Primary first, fallback second; either may be null and is then skipped.
        final LocationHelper[] helpers = new LocationHelper[]{LocationHelperFactory.createHelper(context), LocationHelperFactory.createFallback(context)};
        // The doubled budget only scales the progress percentage; each helper still waits at most
        // maxWaitTimeMillis.
        final long maxWait = maxWaitTimeMillis * helpers.length;
        long postingTime = System.currentTimeMillis();
        // One-element arrays let the anonymous callbacks write results that this thread polls.
        final Location[] location = {null};
        for (final LocationHelper helper : helpers) {
            if (helper == null) continue;
            // Reset for each helper, so only the current helper's failure cuts its own wait short.
            final boolean[] helperResult = {false};
            helper.requestOneTimeLocation(new LocationResultListener() {
                @Override
                public void onLocation(Location loc) {
                    EDebug.l("LocationUtils:requestSyncOneTimeLocation:onNewLocation: " + helper.getType() + " | " + loc);
                    location[0] = loc;
                }

                @Override
                public void onFailed(String failMessage) {
                    EDebug.l("@ LocationUtils:requestSyncOneTimeLocation:onFailed: " + helper.getType() + " | " + failMessage);
                    helperResult[0] = true;
                }
            });

            // Note: current thread should NOT be the UI thread,
            // or it will block us from receiving the results.
            for (int i = 0; i < maxWaitTimeMillis / 100; i++) {
                // Polls every 100 ms. Example: maxWaitTimeMillis 10000 gives up to 100 polls,
                // about 10 s; a value below 100 gives no polls, so only a fix delivered during the
                // request call is returned.
                if (location[0] != null || helperResult[0]) break;
                NetworkUtils.sleep(100);
                if (listener != null) {
                    // Elapsed time since the first request over the doubled budget. Example: with
                    // 10000 and 5 s elapsed, 5000/20000 gives 25; the value is capped at 100.
                    int progress = (int) ((System.currentTimeMillis() - postingTime) * 1.0 / maxWait * 100);
                    listener.onProgress(progress > 100 ? 100 : progress);
                }
            }
            // After a timeout or failure, the loop moves to the next helper. location[0] is
            // shared, so a late fix from the first helper can still end the fallback's wait.
            if (location[0] != null) {
                if (listener != null) listener.onProgress(100);
                return location[0];
            }
        }

        // Reached when neither helper produced a fix in time.
        return null;
    }

    /**
     * Progress callback for the sync request; values run from 0 to 100 and are reported after each
     * 100 ms poll.
     */
    public interface LocationListener2 {
        void onProgress(int percent); //0 - 100
    }

}
