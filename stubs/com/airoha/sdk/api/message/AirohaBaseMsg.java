// Stand-in for the earbuds' SDK, written for this app: it acts as a pair of earbuds.
package com.airoha.sdk.api.message;

public class AirohaBaseMsg {
    private final Object msgContent;

    public AirohaBaseMsg(Object msgContent) {
        this.msgContent = msgContent;
    }

    public Object getMsgContent() {
        return msgContent;
    }
}
