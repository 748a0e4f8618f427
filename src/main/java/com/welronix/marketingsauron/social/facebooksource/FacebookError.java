/*
 * Unchecked exception that carries an error message with an optional type string and an integer
 * code.
 */
package com.welronix.marketingsauron.social.facebooksource;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * Stays 0, and mErrorType stays null, when the message-only constructor is used, so code 0
     * also means no code was given.
     */
    private int mErrorCode = 0;
    private String mErrorType;

    public FacebookError(String message) {
        super(message);
    }

    public FacebookError(String message, String type, int code) {
        super(message);
        mErrorType = type;
        mErrorCode = code;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorType() {
        return mErrorType;
    }
}
