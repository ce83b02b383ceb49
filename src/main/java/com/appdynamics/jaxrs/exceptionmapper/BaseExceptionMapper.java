package com.appdynamics.jaxrs.exceptionmapper;

import com.appdynamics.eum.jaxrs.ErrorMediaType;
import com.appdynamics.eum.rest.ApiError;
import com.appdynamics.eum.rest.exception.ApiException;
import com.appdynamics.servlet.filter.AddRequestIdFilter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exception Mapper which handles WebApplicationExceptions, EUM ApiExceptions
 * (our own exceptions which carry an ApiError) and any other mapped exception.
 */
public abstract class BaseExceptionMapper<E extends Throwable> implements ExceptionMapper<E>
{
    private Logger logger = LoggerFactory.getLogger(BaseExceptionMapper.class);

    /**
     * Injected by JAX-RS. The request id is read from this response's AppD-Request-Id header, so
     * without that header the error's request id stays null.
     */
    @Context
    HttpServletResponse response;

    // This is only needed for the test.
    @VisibleForTesting
    void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public Response toResponse(E exception)
    {
        // A WebApplicationException returns its own response unchanged, and only the other two
        // paths build an ApiError body.
        if (exception instanceof WebApplicationException) {
            return handleWebApplicationException((WebApplicationException) exception);
        }
        if (exception instanceof ApiException) {
            return handleApiException((ApiException) exception);
        }
        // Any other exception is turned into an error by the subclass's createApiError.
        return handleMappedException(exception);
    }

    private void logException(ApiError apiError, Throwable exception) {
        Severity severity = Severity.from(apiError);
        if (apiError.getAdditionalInfo() != null) {
            // the additional info already describes the error, so no stack trace is logged
            severity.log(logger, String.format("exception=%s %s", exception.getClass().getSimpleName(), apiError.toString()));
        }
        else {
            logException(apiError.toString(), exception, severity);
        }
    }

    private void logException(String message, Throwable exception, Severity severity) {
        severity.log(logger, String.format("exception=%s: %s", exception.getClass().getSimpleName(), message), exception);
    }

    private Response handleWebApplicationException(WebApplicationException exception)
    {
        // Severity comes from the status of the exception's own response.
        logException(String.format("exception=%s: %s requestId=%s",
            exception.getClass().getSimpleName(), exception.getMessage(), response.getHeader(AddRequestIdFilter.REQUEST_ID_HEADER)),
            exception, Severity.from(exception)
        );
        return exception.getResponse();
    }

    private Response handleApiException(ApiException exception)
    {
        // Completed before logging so the logged error already includes the request id and, for a
        // 500, the throwable.
        completeErrorData(exception.error, exception);
        logException(exception.error, exception);

        // An @ErrorMediaType on the error class sets the content type. Without one, the generic
        // error type is used.
        Optional<String> mediaType = getMediaTypeAnnotation(exception.error.getClass());

        return Response.status(exception.error.getHttpStatus())
                .type(mediaType.isPresent() ? mediaType.get() : "application/vnd.appd.error+json")
                .entity(exception.error).build();
    }

    private Response handleMappedException(E exception) {
        ApiError apiError = createApiError(exception);

        // createApiError may return null, in which case a 500 is built naming the exception class
        // and its message.
        if (apiError == null) {
            apiError = new ApiError("INTERNAL_SERVER_ERROR",
                    String.format("Unknown error: %s - %s", exception.getClass().getName(), exception.getMessage())
            )
                .withThrowable(exception);
        }

        completeErrorData(apiError, exception);
        logException(apiError, exception);

        Optional<String> mediaType = getMediaTypeAnnotation(apiError.getClass());

        return Response.status(apiError.getHttpStatus())
            .type(mediaType.isPresent() ? mediaType.get() : "application/vnd.appd.error+json")
            .entity(apiError)
            .build();
    }

    protected abstract ApiError createApiError(E exception);

    /** default visibility so we can test this */
    <T> Optional<String> getMediaTypeAnnotation(Class<T> clazz) {

        // For example, value application/vnd.appd.x with version 2 gives
        // application/vnd.appd.x+json;v=2.
        if(clazz.isAnnotationPresent(ErrorMediaType.class)) {
            ErrorMediaType errorMediaTypeAnnotation = clazz.getAnnotation(ErrorMediaType.class);
            String value = String.format("%s+json;v=%s", errorMediaTypeAnnotation.value(), errorMediaTypeAnnotation.version());
            return Optional.of(value);
        }

        return Optional.absent();
    }

    /**
     * Fills in the request id and, for 500 errors, the throwable details.
     *
     * @param error typically an ApiError that we're about to serialize to a response
     * @param throwable typically an ApiException or similar
     */
    void completeErrorData(ApiError error, Throwable throwable) {
        // take the request id from the response header if the error has none
        if (error.getRequestId() == null) {
            error.setRequestId(response.getHeader(AddRequestIdFilter.REQUEST_ID_HEADER));
        }
        // only add a throwable if we don't already have additionalInfo
        if (error.getHttpStatus() == 500 && error.getAdditionalInfo() == null) {
            // This runs only for status 500, so errors with other statuses get no throwable
            // details from here.
            error.withThrowable(throwable);
        }
    }

    // For testability.
    void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    private enum Severity {
        INTERNAL_ERROR,     // an ERROR code: 5XX
        CLIENT_ERROR,       // a client error: 4XX
        OTHER;

        // client errors are logged at DEBUG, everything else at ERROR
        public static Severity fromHttpStatus(int status) {
            // Any status below 400, including 3xx, maps to OTHER and is therefore logged at ERROR.
            if (status >= 500) return INTERNAL_ERROR;
            if (status >= 400) return CLIENT_ERROR;
            return OTHER;
        }

        public static Severity from(WebApplicationException ex) {
            return fromHttpStatus(ex.getResponse().getStatus());
        }

        public static Severity from(ApiError err) {
            return fromHttpStatus(err.getHttpStatus());
        }

        public void log(Logger logger, String message) {
            log(logger, message, null);
        }

        public void log(Logger logger, String message, Throwable exception) {
            if (this == CLIENT_ERROR) {
                logger.debug(message, exception);
            }
            else {
                logger.error(message, exception);
            }
        }
    }

}
