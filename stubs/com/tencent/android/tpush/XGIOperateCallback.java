// Plain stand-in written for this app (no push server): result callback of push registration.
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    /** @param data the token on registration */
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
