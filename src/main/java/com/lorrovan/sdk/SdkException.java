package com.lorrovan.sdk;

class SdkException extends Exception {
    int errorCode;
    String errorMessage;
}
