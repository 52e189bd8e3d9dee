// Stand-in for the ZalteVio CAdES provider's CAdESException.
package ru.ZalteVio.CAdES.exception;

public class CAdESException extends Exception {

    private final int errorCode;

    public CAdESException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
