/*
 * Holds one lazily created Retrofit service for the SDK's HTTP calls. Each call is given an
 * absolute URL, so the fixed base URL only satisfies Retrofit's builder. String responses come
 * back as raw text, and other types are decoded by Gson.
 */
package com.bradania.android.sdk.api;

import com.bradania.android.sdk.Public.Model.UserObjectWrapper;
import com.bradania.android.sdk.Public.Server;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** HTTP calls of the SDK to its server; every call takes its full URL. */
public final class ApiClient {

    public interface Service {
        @POST
        Call<List<Server>> getServers(@Url String url, @Body UserObjectWrapper user);

        @GET
        Call<String> getTrace(@Url String url);

        @POST
        Call<ResponseBody> postLogs(@Url String url, @Body RequestBody body);

        @POST
        Call<ResponseBody> logPm(@Url String url, @Body RequestBody body);
    }

    /**
     * Created on the first getInstance call; synchronization stops two threads from building two
     * clients.
     */
    private static ApiClient instance;

    public final Service service;

    private ApiClient() {
        // Connect and read both give up after 30 seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // Factory order matters: the plain-text factory is asked first, so a String result is the
        // body as it is rather than being parsed as JSON by Gson.
        service = new Retrofit.Builder()
                .baseUrl("http://127.0.0.1/")
                .client(client)
                .addConverterFactory(new PlainTextConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /** Gives a String response its body text as it is. */
    static final class PlainTextConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Returning null tells Retrofit that this factory does not handle the type, so the
            // next factory (Gson) is tried.
            if (type != String.class) {
                return null;
            }
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(ResponseBody value) throws IOException {
                    // Reads the whole body into memory as text.
                    return value.string();
                }
            };
        }
    }
}
