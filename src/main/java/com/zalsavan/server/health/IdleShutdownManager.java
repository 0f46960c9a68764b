package com.zalsavan.server.health;

import com.zalsavan.server.ws.WsConnectionManager;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages idle-based shutdown of the server process.
 *
 * <p>When the last WebSocket disconnects, starts a grace-period timer.
 * If no reconnection occurs within the configured timeout, invokes the
 * shutdown action. If a reconnection occurs, the timer is cancelled.</p>
 */
public final class IdleShutdownManager {

    private static final Logger logger = LoggerFactory.getLogger(IdleShutdownManager.class);

    private final WsConnectionManager connectionManager;
    private final Duration idleTimeout;
    private final Runnable shutdownAction;
    private final ScheduledExecutorService scheduler;

    private final AtomicReference<ScheduledFuture<?>> pendingShutdown = new AtomicReference<>();

    /**
     * Creates a new IdleShutdownManager.
     *
     * @param connectionManager the WebSocket connection manager to monitor
     * @param idleTimeout       grace period after last disconnect before shutdown
     * @param shutdownAction    action to run when idle timeout expires (e.g., System.exit)
     */
    public IdleShutdownManager(WsConnectionManager connectionManager,
                                Duration idleTimeout,
                                Runnable shutdownAction) {
        this.connectionManager = connectionManager;
        this.idleTimeout = idleTimeout;
        this.shutdownAction = shutdownAction;
        // The daemon thread keeps a pending timer from holding the JVM open on its own. With a
        // single thread, timer tasks never run concurrently.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "tns-idle-shutdown");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Called when a WebSocket connection opens. Cancels any pending shutdown timer.
     */
    public void onConnectionOpened() {
        cancelPendingShutdown();
    }

    /**
     * Called when a WebSocket connection closes. If no connections remain,
     * starts the idle timeout grace period.
     */
    public void onConnectionClosed() {
        // Only a close that leaves zero active connections starts a timer; earlier closes do
        // nothing.
        if (!connectionManager.hasActiveConnections()) {
            scheduleShutdown();
        }
    }

    /**
     * Starts the initial idle timer (called at server startup).
     * If no connections arrive within the timeout, the server auto-shuts down.
     */
    public void start() {
        // Start grace timer from server startup — no connections yet
        if (!connectionManager.hasActiveConnections()) {
            scheduleShutdown();
        }
        logger.info("Idle shutdown manager started (timeout={}s)", idleTimeout.toSeconds());
    }

    /**
     * Stops the idle shutdown manager and cancels any pending shutdown.
     */
    public void stop() {
        cancelPendingShutdown();
        // shutdown, not shutdownNow: the idle stop itself runs on the timer thread and must not
        // be interrupted; the pending timer task was cancelled above.
        scheduler.shutdown();
        logger.info("Idle shutdown manager stopped");
    }

    private void scheduleShutdown() {
        // Any earlier timer is replaced, so at most one shutdown is pending.
        cancelPendingShutdown();

        ScheduledFuture<?> future = scheduler.schedule(() -> {
            // Connections are checked again when the timer fires, which covers a connection that
            // is active before its open callback has cancelled this timer.
            if (!connectionManager.hasActiveConnections()) {
                logger.info("Idle timeout reached ({}s). Shutting down server.",
                        idleTimeout.toSeconds());
                shutdownAction.run();
            } else {
                logger.debug("Idle timer fired but connections exist. Skipping shutdown.");
            }
        }, idleTimeout.toSeconds(), TimeUnit.SECONDS);

        // A timer that a concurrent close set after the cancel above is cancelled here, so it
        // cannot fire on its own schedule later.
        ScheduledFuture<?> replaced = pendingShutdown.getAndSet(future);
        if (replaced != null) {
            replaced.cancel(false);
        }
        logger.debug("Shutdown scheduled in {}s", idleTimeout.toSeconds());
    }

    private void cancelPendingShutdown() {
        // getAndSet clears the slot atomically, so concurrent cancels act on a given timer only
        // once. cancel(false) does not interrupt a shutdown action already running.
        ScheduledFuture<?> existing = pendingShutdown.getAndSet(null);
        if (existing != null && !existing.isDone()) {
            existing.cancel(false);
            logger.debug("Pending shutdown cancelled");
        }
    }
}
