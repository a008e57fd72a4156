// Stand-in for the earbuds' SDK, written for this app: it acts as a pair of earbuds.
package com.airoha.liblinker.constant;

import java.util.UUID;

public class UuidTable {
    /** The standard serial-port (SPP) UUID, which the earbuds offer. */
    public static final UUID AIROHA_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
