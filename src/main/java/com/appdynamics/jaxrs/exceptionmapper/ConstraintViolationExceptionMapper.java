package com.appdynamics.jaxrs.exceptionmapper;

import com.appdynamics.eum.rest.ApiError;
import com.appdynamics.eum.rest.RequestValidationError;
import com.google.common.collect.ImmutableMap;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

public class ConstraintViolationExceptionMapper extends BaseExceptionMapper<ConstraintViolationException> {
    @Override
    protected ApiError createApiError(ConstraintViolationException exception) {
        return formatUntyped(exception);
    }

    public RequestValidationError formatUntyped(ConstraintViolationException exception) {
        Set<ConstraintViolation<?>> violations = exception.getConstraintViolations();
        // With no violations, the exception message becomes the error text. Otherwise errors are
        // keyed by property path.
        return violations.isEmpty() ?
                new RequestValidationError("BAD_REQUEST", exception.getMessage()) :
                new RequestValidationError("VALIDATION_FAILURE", errorsByField(violations));
    }

    private ImmutableMap<String, String> errorsByField(Set<ConstraintViolation<?>> violations) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        for (ConstraintViolation<?> v : violations) {
            // ImmutableMap.Builder.build rejects duplicate keys, so two violations on the same
            // property path throw IllegalArgumentException.
            builder.put(v.getPropertyPath().toString(), v.getMessage());
        }
        return builder.build();
    }
}
