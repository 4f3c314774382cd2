// Stand-in for SafeDK's runtime (com.safedk.android.utils.g): reads a field of an object by name, looking
// through its classes; null when it cannot be read.
package com.safedk.android.utils;

import java.lang.reflect.Field;

public class g {
    public static Object a(Object target, String fieldName) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
