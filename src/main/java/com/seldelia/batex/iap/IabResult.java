/*
 * An immutable pair of code and message; success means a code of exactly 0, so every negative
 * helper code and every non-zero store code is a failure.
 */
package com.seldelia.batex.iap;

/**
 * The outcome of a billing operation: a response code (the store's codes, 0 = OK, or IabHelper's
 * own negative codes) and a message for logs and dialogs.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Shows both the message and the raw code, for example "IabResult: User canceled.
        // (response -1005)".
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
