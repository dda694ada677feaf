/*
 * Hands each runnable to one shared cached thread pool, which makes new threads as needed and
 * reuses idle ones, so exec returns at once.
 */
package com.meldavik.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread.
 */
public class ExecutorUtil {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void exec(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
