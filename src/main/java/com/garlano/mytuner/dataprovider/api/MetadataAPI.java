/*
 * Fetches metadata for one radio from a remote service through Retrofit and OkHttp, and signs each
 * outgoing request with an HMAC. init must run first: it stores the key, builds the shared HTTP
 * client with a signing network interceptor and a disk cache, then creates the Retrofit service;
 * until then getMetadataForRadio returns null. A lookup blocks for up to 30 seconds on the
 * returned future. The interceptor reads the app codename from the query and the device token from
 * a header, signs them together with the request path and query into an Authorization header, and
 * strips the token header before the request leaves.
 */
package com.garlano.mytuner.dataprovider.api;

import android.content.Context;
import android.util.Base64;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.guava.GuavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

@SuppressWarnings("WeakerAccess")
public class MetadataAPI {

    private static final String RETROFIT_HEADER_DEVICE_TOKEN = "X-DeviceToken";
    private static final String RETROFIT_QUERY_APP_CODENAME = "app_codename";
    private static final String USER_AGENT = "myTuner - Android";

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes of on-disk HTTP cache in the "http" folder under the app
     * cache directory.
     */
    private static final long CACHE_SIZE = 10L*1024L*1024L;

    /**
     * Upper bound a caller of getMetadataForRadio waits; once it passes, the call gives null.
     */
    private static final int NETWORK_TIMEOUT_SECONDS = 30;

    private static OkHttpClient sHttpClient;

    /**
     * Set by init before the HTTP client exists, so the interceptor never runs without it; shared
     * by every request.
     */
    private static byte[] METADATA_HMAC_KEY;
    /** Default base URL; the system property "mytuner.metadata.url" points the API elsewhere. */
    private static final String METADATA_API_BASE_URL = "http://127.0.0.1:18090/api/";

    // region Service interfaces

    public interface MyTunerMetadataApiService {

        /**
         * The deviceToken header exists only so the interceptor can read it; the interceptor
         * removes it before sending and carries the token inside the Authorization header instead.
         */
        @GET("v1/metadata-api/apps/metadata")
        ListenableFuture<APIResponse.Metadata> getMetadataForRadio(
            @Query(RETROFIT_QUERY_APP_CODENAME) String appCodename,
            @Query("radio_ids") String radioIds,
            @Query("time") long nowTimestamp,
            @Header(RETROFIT_HEADER_DEVICE_TOKEN) String deviceToken
        );
    }

    private static MyTunerMetadataApiService sMyTunerMetadataApiService;

    // endregion

    // region Service initialization

    public static void init(Context context, String hmacKey) {
        // Stored before the client is built because the interceptor reads it on every request.
        METADATA_HMAC_KEY = hmacKey.getBytes(StandardCharsets.UTF_8);

        // Setup Interceptors

        sHttpClient = new OkHttpClient.Builder()
            .addNetworkInterceptor(new AuthInterceptorMetadata())
            .cache(new Cache(new File(context.getCacheDir(), "http"), CACHE_SIZE))
            .build();

        // Setup ApiServices
        sMyTunerMetadataApiService = new Retrofit.Builder()
            .baseUrl(System.getProperty("mytuner.metadata.url", METADATA_API_BASE_URL))
            .client(sHttpClient)
            .addCallAdapterFactory(GuavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MyTunerMetadataApiService.class);
    }

    // endregion

    // region Public API

    public static APIResponse.RadioMetadata getMetadataForRadio(String appCodename, long radioId, long timestamp, String deviceToken) {
        // Returns null rather than throwing when init has not run.
        if (sMyTunerMetadataApiService == null || sHttpClient == null) {
            return null;
        }

        try {
            // Sends a single id as its decimal string; get blocks the calling thread for up to
            // NETWORK_TIMEOUT_SECONDS.
            final APIResponse.Metadata metadata = sMyTunerMetadataApiService.getMetadataForRadio(appCodename, String.valueOf(radioId), timestamp, deviceToken).get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (metadata == null) { return null; }

            final List<APIResponse.RadioMetadata> radioMetadataList = metadata.getRadiosMetadata();
            // A result comes back only when the error code is 0 and the list holds at least one
            // entry; then only the first entry is used, matching the single id sent.
            return metadata.getErrorCode() == 0 && radioMetadataList != null && !radioMetadataList.isEmpty()
                ? radioMetadataList.get(0)
                : null
            ;

        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Only a timeout prints a stack trace; interruption and execution failures fall
            // through to the null return without output.
            if (e instanceof TimeoutException) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // endregion

    // region Interceptors

    private static String calculateHmacHeader(String appCodename, String deviceToken, String path)
        throws NoSuchAlgorithmException, InvalidKeyException {

        // The payload is codename, token and path joined by colons, e.g. a, t and /api/x?y=1 give
        // "a:t:/api/x?y=1". Since getFile includes the query string, the signature also covers
        // radio_ids and time.
        final String payload = appCodename + ":" + deviceToken + ":" + path;
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(METADATA_HMAC_KEY, mac.getAlgorithm()));

        // NO_PADDING | NO_WRAP | URL_SAFE yields one line that uses - and _ and has no trailing =,
        // so a 32-byte SHA-256 digest becomes 43 characters instead of 44.
        final byte[] hmacHeader = Base64.encode(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        // The header carries codename and token alongside the signature, in the same
        // colon-separated order as the payload.
        return "HMAC " + appCodename + ":" + deviceToken + ":" + new String(hmacHeader, StandardCharsets.UTF_8);
    }

    /**
     * Registered as a network interceptor, so it runs for requests that reach the network, not for
     * responses served from the cache.
     */
    public static class AuthInterceptorMetadata implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            final Request request = chain.request();

            // If the query parameter or the header is absent these are null, and the concatenation
            // in calculateHmacHeader writes them as the text "null".
            final String appCodename = request.url().queryParameter(RETROFIT_QUERY_APP_CODENAME);
            final String path = request.url().url().getFile();
            final String deviceToken = request.header(RETROFIT_HEADER_DEVICE_TOKEN);
            try {
                final String hmacHeader = calculateHmacHeader(appCodename, deviceToken, path);
                final Request newRequest = request.newBuilder()
                    .removeHeader(RETROFIT_HEADER_DEVICE_TOKEN)
                    .header("User-Agent", USER_AGENT)
                    .header("Authorization", hmacHeader)
                    .header("Accept-Encoding", "gzip")
                    .build();
                // header() replaces any existing value of the same name instead of adding a second
                // one.
                return chain.proceed(newRequest);

            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                // Crypto setup failures surface as an IOException. OkHttp treats that as a failed
                // call, so the future fails and getMetadataForRadio returns null.
                throw new IOException("Could not calculate HMAC for request: " + path);
            }
        }
    }

    // endregion
}
