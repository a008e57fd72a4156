// Stand-in for the earbuds' SDK, written for this app: it acts as a pair of earbuds.
package com.airoha.sdk;

import com.airoha.sdk.api.device.AirohaDevice;
import com.airoha.sdk.api.message.AirohaBaseMsg;
import com.airoha.sdk.api.utils.ConnectionUUID;

/** The link to the earbuds; status changes go to the one registered listener. */
public class AirohaConnector {
    private static final int CONNECTED = 1012;
    private static final int DISCONNECTED = 1022;

    private final AirohaSDK sdk;
    private volatile AirohaConnectionListener listener;
    private volatile boolean connected;

    AirohaConnector(AirohaSDK sdk) {
        this.sdk = sdk;
    }

    public interface AirohaConnectionListener {
        void onStatusChanged(int status);

        void onDataReceived(AirohaBaseMsg msg);
    }

    public void registerConnectionListener(AirohaConnectionListener listener) {
        this.listener = listener;
    }

    /** The earbuds take the device's name and address, then report connected. */
    public void connect(AirohaDevice device, ConnectionUUID uuid) {
        sdk.post(() -> {
            sdk.getEarbuds().link(device);
            connected = true;
            report(CONNECTED);
        });
    }

    /** The link drops (also for tests: the earbuds go away), reported as disconnected. */
    public void disconnect() {
        sdk.post(() -> {
            connected = false;
            report(DISCONNECTED);
        });
    }

    boolean isConnected() {
        return connected;
    }

    void drop() {
        connected = false;
        listener = null;
    }

    private void report(int status) {
        AirohaConnectionListener current = listener;
        if (current != null) {
            current.onStatusChanged(status);
        }
    }
}
