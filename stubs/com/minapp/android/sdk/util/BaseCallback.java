// Replacement of the BaaS SDK, written for this app: the callback of every *InBackground call,
// always invoked on the main thread.
package com.minapp.android.sdk.util;

public interface BaseCallback<T> {

    void onSuccess(T data);

    void onFailure(Throwable throwable);
}
