// Stand-in for the earbuds' SDK, written for this app: it acts as a pair of earbuds.
package com.airoha.sdk.api.utils;

public enum ConnectionProtocol {
    PROTOCOL_SPP
}
