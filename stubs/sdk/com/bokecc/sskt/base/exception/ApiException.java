// Stand-in for the base SDK's ApiException (the SDK is not served): an Exception with a message.
package com.bokecc.sskt.base.exception;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
