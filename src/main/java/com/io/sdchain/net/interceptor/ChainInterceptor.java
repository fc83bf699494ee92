package com.io.sdchain.net.interceptor;

import okhttp3.ac;
import okhttp3.u;

/**
 * Passes each request on unchanged.
 */
public class ChainInterceptor implements u {

    @Override
    public ac a(u.a_2 chain) {
        // Hands chain.a() straight back to chain.a, adding nothing to the request or response.
        return chain.a(chain.a());
    }
}
