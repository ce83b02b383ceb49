/*
 * Exception carrying an ApiError whose user message becomes the exception message; mappers read
 * the public error field to build responses.
 */
package com.appdynamics.eum.rest.exception;

import com.appdynamics.eum.rest.ApiError;

public class ApiException extends Exception
{
    public final ApiError error;

    public ApiException(ApiError error)
    {
        super(error.getUserMessage());
        this.error = error;
    }

    public ApiException(ApiError error, Throwable cause)
    {
        super(error.getUserMessage(), cause);
        this.error = error;
    }

}
