// Stand-in for the earbuds' SDK, written for this app: it acts as a pair of earbuds.
package com.airoha.sdk;

import com.airoha.sdk.api.control.AirohaDeviceListener;
import com.airoha.sdk.api.message.AirohaEQPayload;

/** The earbuds' equalizer, answered like AirohaDeviceControl's requests. */
public class AirohaEQControl {
    private final AirohaSDK sdk;

    AirohaEQControl(AirohaSDK sdk) {
        this.sdk = sdk;
    }

    public void getAllEQSettings(AirohaDeviceListener listener) {
        AirohaDeviceControl.answer(sdk, listener, () -> sdk.getEarbuds().getEQSettings());
    }

    /** Category 1 with no payload turns the equalizer off; any other category is turned on. */
    public void setEQSetting(int category, AirohaEQPayload payload, boolean saveToFw,
                             AirohaDeviceListener listener) {
        AirohaDeviceControl.answer(sdk, listener, () -> {
            sdk.getEarbuds().setEQ(category, payload, saveToFw);
            return sdk.getEarbuds().getEQSettings();
        });
    }
}
