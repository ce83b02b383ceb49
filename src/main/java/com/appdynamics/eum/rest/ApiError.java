/*
 * Carries an error's code and user message, plus a request id that is set later and a stack trace
 * attached by withThrowable, and derives the HTTP status from the code. withThrowable returns the
 * same instance, so it can be chained right after construction.
 */
package com.appdynamics.eum.rest;

import com.google.common.base.Throwables;

/**
 * The JSON body of every error response. The HTTP status follows from the code.
 */
public class ApiError
{
    private final String code;
    private final String userMessage;
    private String requestId;
    private String additionalInfo;

    public ApiError(String code, String userMessage)
    {
        this.code = code;
        this.userMessage = userMessage;
    }

    public String getCode()
    {
        return code;
    }

    public String getUserMessage()
    {
        return userMessage;
    }

    public int getHttpStatus()
    {
        // The status is chosen by the exact code string: BAD_REQUEST and VALIDATION_FAILURE give
        // 400, REQUEST_TIMEOUT gives 408, and any other code gives 500. A null code makes the
        // switch throw NullPointerException.
        switch (code)
        {
            case "BAD_REQUEST":
            case "VALIDATION_FAILURE":
                return 400;
            case "REQUEST_TIMEOUT":
                return 408;
            default:
                return 500;
        }
    }

    public String getRequestId()
    {
        return requestId;
    }

    public void setRequestId(String requestId)
    {
        this.requestId = requestId;
    }

    public String getAdditionalInfo()
    {
        return additionalInfo;
    }

    /**
     * Keeps the throwable's stack trace as the additional info.
     */
    public ApiError withThrowable(Throwable throwable)
    {
        this.additionalInfo = Throwables.getStackTraceAsString(throwable);
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("code=%s status=%d userMessage=%s requestId=%s additionalInfo=%s",
                code, getHttpStatus(), userMessage, requestId, additionalInfo);
    }
}
