package com.appdynamics.eum.rest;

import com.google.common.base.Joiner;

import java.util.Map;

/**
 * An ApiError for a request that failed validation, with the errors keyed by field.
 */
public class RequestValidationError extends ApiError
{
    private final Map<String, String> errorsByField;

    public RequestValidationError(String code, Map<String, String> errorsByField)
    {
        super(code, "Invalid fields: " + Joiner.on(", ").join(errorsByField.keySet()));
        this.errorsByField = errorsByField;
    }

    public RequestValidationError(String code, String userMessage)
    {
        super(code, userMessage);
        this.errorsByField = null;
    }

    public Map<String, String> getErrorsByField()
    {
        return errorsByField;
    }
}
