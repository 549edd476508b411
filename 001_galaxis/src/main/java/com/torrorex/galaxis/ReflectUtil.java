package com.torrorex.galaxis;

import java.lang.reflect.Field;

import lombok.SneakyThrows;

public class ReflectUtil {

    /**
     * The value of a field declared on the object's class or one of its superclasses, private
     * fields too.
     */
    @SneakyThrows
    public static Object getValue(Object target, String fieldName) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(target.getClass().getName() + "." + fieldName);
    }
}
