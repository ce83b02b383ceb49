package com.appdynamics.jaxrs.exceptionmapper;

import com.appdynamics.eum.rest.ApiError;

/**
 * Catches java Exceptions in general and registers them as errors with the internal server error.
 */
public class DefaultExceptionMapper extends BaseExceptionMapper<Throwable> {
    /**
     * Handles any Throwable no more specific mapper claims. A null message becomes "Unknown
     * error".
     */
    @Override
    protected ApiError createApiError(Throwable exception) {
        return new ApiError("INTERNAL_SERVER_ERROR",
                exception.getMessage() != null ? exception.getMessage() : "Unknown error").withThrowable(exception);
    }
}
