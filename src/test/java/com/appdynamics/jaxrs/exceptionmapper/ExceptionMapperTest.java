/*
 * Checks how each exception mapper turns an exception into a Response: its status, its ApiError
 * entity, the request id, the content type and the log level. map gives a mapper a mocked servlet
 * response whose AppD-Request-Id header answers req-1, plus a shared mocked logger, and then
 * converts the exception. The cases cover DefaultExceptionMapper on ApiException,
 * WebApplicationException and other throwables, IOExceptionMapper's timeout rule,
 * JsonParseExceptionMapper's position message, and ConstraintViolationExceptionMapper's per-field
 * map.
 */
package com.appdynamics.jaxrs.exceptionmapper;

import com.appdynamics.eum.jaxrs.ErrorMediaType;
import com.appdynamics.eum.rest.ApiError;
import com.appdynamics.eum.rest.RequestValidationError;
import com.appdynamics.eum.rest.exception.ApiException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.Test;
import org.slf4j.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ExceptionMapperTest
{
    /**
     * Declares its own media type and version, which the mapper turns into
     * application/vnd.test.widget+json;v=2.
     */
    @ErrorMediaType(value = "application/vnd.test.widget", version = 2)
    static class WidgetError extends ApiError
    {
        WidgetError()
        {
            super("BAD_REQUEST", "bad widget");
        }
    }

    static class Widget
    {
        @NotNull
        String owner;

        /**
         * The default "A" breaks both the minimum length of 3 and the lowercase pattern, and owner
         * stays null, so validating a fresh Widget gives violations on two properties.
         */
        @Size(min = 3)
        @Pattern(regexp = "[a-z]+")
        String name = "A";
    }

    private final Logger logger = mock(Logger.class);

    private <E extends Throwable> Response map(BaseExceptionMapper<E> mapper, E exception)
    {
        HttpServletResponse response = mock(HttpServletResponse.class);
        // Mappers get the request id from this response header, which is the only call the mock
        // answers.
        when(response.getHeader("AppD-Request-Id")).thenReturn("req-1");
        mapper.setResponse(response);
        mapper.setLogger(logger);
        return mapper.toResponse(exception);
    }

    private static ApiError error(Response response)
    {
        return (ApiError) response.getEntity();
    }

    @Test
    public void apiExceptionAnswersItsErrorWithTheRequestId()
    {
        ApiError error = new ApiError("VALIDATION_FAILURE", "bad");
        Response response = map(new DefaultExceptionMapper(), new ApiException(error));

        // VALIDATION_FAILURE gives 400 through ApiError.getHttpStatus. The mapper returns the same
        // ApiError instance, with req-1 set on it.
        assertEquals(400, response.getStatus());
        assertEquals(error, response.getEntity());
        assertEquals("req-1", error.getRequestId());
        // With no ErrorMediaType on the error class, the content type falls back to
        // application/vnd.appd.error+json.
        assertEquals(MediaType.valueOf("application/vnd.appd.error+json"), response.getMetadata().getFirst("Content-Type"));
        // An ApiException is logged at debug and never at error.
        verify(logger).debug(anyString(), any(Throwable.class));
        verify(logger, never()).error(anyString(), any(Throwable.class));
    }

    @Test
    public void errorMediaTypeSetsTheContentType()
    {
        Response response = map(new DefaultExceptionMapper(), new ApiException(new WidgetError()));

        assertEquals(MediaType.valueOf("application/vnd.test.widget+json;v=2"), response.getMetadata().getFirst("Content-Type"));
    }

    @Test
    public void webApplicationExceptionAnswersItsOwnResponse()
    {
        Response own = Response.status(404).build();

        // The exception's own response is returned unchanged, and the exception is logged at
        // debug.
        assertEquals(own, map(new DefaultExceptionMapper(), new WebApplicationException(own)));
        verify(logger).debug(anyString(), any(Throwable.class));
    }

    @Test
    public void anyOtherThrowableIsAnInternalErrorWithItsStackTrace()
    {
        Response response = map(new DefaultExceptionMapper(), new IllegalStateException("broken"));

        assertEquals(500, response.getStatus());
        assertEquals("broken", error(response).getUserMessage());
        assertEquals("req-1", error(response).getRequestId());
        assertTrue(error(response).getAdditionalInfo().contains("IllegalStateException: broken"));
        // A throwable the mappers do not expect is logged at error, and its stack trace goes into
        // additionalInfo.
        verify(logger).error(anyString(), (Throwable) any());

        // A throwable with a null message gets the user message Unknown error.
        assertEquals("Unknown error", error(map(new DefaultExceptionMapper(), new NullPointerException())).getUserMessage());
    }

    @Test
    public void ioExceptionIsATimeoutOnlyWhenItsDirectCauseIs()
    {
        // Only the direct cause is inspected. A TimeoutException one level down gives 408, while
        // two levels down it falls through to 500 with the stack trace attached.
        assertEquals(408, map(new IOExceptionMapper(), new IOException(new TimeoutException())).getStatus());

        Response other = map(new IOExceptionMapper(), new IOException(new IOException(new TimeoutException())));
        assertEquals(500, other.getStatus());
        assertTrue(error(other).getAdditionalInfo() != null);
    }

    @Test
    public void jsonParseExceptionNamesLineAndColumn()
    {
        JsonParseException exception = null;
        try {
            new ObjectMapper().readTree("{\n  \"a\": x}");
        } catch (JsonParseException e) {
            exception = e;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Response response = map(new JsonParseExceptionMapper(), exception);

        assertEquals(400, response.getStatus());
        assertEquals("Input json malformed at [ line = 2, column = 9]", error(response).getUserMessage());
    }

    @Test
    public void constraintViolationsAreKeyedByPropertyPath()
    {
        ConstraintViolationException exception = new ConstraintViolationException(
                Validation.buildDefaultValidatorFactory().getValidator().validate(new Widget()));
        Response response = map(new ConstraintViolationExceptionMapper(), exception);

        assertEquals(400, response.getStatus());
        RequestValidationError error = (RequestValidationError) error(response);
        assertEquals("VALIDATION_FAILURE", error.getCode());
        assertEquals("may not be null", error.getErrorsByField().get("owner"));
        // the name breaks two constraints, and both messages are kept
        assertTrue(error.getErrorsByField().get("name").contains("size must be between 3"));
        assertTrue(error.getErrorsByField().get("name").contains("must match"));
        // Validation failures carry no stack trace in the body.
        assertNull(error.getAdditionalInfo());
    }

    @Test
    public void noConstraintViolationsIsABadRequestWithTheMessage()
    {
        Response response = map(new ConstraintViolationExceptionMapper(),
                new ConstraintViolationException("invalid body", Collections.<ConstraintViolation<?>>emptySet()));

        assertEquals(400, response.getStatus());
        assertEquals("BAD_REQUEST", error(response).getCode());
        assertEquals("invalid body", error(response).getUserMessage());
    }
}
