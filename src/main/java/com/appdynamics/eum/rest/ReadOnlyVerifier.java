/*
 * Guards read-only properties on update. The constructor pairs each DTO field marked @ReadOnly
 * with the model field of the same name, or of the name given in the annotation.
 * verifyReadOnlyFieldsNotChanged then compares each pair's values on a DTO and its stored model,
 * and throws a ValidationException naming the changed DTO field.
 */
package com.appdynamics.eum.rest;

import com.appdynamics.eum.rest.dto.ReadOnly;
import com.appdynamics.eum.rest.exception.ValidationException;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadOnlyVerifier<DTO, Model>
{
    private final static Logger logger = LoggerFactory.getLogger(ReadOnlyVerifier.class);
    private final Map<Field, Field> readOnlyFields;

    public ReadOnlyVerifier(Class<DTO> dtoClass, Class<Model> modelClass)
    {
        try
        {
            readOnlyFields = new HashMap<Field, Field>();
            for (Field field : dtoClass.getDeclaredFields())
            {
                ReadOnly readOnly = field.getAnnotation(ReadOnly.class);
                if (readOnly != null)
                {
                    field.setAccessible(true); // in case it's not public
                    String name = readOnly.value().isEmpty() ? field.getName() : readOnly.value();
                    // getDeclaredField searches only fields declared on modelClass itself, so a
                    // name that is absent or inherited ends construction with
                    // IllegalArgumentException.
                    Field modelField = modelClass.getDeclaredField(name);
                    modelField.setAccessible(true); // in case it's not public
                    readOnlyFields.put(field, modelField);
                }
            }
        }
        catch (NoSuchFieldException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void verifyReadOnlyFieldsNotChanged(DTO dto, Model bean) throws ValidationException
    {
        for (Map.Entry<Field, Field> entry : this.readOnlyFields.entrySet())
        {
            Field field = entry.getKey();
            Field modelField = entry.getValue();

            try
            {
                Object value = field.get(dto);
                Object modelValue = modelField.get(bean);
                // Two nulls count as unchanged, and otherwise equals decides: a DTO value of 5
                // against a stored 5 passes, while 5 against 6 fails.
                if ((value != null && !value.equals(modelValue))
                        || (value == null && modelValue != null))
                {
                    Map<String, String> errorsByField = new HashMap<String, String>();
                    errorsByField.put(field.getName(), String.format("Changing %s is not allowed", field.getName()));

                    // The first differing field ends the check, and HashMap iteration order
                    // decides which field is reported when several differ.
                    throw new ValidationException(new RequestValidationError("VALIDATION_FAILURE", errorsByField));
                }
            }
            catch (IllegalAccessException e)
            {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
