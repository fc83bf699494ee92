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

    // The screens read the message under these names as well as getMessage().
    public String getErrorMessage() {
        return getMessage();
    }

    public String getErrorMsg() {
        return getMessage();
    }

    public String getMsg() {
        return getMessage();
    }
}
