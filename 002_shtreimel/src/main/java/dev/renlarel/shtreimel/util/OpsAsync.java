package dev.renlarel.shtreimel.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared background-task helper for the mod's admin operations.
 *
 * Callers delegate work via {@code OpsAsync.submit("class-key", task)}. This gives us:
 *
 *   - A <b>dedicated</b> single-thread executor running on a low-priority daemon thread.
 *   - A <b>de-dup set</b> — a task submitted under a key that is already queued or
 *     running is quietly discarded.
 *   - A <b>graceful</b> drain via {@link #shutdown()}.
 *
 * Keep exactly one executor for the mod.
 */
public final class OpsAsync {

    private static final Logger LOG = LoggerFactory.getLogger("shtreimel.async");

    /** Lazily created; single worker with a daemon thread so it never blocks JVM exit. */
    private static volatile ExecutorService io;
    /**
     * Set to true while {@link #shutdown()} is draining the executor. While true,
     * {@code submit} returns {@code false} and {@code submitUnchecked} drops its task.
     */
    private static boolean shuttingDown = false;
    /** Class-of-operation keys currently running (or queued). */
    private static final Map<String, Boolean> inFlight = new ConcurrentHashMap<>();

    private OpsAsync() {}

    private static synchronized ExecutorService io() {
        if (shuttingDown) {
            throw new java.util.concurrent.RejectedExecutionException(
                "Shtreimel I/O executor is shutting down");
        }
        ExecutorService e = io;
        // Also replaces an executor that was shut down elsewhere, since an executor cannot be
        // restarted.
        if (e == null || e.isShutdown()) {
            e = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "shtreimel-async");
                t.setDaemon(true);
                // One step below normal priority so background work yields to game threads.
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });
            io = e;
        }
        return e;
    }

    /**
     * Submits {@code task} under a class-of-operation key. If the same key is
     * already in flight the call is a no-op and returns {@code false}.
     *
     * @return {@code true} if the task was queued, {@code false} if it was a duplicate
     *         or the executor rejected it
     */
    public static boolean submit(String classKey, Runnable task) {
        final ExecutorService exec;
        try {
            exec = io();
        } catch (java.util.concurrent.RejectedExecutionException rejected) {
            // Executor is shutting down — drop the task silently.
            return false;
        }
        // putIfAbsent claims the key atomically, so of two concurrent submits with the same key
        // only one reaches the executor; the key is taken only after io() succeeds, so a refused
        // submit during teardown leaves nothing to clear.
        if (inFlight.putIfAbsent(classKey, Boolean.TRUE) != null) {
            return false;
        }
        try {
            exec.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    LOG.warn("async task '{}' failed: {}", classKey, t.toString());
                } finally {
                    // Runs even when the task throws, so a failed task never blocks its key for
                    // good.
                    inFlight.remove(classKey);
                }
            });
            return true;
        } catch (Throwable t) {
            // Releases the key the worker will never release, otherwise every later submit under
            // this key would be discarded as a duplicate.
            inFlight.remove(classKey);
            if (t instanceof java.util.concurrent.RejectedExecutionException) {
                return false;
            }
            // Anything other than a rejection is rethrown unchanged after the key is released.
            throw t;
        }
    }

    /**
     * Submits {@code task} with no de-dup. Prefer {@link #submit} for operations
     * that must not run concurrently with themselves.
     */
    public static void submitUnchecked(Runnable task) {
        ExecutorService executor;
        try {
            executor = io();
        } catch (java.util.concurrent.RejectedExecutionException rejected) {
            // Executor is shutting down — drop the task so callers never
            // see a RejectedExecutionException during teardown.
            LOG.debug("Dropped async task during shutdown");
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    LOG.warn("async task failed: {}", t.toString());
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException rejected) {
            // A shutdown that began after io() returned rejects the task; it is dropped the same way.
            LOG.debug("Dropped async task during shutdown");
        }
    }

    /** Returns true if a task with this key is currently queued or running. */
    public static boolean isInFlight(String classKey) {
        return inFlight.containsKey(classKey);
    }

    /**
     * Drains the executor, waiting up to 10 seconds for queued tasks before
     * forcing a stop. Afterwards the executor and de-dup set are reset so a
     * later submit starts a fresh executor.
     */
    public static void shutdown() {
        final ExecutorService e;
        synchronized (OpsAsync.class) {
            if (shuttingDown) return;
            // Set under the class lock that io() also takes, so no new executor can be created
            // once draining begins.
            shuttingDown = true;
            e = io;
        }
        // Nothing was ever started; clear the flag at once so submits keep working.
        if (e == null) {
            synchronized (OpsAsync.class) { shuttingDown = false; }
            return;
        }
        e.shutdown();
        try {
            if (!e.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS)) {
                // After 10 seconds, interrupt the worker and allow 2 more seconds, so teardown
                // waits at most about 12 seconds.
                e.shutdownNow();
                e.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS);
            }
        } catch (InterruptedException ex) {
            e.shutdownNow();
            // Restores the caller's interrupt status, which catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        } finally {
            synchronized (OpsAsync.class) {
                // Nulling the executor and clearing the keys lets the next submit start a fresh
                // executor with no stale duplicates from dropped tasks.
                io = null;
                inFlight.clear();
                shuttingDown = false;
            }
        }
    }
}
