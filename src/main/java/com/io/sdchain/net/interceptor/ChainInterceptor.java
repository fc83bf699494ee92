package com.io.sdchain.net.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Passes each request on unchanged.
 */
public class ChainInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Hands chain.request() straight back to chain.proceed, adding nothing to the request or response.
        return chain.proceed(chain.request());
    }
}
