/*
 * Turns bean-validation failures into a RequestValidationError. With no violations it gives
 * BAD_REQUEST carrying the exception message. Otherwise it gives VALIDATION_FAILURE with a map
 * from property path to message.
 */
package com.appdynamics.jaxrs.exceptionmapper;

import com.appdynamics.eum.rest.ApiError;
import com.appdynamics.eum.rest.RequestValidationError;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

public class ConstraintViolationExceptionMapper extends BaseExceptionMapper<ConstraintViolationException> {
    @Override
    protected ApiError createApiError(ConstraintViolationException exception) {
        return formatUntyped(exception);
    }

    public RequestValidationError formatUntyped(ConstraintViolationException exception) {
        Set<ConstraintViolation<?>> violations = exception.getConstraintViolations();
        return violations.isEmpty() ?
                new RequestValidationError("BAD_REQUEST", exception.getMessage()) :
                new RequestValidationError("VALIDATION_FAILURE", errorsByField(violations));
    }

    private Map<String, String> errorsByField(Set<ConstraintViolation<?>> violations) {
        // TreeMap keeps the paths sorted, so the error body lists fields in alphabetical order
        // whatever order the violation set yields.
        Map<String, String> errors = new TreeMap<String, String>();
        for (ConstraintViolation<?> v : violations) {
            // Two violations on the same property path share its entry, so neither message is lost.
            String path = v.getPropertyPath().toString();
            // Example: violations "must not be null" and "size must be between 1 and 10" on path
            // name give one entry, with both messages joined by "; " in the set's iteration order.
            errors.put(path, errors.containsKey(path) ? errors.get(path) + "; " + v.getMessage() : v.getMessage());
        }
        return errors;
    }
}
