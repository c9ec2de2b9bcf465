/*
 * Lazily creates one shared pool of four threads that takes background tasks through excute;
 * shutDown stops that pool taking new tasks and drops the instance, so the next getInstance builds
 * a fresh pool.
 */
package com.evreren;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 统一的线程池
 */
public final class ZThreadPool {

    public static ZThreadPool instance;

    private ExecutorService executor;

    public static ZThreadPool getInstance() {
        if (instance == null) {
            instance = new ZThreadPool();
            instance.executor = Executors.newFixedThreadPool(4);
        }
        return instance;
    }

    public static void shutDown() {
        if (instance != null) {
            instance.executor.shutdown();
            instance.executor = null;
            instance = null;
        }
    }

    /**
     * Null commands are ignored; the Future from submit is discarded.
     */
    public void excute(Runnable command) {
        if (command != null) {
            executor.submit(command);
        }
    }
}
