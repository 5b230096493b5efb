package com.sydalia.autodiscovery.shared.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ReflectionUtils {

    public static Object createObject(String className) throws ClassNotFoundException, NoSuchMethodException,
            InstantiationException, IllegalAccessException, InvocationTargetException {
        return createObject(className, null, null);
    }

    /**
     * Creates an object of the named class through its constructor taking the given types; null
     * types mean the constructor without arguments. A failure inside the constructor comes out as
     * InvocationTargetException, whose cause is the constructor's exception.
     */
    public static Object createObject(String className, Class<?>[] constructorArgsType, Object[] arguments)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException,
            InvocationTargetException {
        Class<?> loadedClass = Class.forName(className);
        Constructor<?> constructor = loadedClass.getConstructor(constructorArgsType == null ? new Class<?>[0] : constructorArgsType);
        return constructor.newInstance(arguments == null ? new Object[0] : arguments);
    }
}
