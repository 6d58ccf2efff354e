// Replacement of the BaaS SDK, written for this app: the outcome of Table.batchUpdateInBackground.
package com.minapp.android.sdk.database;

public class BatchResult {

    private final int succeed;

    BatchResult(int succeed) {
        this.succeed = succeed;
    }

    /** How many rows were updated. */
    public int getSucceed() {
        return succeed;
    }
}
