/*
 * Hands out OkHttp clients that use one timeout for connect, read and write. Each client is
 * derived from a single shared client through newBuilder, so all of them share its connection pool
 * and dispatcher.
 */
package com.selrodor.live.utils.config.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientProvider {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static OkHttpClient getClient(long timeoutMillis) {
        return CLIENT.newBuilder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
    }
}
