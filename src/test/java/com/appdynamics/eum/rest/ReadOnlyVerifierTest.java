package com.appdynamics.eum.rest;

import com.appdynamics.eum.rest.dto.ReadOnly;
import com.appdynamics.eum.rest.exception.ValidationException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ReadOnlyVerifierTest
{
    static class WidgetDto
    {
        @ReadOnly
        String id;

        @ReadOnly("ownerId")
        String owner;

        String name;

        WidgetDto(String id, String owner, String name)
        {
            this.id = id;
            this.owner = owner;
            this.name = name;
        }
    }

    static class Widget
    {
        String id;
        String ownerId;
        String name;

        Widget(String id, String ownerId, String name)
        {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
        }
    }

    static class Unrelated
    {
    }

    private final ReadOnlyVerifier<WidgetDto, Widget> verifier = new ReadOnlyVerifier<WidgetDto, Widget>(WidgetDto.class, Widget.class);

    private String changedField(WidgetDto dto, Widget model)
    {
        try {
            verifier.verifyReadOnlyFieldsNotChanged(dto, model);
            return null;
        } catch (ValidationException e) {
            RequestValidationError error = (RequestValidationError) e.error;
            assertEquals("VALIDATION_FAILURE", error.getCode());
            return error.getErrorsByField().keySet().iterator().next();
        }
    }

    @Test
    public void changedReadOnlyFieldIsRefused()
    {
        assertEquals("id", changedField(new WidgetDto("2", "o", "n"), new Widget("1", "o", "n")));
        assertEquals("id", changedField(new WidgetDto(null, "o", "n"), new Widget("1", "o", "n")));
    }

    @Test
    public void unchangedOrNullOnBothSidesPasses() throws ValidationException
    {
        verifier.verifyReadOnlyFieldsNotChanged(new WidgetDto("1", "o", "new name"), new Widget("1", "o", "n"));
        verifier.verifyReadOnlyFieldsNotChanged(new WidgetDto(null, null, "n"), new Widget(null, null, "n"));
    }

    @Test
    public void annotationValueNamesTheModelField()
    {
        assertEquals("owner", changedField(new WidgetDto("1", "p", "n"), new Widget("1", "o", "n")));
    }

    @Test
    public void modelWithoutTheFieldFailsAtConstruction()
    {
        try {
            new ReadOnlyVerifier<WidgetDto, Unrelated>(WidgetDto.class, Unrelated.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
