package com.io.sdchain.net.callback;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseApplication;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * Turns any failure of a request into an ApiError. An ApiError built from a server code passes
 * through unchanged, so its code and message reach the screen.
 */
public class ExceptionHandler {

    public static ApiError handleException(Throwable error) {
        if (error instanceof ApiError) {
            return (ApiError) error;
        }
        // No connection, a timeout or an HTTP error status: the request did not get an answer.
        if (error instanceof IOException || error instanceof HttpException) {
            return new ApiError("network_error", BaseApplication.getInstance().getString(R.string.net_error_network));
        }
        // Anything else, such as a reply that is not the expected JSON.
        return new ApiError("data_error", BaseApplication.getInstance().getString(R.string.net_error_data));
    }
}
