/*
 * Chooses a speed-test server. It fetches the candidate list from the servers API, measures
 * latency to each server and keeps the lowest. It then tags that server with the cellular operator
 * name and, for one domain family, a city and country read from the host's trace endpoint.
 * fetchServers and requestServer build the same request URL: the first returns the raw response,
 * the second passes it on to selectServer. All methods are static and share no state, and
 * exceptions in the network calls end in null returns or leave fields as they were.
 */
package com.bradania.android.sdk.transfer;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.Model.Client;
import com.bradania.android.sdk.Public.Model.Location;
import com.bradania.android.sdk.Public.Model.UserObject;
import com.bradania.android.sdk.Public.Model.UserObjectWrapper;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.api.ApiClient;
import com.bradania.android.sdk.job.ColoMappings;
import com.bradania.android.sdk.models.config.ConfigProvider;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.module.SubscriptionHelper;
import com.bradania.android.sdk.network.ConfigLoader;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.LatencyMeasurer;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

public class ServerSelector {

    /** Select server and set ISP value from cellular
     * */
    public static Server selectServer(Context appContext, List<Server> availableServers){

        // May be null when no server gave a usable latency; the following steps check for that.
        Server foundServer = pickFastest(availableServers);

        // UserISP is overwritten only off Wi-Fi, with the operator name from the default
        // subscription's TelephonyManager.
        if(!NetworkUtils.isWifiConnected(appContext)){
            TelephonyManager manager = SubscriptionHelper.getInstance().getDefaultTelephonyManager(appContext);
            if(manager != null && foundServer != null) {
                String simNetworkOperatorName = manager.getNetworkOperatorName();
                foundServer.UserISP = simNetworkOperatorName;
            }
        }

        // The location lookup is another blocking request, made only for domains containing
        // loadingtest.com.
        if(foundServer != null && foundServer.Domain.contains("loadingtest.com")){
            fillLocation(foundServer);
        }

        return foundServer;
    }

    /** Select the server with the minimum latency
     * */
    public static Server pickFastest(List<Server> availableServers){

        Server foundServer = null;
        // A server must measure strictly below 100000 to be chosen, and ties keep the earlier one;
        // e.g. latencies 0, 50, 30 skip the first and end on the third. An empty list, or none
        // below the bound, gives null.
        long latency = 100000;

        for(Server server : availableServers){

            long thisLatency = LatencyMeasurer.measureLatency(server.Domain);

            // Zero or negative results count as failed measurements and are skipped.
            if(thisLatency <= 0)
                continue;

            if(thisLatency < latency){
                latency = thisLatency;
                foundServer = server;
            }

        }

        return foundServer;
    }

    /** Fetch the list of available servers from API
     * */
    public static Response<List<Server>> fetchServers(Context appContext) {

        // Servers URL from the settings, overridden by the config provider when it has one
        String serversUrl = AppSettings.getInstance(appContext).getServersUrl();
        ConfigProvider configProvider = ConfigLoader.loadConfig(appContext, null);
        if (configProvider != null && configProvider.getServersUrl(appContext) != null) {
            serversUrl = configProvider.getServersUrl(appContext);
        }

        UserObjectWrapper userObjectWrapper
                = new UserObjectWrapper(
                new UserObject(
                        ConfigManager.getInstance(appContext).getUserId(),
                        new Client(AppSettings.clientInfo),
                        new Location(appContext)
                )
        );

        // The query string begins here with '?'; mnc is then appended with '&'.
        serversUrl += "?packageName=" + appContext.getPackageName();

        TelephonyManager manager = SubscriptionHelper.getInstance().getDefaultTelephonyManager(appContext);
        String networkOperator = "";
        if(manager != null){
            // getNetworkOperator gives the numeric MCC+MNC of the registered network; it is sent
            // only when non-empty.
            networkOperator = manager.getNetworkOperator();
            if(networkOperator != null && !networkOperator.isEmpty()){
                serversUrl += "&mnc=" + networkOperator;
            }
        }

        try {
            // execute runs the call synchronously on the calling thread; an unsuccessful HTTP
            // status is still returned, while any thrown exception leads to null.
            Response<List<Server>> response = ApiClient.getInstance().service.getServers(serversUrl, userObjectWrapper).execute();
            return response;
        } catch (Exception e) {
        }
        return null;
    }

    /** Request new servers from API and select the speediest one
     * */
    public static Server requestServer(Context appContext) {

        // Servers URL from the settings, overridden by the config provider when it has one
        String serversUrl = AppSettings.getInstance(appContext).getServersUrl();
        ConfigProvider configProvider = ConfigLoader.loadConfig(appContext, null);
        if (configProvider != null && configProvider.getServersUrl(appContext) != null) {
            serversUrl = configProvider.getServersUrl(appContext);
        }

        UserObjectWrapper userObjectWrapper
                = new UserObjectWrapper(
                new UserObject(
                        ConfigManager.getInstance(appContext).getUserId(),
                        new Client(AppSettings.clientInfo),
                        new Location(appContext)
                )
        );

        serversUrl += "?packageName=" + appContext.getPackageName();

        TelephonyManager manager = SubscriptionHelper.getInstance().getDefaultTelephonyManager(appContext);
        String networkOperator = "";
        if(manager != null){
            networkOperator = manager.getNetworkOperator();
            if(networkOperator != null && !networkOperator.isEmpty()){
                serversUrl += "&mnc=" + networkOperator;
            }
        }

        try {
            Response<List<Server>> response = ApiClient.getInstance().service.getServers(serversUrl, userObjectWrapper).execute();

            // A successful response goes through selectServer, so the result can still be null if
            // no server measured below the bound.
            if(response.isSuccessful()) {
                return selectServer(appContext, response.body());
            }
            else {
                String errorBody = response.errorBody().string();
                // An error body mentioning an ISP mismatch returns a new Server with default
                // fields, distinct from the null returned for every other failure.
                if (errorBody.contains("ISP mismatch")) {
                    Server dummyServer = new Server();
                    return dummyServer;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static void fillLocation(Server server){
        try {

            // The trace endpoint answers with plain text, one key=value pair per line.
            Call<String> call = ApiClient.getInstance().service.getTrace("https://" + server.Domain + "/cdn-cgi/trace");

            Response<String> result = call.execute();
            String res = result.body();

            Map<String, String> data = new HashMap<String, String>();

            Pattern p = Pattern.compile("\\r?\\n");
            String[] pairs = p.split(res);
            for (String pair : pairs) {
                // A line is kept only when splitting on '=' gives exactly two parts, so 'colo=ABC'
                // maps colo to ABC while a value containing '=' is dropped.
                String[] kv = pair.split("=");

                if(kv.length == 2) {
                    data.put(kv[0], kv[1]);
                }
            }

            if(data != null && data.containsKey("colo")) {

                String colo = data.get("colo");

                // An unknown colo gives a null city, which is still stored.
                String city = ColoMappings.cities.get(colo);

                server.location.City = city;

                String country_code = ColoMappings.countryCodes.get(colo);

                // A null country code makes the Locale constructor throw; the catch then leaves
                // Country and CountryCode as they were, with City already replaced.
                Locale locale = new Locale("", country_code);

                // The country name is given in English whatever the device locale, e.g. code 'FR'
                // gives 'France'.
                String country = locale.getDisplayCountry(new Locale("en"));

                server.location.Country = country;

                server.location.CountryCode = country_code;

            }

        } catch (Exception e) {

        }
    }

}
