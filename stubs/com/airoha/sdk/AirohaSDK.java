// Stand-in for the earbuds' SDK, written for this app: it acts as a pair of earbuds.
package com.airoha.sdk;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process-wide SDK. Between init and destroy it owns one thread on which the earbuds' answers
 * are handled and delivered, in order; outside that time requests are dropped.
 */
public class AirohaSDK {
    private static final AirohaSDK INSTANCE = new AirohaSDK();

    private final AirohaConnector connector = new AirohaConnector(this);
    private final AirohaDeviceControl deviceControl = new AirohaDeviceControl(this);
    private final AirohaEQControl eqControl = new AirohaEQControl(this);
    private volatile Earbuds earbuds = new Earbuds();
    private volatile ExecutorService executor;

    public static AirohaSDK getInst() {
        return INSTANCE;
    }

    /** Starts the SDK's thread; the stand-in has no other use for the context. */
    public synchronized void init(Context context) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "AirohaSDK");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    /** Drops the connection and its listener and stops the thread; the earbuds keep their state. */
    public synchronized void destroy() {
        connector.drop();
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /** For tests: destroy, and a fresh pair of earbuds in place of the old one. */
    public synchronized void reset() {
        destroy();
        earbuds = new Earbuds();
    }

    public AirohaConnector getAirohaDeviceConnector() {
        return connector;
    }

    public AirohaDeviceControl getAirohaDeviceControl() {
        return deviceControl;
    }

    public AirohaEQControl getAirohaEQControl() {
        return eqControl;
    }

    /** The pair of earbuds, whose state tests may set and read. */
    public Earbuds getEarbuds() {
        return earbuds;
    }

    /** Runs the task on the SDK's thread, unless the SDK is destroyed before it comes up. */
    void post(Runnable task) {
        ExecutorService current = executor;
        if (current == null) {
            return;
        }
        current.execute(() -> {
            if (executor == current) {
                task.run();
            }
        });
    }

    boolean isConnected() {
        return connector.isConnected();
    }
}
