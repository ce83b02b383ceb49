/*
 * ApiException whose carried error is a RequestValidationError.
 */
package com.appdynamics.eum.rest.exception;

import com.appdynamics.eum.rest.RequestValidationError;

public class ValidationException extends ApiException
{
    public ValidationException(RequestValidationError error)
    {
        super(error);
    }
}
