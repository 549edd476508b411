package com.torrorex.galaxis;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class GenericsUtils {

    /**
     * The first type argument of the class's generic superclass, Object.class when there is none.
     */
    public static Class getSuperClassGenricType(Class clazz) {
        Type type = clazz.getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (args.length > 0 && args[0] instanceof Class) {
                return (Class) args[0];
            }
        }
        return Object.class;
    }
}
