/*
 * Checked exception that carries a numeric error code with its message, and keeps the message both
 * in the base Exception and in errorMessage.
 */
package com.lorrovan.sdk;

class SdkException extends Exception {
    int errorCode;
    String errorMessage;

    SdkException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
