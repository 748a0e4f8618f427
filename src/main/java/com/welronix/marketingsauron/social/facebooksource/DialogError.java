/*
 * Holds a failed dialog's message, an integer error code and the URL that failed. It extends
 * Throwable directly, so it is a checked type, and its two getters are package-private.
 */
package com.welronix.marketingsauron.social.facebooksource;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;
    private int mErrorCode;
    private String mFailingUrl;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        mErrorCode = errorCode;
        mFailingUrl = failingUrl;
    }

    int getErrorCode() {
        return mErrorCode;
    }

    String getFailingUrl() {
        return mFailingUrl;
    }
}
