/*
 * Process-wide singleton holding one cached thread pool that the repositories share for background
 * work. Threads are created on demand and reused once idle.
 */
package com.selrodor.live.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ExecutorProvider {
    private static final ExecutorProvider INSTANCE = new ExecutorProvider();

    private final Executor executor = Executors.newCachedThreadPool();

    public static ExecutorProvider getInstance() {
        return INSTANCE;
    }

    public Executor getExecutor() {
        return executor;
    }
}
