/*
 * Builds one Retrofit instance at class load against the plain-HTTP backend root, with String
 * bodies and a 30-second connect timeout. Callers get LivyeApi proxies from it or an unsent check
 * call.
 */
package com.calvonex.livye.client;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClient {
    static final String BASE_URL = "http://streaming-backend.example/";
    static Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .build())
            .addConverterFactory(ScalarsConverterFactory.create())
            // Callbacks run on the main thread, as Retrofit does on a device.
            .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
            .build();

    /**
     * Creates a new proxy on each call, and all proxies share the one Retrofit and its client.
     */
    public static LivyeApi getApi() {
        return retrofit.create(LivyeApi.class);
    }

    /**
     * The call is only built here, so the caller must enqueue or execute it.
     */
    public static Call<String> startCheckServer() {
        return getApi().checkServer();
    }
}
