/*
 * Reports malformed JSON as BAD_REQUEST, with a message giving the parser's line and column, such
 * as [ line = 3, column = 14]. No throwable is attached.
 */
package com.appdynamics.jaxrs.exceptionmapper;

import com.appdynamics.eum.rest.ApiError;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParseException;

public class JsonParseExceptionMapper extends BaseExceptionMapper<JsonParseException> {
    @Override
    protected ApiError createApiError(JsonParseException exception) {
        JsonLocation location = exception.getLocation();
        return new ApiError("BAD_REQUEST",
                "Input json malformed at [ line = " + location.getLineNr() + ", column = " + location.getColumnNr() + "]");
    }
}
