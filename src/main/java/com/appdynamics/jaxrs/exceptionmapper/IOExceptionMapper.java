/*
 * Maps an IOException whose direct cause is a TimeoutException to REQUEST_TIMEOUT, with no
 * throwable attached. Any other IOException becomes INTERNAL_SERVER_ERROR with its message, or
 * "Unknown error" when the message is null, plus the throwable.
 */
package com.appdynamics.jaxrs.exceptionmapper;

import com.appdynamics.eum.rest.ApiError;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class IOExceptionMapper extends BaseExceptionMapper<IOException> {

    @Override
    protected ApiError createApiError(IOException exception)
    {
        if(exception.getCause() instanceof TimeoutException)
        {
            return new ApiError("REQUEST_TIMEOUT", "The server timed out waiting for the client's request");
        }
        else
        {
            return new ApiError("INTERNAL_SERVER_ERROR",
                        exception.getMessage() != null ? exception.getMessage() : "Unknown error").withThrowable(exception);
        }
    }

}
