// Stand-in for the earbuds' SDK, written for this app: it acts as a pair of earbuds.
package com.airoha.sdk;

import com.airoha.sdk.api.control.AirohaDeviceListener;
import com.airoha.sdk.api.message.AirohaBaseMsg;
import com.airoha.sdk.api.message.AirohaCmdSettings;
import com.airoha.sdk.api.utils.AirohaStatusCode;

import java.util.function.Supplier;

/**
 * Requests to the earbuds. Each is handled on the SDK's thread while connected, and answered to
 * the listener's onRead; while disconnected no answer comes.
 */
public class AirohaDeviceControl {
    private final AirohaSDK sdk;

    AirohaDeviceControl(AirohaSDK sdk) {
        this.sdk = sdk;
    }

    public void getBatteryInfo(AirohaDeviceListener listener) {
        answer(sdk, listener, () -> sdk.getEarbuds().devices());
    }

    public void getDeviceInfo(AirohaDeviceListener listener) {
        answer(sdk, listener, () -> sdk.getEarbuds().devices());
    }

    public void getAutoPlayPauseStatus(AirohaDeviceListener listener) {
        answer(sdk, listener, () -> sdk.getEarbuds().isAutoPlayPauseOn());
    }

    public void setAutoPlayPauseStatus(boolean on, AirohaDeviceListener listener) {
        answer(sdk, listener, () -> {
            sdk.getEarbuds().setAutoPlayPause(on);
            return sdk.getEarbuds().isAutoPlayPauseOn();
        });
    }

    /** Each of the earbuds' answers (one per earbud for a read) goes to onRead. */
    public void sendCustomCommand(AirohaCmdSettings settings, AirohaDeviceListener listener) {
        sdk.post(() -> {
            if (sdk.isConnected()) {
                for (byte[] reply : sdk.getEarbuds().customCommand(settings.getCommand())) {
                    listener.onRead(AirohaStatusCode.STATUS_SUCCESS, new AirohaBaseMsg(reply));
                }
            }
        });
    }

    static void answer(AirohaSDK sdk, AirohaDeviceListener listener, Supplier<Object> request) {
        sdk.post(() -> {
            if (sdk.isConnected()) {
                listener.onRead(AirohaStatusCode.STATUS_SUCCESS, new AirohaBaseMsg(request.get()));
            }
        });
    }
}
