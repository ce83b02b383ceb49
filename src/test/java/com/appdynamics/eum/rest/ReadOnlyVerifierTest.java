/*
 * Checks ReadOnlyVerifier with a single class, Widget, standing for both the DTO and the model.
 * changedField runs the verification and returns null when it passes, or the first field key of
 * the RequestValidationError carried by the ValidationException. The cases cover a changed or
 * nulled read-only value, null on both sides, an annotation value naming a differently named model
 * field, and a model class that lacks the field.
 */
package com.appdynamics.eum.rest;

import com.appdynamics.eum.rest.dto.ReadOnly;
import com.appdynamics.eum.rest.exception.ValidationException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ReadOnlyVerifierTest
{
    /** Serves as DTO (id, owner) and as model (id, ownerId). */
    static class Widget
    {
        @ReadOnly
        String id;

        @ReadOnly("ownerId")
        String owner;

        String ownerId;

        Widget(String id, String owner, String ownerId)
        {
            this.id = id;
            this.owner = owner;
            this.ownerId = ownerId;
        }
    }

    static class Unrelated
    {
    }

    private final ReadOnlyVerifier<Widget, Widget> verifier = new ReadOnlyVerifier<Widget, Widget>(Widget.class, Widget.class);

    private String changedField(Widget dto, Widget model)
    {
        try {
            verifier.verifyReadOnlyFieldsNotChanged(dto, model);
            return null;
        } catch (ValidationException e) {
            RequestValidationError error = (RequestValidationError) e.error;
            assertEquals("VALIDATION_FAILURE", error.getCode());
            // Only the first key is read, so each failing case changes exactly one read-only
            // field.
            return error.getErrorsByField().keySet().iterator().next();
        }
    }

    @Test
    public void changedReadOnlyFieldIsRefused()
    {
        assertEquals("id", changedField(new Widget("2", "o", null), new Widget("1", null, "o")));
        // A null DTO value against a non-null model value counts as a change.
        assertEquals("id", changedField(new Widget(null, "o", null), new Widget("1", null, "o")));
    }

    @Test
    public void unchangedOrNullOnBothSidesPasses() throws ValidationException
    {
        verifier.verifyReadOnlyFieldsNotChanged(new Widget("1", "o", null), new Widget("1", null, "o"));
        verifier.verifyReadOnlyFieldsNotChanged(new Widget(null, null, null), new Widget(null, null, null));
    }

    @Test
    public void annotationValueNamesTheModelField()
    {
        // The failure is keyed by the DTO field name owner, even though the model field compared
        // is ownerId.
        assertEquals("owner", changedField(new Widget("1", "p", null), new Widget("1", null, "o")));
    }

    @Test
    public void modelWithoutTheFieldFailsAtConstruction()
    {
        try {
            // Unrelated has neither id nor ownerId, so the constructor rejects it before any
            // verification can run.
            new ReadOnlyVerifier<Widget, Unrelated>(Widget.class, Unrelated.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
