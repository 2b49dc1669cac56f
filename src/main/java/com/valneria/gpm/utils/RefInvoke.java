/*
 * Lets callers reach methods and fields of a class named by a string, so code can use classes it
 * cannot reference at compile time. The method helpers find only public methods, inherited ones
 * included, with exact parameter types, then invoke them; a null receiver means a static call. The
 * field helpers find fields declared directly on the named class, private ones too, make them
 * accessible, then read or write them. Nothing is cached: each call resolves the class and member
 * again, and every lookup or access failure goes to the caller as an exception.
 */
package com.valneria.gpm.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class  RefInvoke{
    public static  Object invokeStaticMethod(String className, String methodName, Class<?>[] typeArgs, Object[] valueArgs)
            throws SecurityException, IllegalArgumentException, NoSuchMethodException,
            InvocationTargetException, ClassNotFoundException, IllegalAccessException {
        // Class.forName uses this class's own loader and initializes the target, so its static
        // initializers run on first use.
        Class obj_class = Class.forName(className);
        Method method = obj_class.getMethod(methodName, typeArgs);
        // A null receiver works only for static methods. valueArgs must match typeArgs in count
        // and type, or invoke throws IllegalArgumentException; an exception thrown by the target
        // arrives wrapped in InvocationTargetException.
        return method.invoke(null, valueArgs);
    }

    /**
     * Takes a Class object, so the by-name lookup and its ClassNotFoundException never happen
     * here, though the exception is still declared.
     */
    public static  Object invokeMethod(Class<?> obj_class, String methodName, Object receiver, Class<?>[] typeArgs, Object[] valueArgs)
            throws SecurityException, IllegalArgumentException, NoSuchMethodException,
            InvocationTargetException, ClassNotFoundException, IllegalAccessException {
        // typeArgs must match the declared parameters exactly: an int parameter needs int.class,
        // not Integer.class.
        Method method = obj_class.getMethod(methodName, typeArgs);
        return method.invoke(receiver, valueArgs);
    }

    public static  Object invokeMethod(String className, String methodName, Object receiver, Class<?>[] typeArgs, Object[] valueArgs)
            throws SecurityException, IllegalArgumentException, NoSuchMethodException,
            InvocationTargetException, ClassNotFoundException, IllegalAccessException {
        Class obj_class = Class.forName(className);
        Method method = obj_class.getMethod(methodName, typeArgs);
        return method.invoke(receiver, valueArgs);
    }

    /**
     * Returns the Method without calling it, so a caller can invoke it many times after a single
     * lookup.
     */
    public static  Method getMethod(String className, String methodName, Class<?>[] typeArgs)
            throws SecurityException, IllegalArgumentException, NoSuchMethodException,
            InvocationTargetException, ClassNotFoundException, IllegalAccessException {
        Class obj_class = Class.forName(className);
        Method method = obj_class.getMethod(methodName, typeArgs);
        return method;
    }

    public static  Object getFieldObject(String className, Object object, String fieldName)
            throws SecurityException, ClassNotFoundException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Class obj_class = Class.forName(className);
        // getDeclaredField does not search superclasses; a field declared on a parent needs the
        // parent's class name.
        Field field = obj_class.getDeclaredField(fieldName);
        field.setAccessible(true);
        // Primitive fields come back boxed, for example an int field as an Integer.
        return field.get(object);
    }

    public static  Object getStaticFieldObject(String className, String fieldName)
            throws SecurityException, ClassNotFoundException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Class obj_class = Class.forName(className);
        Field field = obj_class.getDeclaredField(fieldName);
        field.setAccessible(true);
        // get(null) is valid only for static fields; an instance field throws NullPointerException
        // here.
        return field.get(null);
    }

    public static  void setFieldObject(String className, String fieldName, Object object, Object fieldValue)
            throws SecurityException, ClassNotFoundException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Class obj_class = Class.forName(className);
        Field field = obj_class.getDeclaredField(fieldName);
        field.setAccessible(true);
        // A primitive field accepts a boxed value that unboxes or widens to its type, for example
        // Integer into a long; any other type throws IllegalArgumentException.
        field.set(object, fieldValue);
    }

    public static  void setStaticFieldObject(String className, String fieldName, Object fieldValue)
            throws SecurityException, ClassNotFoundException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Class obj_class = Class.forName(className);
        Field field = obj_class.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, fieldValue);
    }
}
