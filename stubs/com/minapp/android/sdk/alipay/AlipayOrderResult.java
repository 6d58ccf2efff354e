// Replacement of the BaaS SDK, written for this app: the result the Alipay billing stand-in hands
// back: not paid carries an exception and the status "unpaid".
package com.minapp.android.sdk.alipay;

public class AlipayOrderResult {

    private final boolean paid;

    AlipayOrderResult(boolean paid) {
        this.paid = paid;
    }

    public Exception getException() {
        return paid ? null : new Exception("unpaid");
    }

    public Result getResult() {
        return new Result(paid ? "paid" : "unpaid");
    }

    public static class Result {

        private final String status;

        Result(String status) {
            this.status = status;
        }

        public String getResultStatus() {
            return status;
        }
    }
}
