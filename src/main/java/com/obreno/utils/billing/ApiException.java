/*
 * Exception carrying an ErrorInfo: every constructor leads to the last one, which takes its
 * message from ErrorInfo.getMessage() and keeps an optional cause, with the info returned by
 * getError().
 */
package com.obreno.utils.billing;

public class ApiException extends Exception {

    ErrorInfo error;

    public ApiException(int code, String param) {
        this(new ErrorInfo(code, param));
    }

    public ApiException(int code, String param, Exception e) {
        this(new ErrorInfo(code, param), e);
    }

    public ApiException(ErrorInfo error) {
        this(error, null);
    }

    public ApiException(ErrorInfo error, Exception e) {
        super(error.getMessage(), e);
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }
}
