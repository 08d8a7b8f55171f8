package com.jalsafen.request;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMemberNames;
import proguard.annotation.KeepPublicClassMembers;

/**
 * This enum identifies the error type of a request, along with its response code.
 */
@Keep
@KeepName
@KeepPublicClassMemberNames
@KeepPublicClassMembers
public enum ErrorType {
    /**
     * Error type caused because of invalid or absent authentication information.
     */
    UNAUTHORIZED,

    /**
     * The account of the currently authenticated user is suspended.
     */
    ACCOUNT_SUSPENDED,

    /**
     * A client side error, e.g. invalid input.
     */
    CLIENT_ERROR,

    /**
     * A server side error, e.g. an unexpected response.
     */
    SERVER_ERROR,

    /**
     * A network error, e.g. when internet is not available.
     */
    NETWORK_ERROR,

    /**
     * Any other error, i.e. other than the ones listed above.
     */
    UNEXPECTED_ERROR;

    /**
     * Enum constants are singletons, so this code is shared by every use of a constant and the
     * last setResponseCode() call wins. It is -1 until set.
     */
    private int mResponseCode = -1;

    void setResponseCode(int mResponseCode) {
        this.mResponseCode = mResponseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
