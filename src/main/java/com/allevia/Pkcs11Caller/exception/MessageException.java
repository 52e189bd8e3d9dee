package com.allevia.Pkcs11Caller.exception;

/** A check of a signed message failed; the message says which. */
public class MessageException extends Exception {

    public MessageException(String message) {
        super(message);
    }
}
