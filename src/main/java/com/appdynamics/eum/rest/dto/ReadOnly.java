package com.appdynamics.eum.rest.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a DTO field that a request may not change. ReadOnlyVerifier compares it with the model
 * field named by value(), or with the model field of the same name when value() is empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ReadOnly
{
    String value() default "";
}
