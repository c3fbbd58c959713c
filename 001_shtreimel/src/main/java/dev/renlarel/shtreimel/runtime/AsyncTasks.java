/*
 * Runs background work on one lazily created low-priority daemon thread, with optional
 * deduplication by key. getExecutor builds the shared executor under the class lock, and rebuilds
 * it if it is missing or shut down. submitUnique marks a key in pendingKeys before queueing and
 * clears it when the task ends or queueing fails, so isPending reports whether that key is queued
 * or running. shutdown drops the executor and clears the keys.
 */
package dev.renlarel.shtreimel.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsyncTasks {
    private static final Logger logger =
            LoggerFactory.getLogger("shtreimel.async");

    private static volatile ExecutorService executor;

    private static final Map<String, Boolean> pendingKeys = new ConcurrentHashMap<>();

    private AsyncTasks() {}

    private static synchronized ExecutorService getExecutor() {
        ExecutorService ex = executor;
        if (ex == null || ex.isShutdown()) {
            ex = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "shtreimel-async");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });
            executor = ex;
        }
        return ex;
    }

    public static boolean submitUnique(String key, Runnable task) {
        ExecutorService ex = getExecutor();
        // The atomic putIfAbsent makes a second call with a key that is already queued or running
        // return false without queueing its task.
        if (pendingKeys.putIfAbsent(key, Boolean.TRUE) != null) {
            return false;
        }
        try {
            ex.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    logger.warn("async task '{}' failed: {}", key, t.toString());
                } finally {
                    // Runs even when the task throws, so the same key can be submitted again.
                    pendingKeys.remove(key);
                }
            });
            return true;
        } catch (Throwable t) {
            // If execute rejects the task, the key is freed so it does not stay pending forever.
            pendingKeys.remove(key);
            throw t;
        }
    }

    public static void submit(Runnable task) {
        ExecutorService ex = getExecutor();
        ex.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                logger.warn("async task failed: {}", t.toString());
            }
        });
    }

    public static boolean isPending(String key) {
        return pendingKeys.containsKey(key);
    }

    public static void shutdown() {
        ExecutorService ex = executor;
        executor = null;
        pendingKeys.clear();
        if (ex == null) return;
        ex.shutdown();
        try {
            // Queued and running tasks get up to two seconds to finish before they are
            // interrupted.
            if (!ex.awaitTermination(2, TimeUnit.SECONDS)) {
                ex.shutdownNow();
            }
        } catch (InterruptedException ie) {
            ex.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
