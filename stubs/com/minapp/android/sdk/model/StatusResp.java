// Replacement of the BaaS SDK, written for this app: the answer of a request with no data.
package com.minapp.android.sdk.model;

public class StatusResp {

    private final boolean ok;

    public StatusResp(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }
}
