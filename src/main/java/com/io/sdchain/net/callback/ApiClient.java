package com.io.sdchain.net.callback;

import com.io.sdchain.net.converter.StringConverterFactory;
import com.io.sdchain.net.interceptor.ChainInterceptor;
import com.io.sdchain.net.interceptor.RequestInterceptor;

import e.a.a.h;
import e.s;

import java.util.concurrent.TimeUnit;

import okhttp3.x;

/**
 * Single shared client. The HTTP client and the service factory are built on first use and then
 * reused.
 */
public class ApiClient {

    private static volatile ApiClient instance;
    private x client;
    private s retrofit;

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

    public <T> T createService(Class<T> service) {
        // Reuse the cached factory. setTimeout clears it, so the next call rebuilds it with the
        // new client.
        if (retrofit != null) {
            return retrofit.a(service);
        }
        initClient();
        retrofit = new s.a_2()
                .a("https://api.example/")
                .a(client)
                .a(h.a())
                .a(new StringConverterFactory())
                .a(e.b.a.a_2.a())
                .a();
        return retrofit.a(service);
    }

    private void initClient() {
        // Built only once; setTimeout replaces the client directly instead of going through here.
        if (client != null) {
            return;
        }

        x.a_2 builder = new x.a_2();
        builder.a(false);
        builder.a(60000, TimeUnit.SECONDS);
        builder.b(60000, TimeUnit.SECONDS);
        builder.c(60000, TimeUnit.SECONDS);

        builder.a(new ChainInterceptor());
        builder.a(new RequestInterceptor());

        client = builder.a();
    }

    /**
     * timeout is in seconds.
     */
    public void setTimeout(int timeout){
        initClient();
        int current = client.b();
        // Rebuild only when the value differs, so repeated calls with the same timeout keep the
        // cached factory.
        if( current != timeout){
            x.a_2 builder = client.A();
            builder.b(timeout, TimeUnit.SECONDS);
            builder.c(timeout, TimeUnit.SECONDS);
            builder.a(timeout, TimeUnit.SECONDS);
            client = builder.a();
            // the cached service factory still holds the old client
            retrofit = null;
        }
    }
}
