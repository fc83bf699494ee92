package com.io.sdchain.net.interceptor;

import com.io.sdchain.utils.AppCache;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the stored login token (AppCache "apptoken") as the "apptoken" header of every request.
 * Nothing is added while no one is logged in.
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String token = AppCache.getInstance().getString("apptoken");
        if (token != null && !token.isEmpty()) {
            request = request.newBuilder().header("apptoken", token).build();
        }
        return chain.proceed(request);
    }
}
