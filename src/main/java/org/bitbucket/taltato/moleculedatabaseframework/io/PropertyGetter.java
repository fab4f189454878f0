package org.bitbucket.taltato.moleculedatabaseframework.io;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads named fields of an object as strings, for SD-file export.
 */
public final class PropertyGetter {

    private PropertyGetter() {
    }

    /**
     * Returns the value of each named field of clazz (or a superclass) on object, dates written
     * with dateFormat; fields whose value is null are left out.
     */
    public static Map<String, String> getProperties(Object object, Class clazz, Set<String> propertyNames, String dateFormat)
            throws NoSuchFieldException {
        Map<String, String> properties = new LinkedHashMap<>();
        if (propertyNames == null) {
            return properties;
        }
        for (String propertyName : propertyNames) {
            Field field = findField(clazz, propertyName);
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(object);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
            if (value instanceof Date) {
                properties.put(propertyName, new SimpleDateFormat(dateFormat).format((Date) value));
            } else if (value != null) {
                properties.put(propertyName, value.toString());
            }
        }
        return properties;
    }

    /**
     * Finds the declared field of that name in clazz or its nearest superclass declaring it.
     */
    public static Field findField(Class clazz, String name) throws NoSuchFieldException {
        for (Class current = clazz; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(name + " is not a field of " + clazz.getName());
    }
}
