/*
 * Runs one HTTPS request described by a RequestData and turns the reply into an HttpResponse typed
 * by responseType. call() answers a body at or over MAX_REQUEST_SIZE with a built 413 response and
 * opens no connection. Other bodies go to execute(), which sets up a Firebase
 * Performance–instrumented connection, writes the body and reads the success or error stream
 * through readStream. It parses the body when one is present. execute reports or logs failures
 * instead of throwing them, so callers get null when the failure happens before a response is
 * built.
 */
package p.haeg.adapters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpRequestTask<T> implements CallableTask<HttpResponse<T>> {

    /**
     * Read once, when the class is initialized, from the remote config key "req_limit", with
     * 524288 (512 * 1024) as the default. Later config changes do not reach it.
     */
    public static final int MAX_REQUEST_SIZE = RemoteConfig.settings.getConfig().getInt("req_limit", 512 * 1024);

    /**
     * Each certificate check looks up the platform trust manager again through
     * platformTrustManager.
     */
    public TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
            platformTrustManager().checkClientTrusted(arg0, arg1);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
            platformTrustManager().checkServerTrusted(arg0, arg1);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }};

    @NonNull
    public final RequestData requestData;

    @Nullable
    public final Class<T> responseType;

    public HttpRequestTask(@NonNull RequestData requestData, @Nullable Class<T> responseType) {
        this.requestData = requestData;
        this.responseType = responseType;
    }

    // Certificate checks are delegated to the platform's default trust manager.
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            // Initializing the factory with a null KeyStore loads the system's default trust
            // material. The first X509TrustManager found is returned, and setup errors are
            // rethrown as CertificateException so callers deal with one exception type.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    @Nullable
    public final HttpResponse<T> execute(String requestBody) {
        String responseText;
        HttpsURLConnection connectionInstrumented = null;
        HttpsURLConnection urlConnection = null;
        HttpResponse<T> httpResponse = null;
        try {
            // Missing request data, URL or connection type goes to the generic catch, which
            // reports the error, and the method returns null.
            if (requestData == null || requestData.getUrl() == null || requestData.getConnectionType() == null) {
                throw new Exception();
            }

            // Both variables point to the same connection. A URL that does not open an
            // HttpsURLConnection fails this cast and ends in the generic catch.
            urlConnection = connectionInstrumented = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(requestData.getUrl()).openConnection());
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            // A chunk length of 0 lets HttpURLConnection choose its default chunk size, so the
            // body is streamed without a Content-Length header.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestMethod(requestData.getRequestMethod());

            if (requestData.getHeaders() != null) {
                Map<String, String> requestHeaders = requestData.getHeaders();
                for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (requestBody != null) {
                urlConnection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                // Only a non-null requestBody decides whether anything is written. For binary
                // requests the bytes come from getBodyBytes() instead of requestBody.
                wr.write(requestData.isBinaryBody() ? requestData.getBodyBytes().getBytes() : requestBody.getBytes());
                wr.flush();
            }

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            // Any 2xx code reads the input stream. Every other code reads the error stream.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < 300) {
                responseText = readStream(urlConnection.getInputStream());
            } else {
                responseText = readStream(urlConnection.getErrorStream());
            }

            // The error data from the request goes into the response, and the body is parsed only
            // when the response says it has one.
            httpResponse = new HttpResponse<>(responseCode, responseText, responseType, requestData.getErrorData());
            if (httpResponse.hasBody()) {
                httpResponse.parseBody();
            }

        } catch (Exception e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. If
            // parseBody throws, the response already built is still returned.
            ErrorReporter.INSTANCE.reportError(e, "saved_exception", ErrorType.SDK_EXCEPTION, "exception", null);
        } catch (OutOfMemoryError e) {
            Logger.log(e);
        } finally {
            // The connection is disconnected on success and on failure.
            if (connectionInstrumented != null) {
                connectionInstrumented.disconnect();
            }
        }

        return httpResponse;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HttpRequestTask<?> that = (HttpRequestTask<?>) o;

        // requestData is compared directly, while responseType is compared in a null-safe way.
        // hashCode uses the same two fields so equal tasks hash alike.
        return this.requestData.equals(that.requestData) && Objects.equals(this.responseType, that.responseType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(requestData, responseType);
    }

    public final String readStream(InputStream in) {
        BufferedReader reader = null;
        // Lines are joined without separators, so a reply of "a\nb" becomes "ab".
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            // A read error is logged, and the text gathered up to that point is returned.
            Logger.log(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.log(e);
                }
            }
        }
        return response.toString();
    }

    @Override
    public HttpResponse<T> call() throws Exception {
        String requestBody = requestData.getBodyText();
        // Compares the length in characters, not bytes. With the default limit, a body of 524288
        // characters gets 413, while one of 524287 goes on to execute.
        if (requestBody != null && requestBody.length() >= MAX_REQUEST_SIZE) {
            return new HttpResponse<>(413, null, null, requestData.getErrorData());
        }
        return execute(requestBody);
    }

    @Override
    public void releaseResources() {
    }
}
