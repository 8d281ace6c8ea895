package com.peltatix.android.proxycloud.api;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Hands out Retrofit service instances that share one OkHttpClient, and with it one connection
 * pool. The system property proxycloud.api.url points it at another server, such as the
 * backend stand-in on this machine.
 */
public class ApiFactory {
    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create());

    public static <S> S createService(Class<S> serviceClass){
        // Builds a new Retrofit on every call; the shared builder is reused, and the client it
        // holds is always the same one.
        Retrofit retrofit = retrofitBuilder.baseUrl(System.getProperty("proxycloud.api.url", "https://backend.example/"))
                .client(httpClient).build();
        return retrofit.create(serviceClass);
    }
}
