package com.obreno.utils.billing;

/**
 * An error code with an optional parameter, carried by ApiException.
 */
public class ErrorInfo {

    private final int code;
    private final String param;

    public ErrorInfo(int code, String param) {
        this.code = code;
        this.param = param;
    }

    /**
     * Never null: "Error <code>", followed by ": <param>" when there is one.
     */
    public String getMessage() {
        if (param == null || param.length() == 0) {
            return "Error " + code;
        }
        return "Error " + code + ": " + param;
    }
}
