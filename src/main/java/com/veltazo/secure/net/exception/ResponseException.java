package com.veltazo.secure.net.exception;

/**
 * An API answer the app could not use (for example a reply without the expected fields).
 */
public class ResponseException extends Exception {

    public ResponseException(String message) {
        super(message);
    }
}
