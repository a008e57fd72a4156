// Stand-in for the earbuds' SDK, written for this app: it acts as a pair of earbuds.
package com.airoha.sdk.api.utils;

import java.util.UUID;

/** The service UUID to connect through. */
public class ConnectionUUID {
    private final UUID uuid;

    public ConnectionUUID(UUID uuid) {
        this.uuid = uuid;
    }
}
