package com.appdynamics.eum.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the content type of an error class's responses: value application/vnd.appd.x with
 * version 2 gives application/vnd.appd.x+json;v=2.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ErrorMediaType
{
    String value();

    int version();
}
