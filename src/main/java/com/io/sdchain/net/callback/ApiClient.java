package com.io.sdchain.net.callback;

import com.io.sdchain.net.converter.StringConverterFactory;
import com.io.sdchain.net.interceptor.ChainInterceptor;
import com.io.sdchain.net.interceptor.RequestInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Single shared client. The HTTP client and the service factory are built on first use and then
 * reused.
 */
public class ApiClient {

    private static volatile ApiClient instance;
    private OkHttpClient client;
    private Retrofit retrofit;

    /**
     * Server address: the system property "sdchain.server" (for example http://127.0.0.1:8080/)
     * when set, otherwise the built-in address.
     */
    static String baseUrl() {
        return System.getProperty("sdchain.server", "https://api.example/");
    }

    /**
     * WebSocket address for path: the server setting with http turned into ws, otherwise the
     * built-in socket host.
     */
    public static String webSocketUrl(String path) {
        String server = System.getProperty("sdchain.server");
        return server == null ? "wss://appserver.exchange.example/" + path : server.replaceFirst("^http", "ws") + path;
    }

    /**
     * Double-checked locking. The volatile field makes sure other threads see the fully built
     * instance.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    public synchronized <T> T createService(Class<T> service) {
        // Reuse the cached factory. setTimeout clears it, so the next call rebuilds it with the
        // new client; a changed server setting rebuilds it too.
        if (retrofit != null && retrofit.baseUrl().toString().equals(baseUrl())) {
            return retrofit.create(service);
        }
        initClient();
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl())
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(new StringConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(service);
    }

    private void initClient() {
        // Built only once; setTimeout replaces the client directly instead of going through here.
        if (client != null) {
            return;
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(false);
        builder.connectTimeout(60000, TimeUnit.MILLISECONDS);
        builder.readTimeout(60000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000, TimeUnit.MILLISECONDS);

        builder.addInterceptor(new ChainInterceptor());
        builder.addInterceptor(new RequestInterceptor());

        client = builder.build();
    }

    /**
     * timeout is in milliseconds, the unit connectTimeoutMillis reports (callers pass 60000 for one
     * minute).
     */
    public synchronized void setTimeout(int timeout){
        initClient();
        int current = client.connectTimeoutMillis();
        // Rebuild only when the value differs, so repeated calls with the same timeout keep the
        // cached factory.
        if( current != timeout){
            OkHttpClient.Builder builder = client.newBuilder();
            builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeout, TimeUnit.MILLISECONDS);
            builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
            client = builder.build();
            // the cached service factory still holds the old client
            retrofit = null;
        }
    }
}
