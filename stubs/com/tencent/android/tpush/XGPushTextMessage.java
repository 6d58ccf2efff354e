// Plain stand-in written for this app (no push server): the custom content of a message carried
// by a push broadcast (see XGPushBaseReceiver).
package com.tencent.android.tpush;

public class XGPushTextMessage {
    private final String customContent;

    XGPushTextMessage(String customContent) {
        this.customContent = customContent;
    }

    /** The custom key/value content, as JSON text (may be null). */
    public String getCustomContent() {
        return customContent;
    }
}
