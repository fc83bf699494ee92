package com.io.sdchain.net.callback;

/**
 * Error delivered through onApiError: the server's code and message for a reply that was not
 * "success", or the code and text ExceptionHandler gives any other failure.
 */
public class ApiError extends RuntimeException {

    private final String code;

    public ApiError(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
