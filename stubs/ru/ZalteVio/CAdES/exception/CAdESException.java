// Stand-in for the ZalteVio CAdES provider's CAdESException.
package ru.ZalteVio.CAdES.exception;

public class CAdESException extends Exception {

    /** errorCode is the provider's code for the failure; nothing reads it back. */
    public CAdESException(String message, Throwable cause, int errorCode) {
        super(message, cause);
    }
}
