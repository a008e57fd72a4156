// Stand-in for the earbuds' SDK, written for this app: it acts as a pair of earbuds.
package com.airoha.sdk.api.control;

import com.airoha.sdk.api.message.AirohaBaseMsg;
import com.airoha.sdk.api.utils.AirohaStatusCode;

/** Receives the earbuds' answers, on the SDK's own thread. */
public interface AirohaDeviceListener {
    void onRead(AirohaStatusCode code, AirohaBaseMsg msg);

    void onChanged(AirohaStatusCode code, AirohaBaseMsg msg);
}
