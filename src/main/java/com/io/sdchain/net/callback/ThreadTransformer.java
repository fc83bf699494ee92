package com.io.sdchain.net.callback;

import a.a.g_2;
import a.a.h;

/**
 * Each call returns a new generic transformer, so the item type passes through unchanged.
 */
public class ThreadTransformer {

    public static <T> h<T, T> create() {
        return new h<T, T>() {
            @Override
            public g_2<T> a(a.a.e_2<T> upstream) {
                return upstream
                        .b(a.a.g.a_2.b())
                        .a(a.a.a.b.a_2.a());
            }
        };
    }
}
