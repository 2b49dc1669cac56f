/*
 * Reads an XID value from an optional external class through reflection. It returns "NA" whenever
 * the class, its getDataFromTGPA(String, String) method, an instance or the result is unavailable.
 * getXid caches the class and method in static fields after the first successful lookup, but
 * builds a new instance on every call through the nested Reflection helpers. Those helpers log
 * errors and return null instead of throwing, and getXid uses only newInstance among them.
 */
package com.valneria.gpm.share;

import com.valneria.gpm.utils.GPMLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TGPAHelper {
    /**
     * Cached lookups filled lazily by getXid; a failed class lookup leaves the field null, so the
     * next call tries again.
     */
    private static Class<?> sTGPAClass = null;
    private static Method sGetDataFromTGPAMethod = null;
    private static Object sTGPAInstance = null;
    private static final String TGPAMAINENTRY = "com.ihoc.mgpa.PerformanceAdjuster";

    private static class Reflection {
        /**
         * Reads a field by name from the named class after making it accessible, passing
         * defaultValue as the target object, which Field.get ignores for a static field; failures
         * print the stack trace and yield null.
         */
        private static Object getStaticField(final String clazz, final String fieldName, final Object defaultValue) {
            try {
                Class<?> ref = Class.forName(clazz);
                if (ref == null) {
                    return null;
                }
                Field f = ref.getDeclaredField(fieldName);
                if (f == null) {
                    return null;
                }
                f.setAccessible(true);
                return f.get(defaultValue);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Calls a static method found by exact name and parameter types, with a null receiver.
         * Every failure, including an exception thrown by the target, is logged and turned into a
         * null result, so a null return cannot be told apart from a method that returned null.
         */
        private static Object invokeStaticMethod(final String clazz, final String name, final Object[] params, final Class<?>[] classParams) {
            try {
                Class<?> ref = Class.forName(clazz);
                if (ref == null) {
                    return null;
                }
                Method m = ref.getDeclaredMethod(name, classParams);
                if (m == null) {
                    return null;
                }
                m.setAccessible(true);
                return m.invoke(null, params);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                GPMLogger.e("ClassNotFoundException " + e.getMessage());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                GPMLogger.e("localNoSuchMethodException " + e.getMessage());
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                GPMLogger.e("localInvocationTargetException " + e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                GPMLogger.e("localIllegalAccessException " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                GPMLogger.e("localException " + e.getMessage());
            }
            return null;
        }

        private static Object newInstance(final String clazz, final Object[] params, final Class<?>[] classParams) {
            try {
                Class<?> ref = Class.forName(clazz);
                if (ref == null) {
                    return null;
                }
                // A null params array uses the no-argument constructor via Class.newInstance.
                // Otherwise a public constructor matching classParams is looked up, so an empty
                // array, as getXid passes, selects the public no-argument constructor.
                if (params == null) {
                    return ref.newInstance();
                } else {
                    Constructor<?> constructor = ref.getConstructor(classParams);
                    if (constructor == null) {
                        return null;
                    }
                    return constructor.newInstance(params);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                GPMLogger.e("Ref ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                GPMLogger.e("Ref NoSuchMethodException");
            } catch (InstantiationException e) {
                e.printStackTrace();
                GPMLogger.e("Ref InstantiationException");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                GPMLogger.e("Ref IllegalAccessException");
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                GPMLogger.e("Ref InvocationTargetException");
            } catch (Exception e) {
                e.printStackTrace();
                GPMLogger.e("Ref other exception");
            }
            return null;
        }
    }

    public static String getXid() {
        // Loaded once; if the class is absent, every call retries the lookup and returns "NA".
        if (sTGPAClass == null) {
            try {
                sTGPAClass = Class.forName(TGPAMAINENTRY);
            } catch (ClassNotFoundException e) {
                GPMLogger.e("Cannot reflect PerformanceAdjuster: " + e.getMessage());
            }
        }

        if (sTGPAClass == null) {
            GPMLogger.e("cannot find: " + TGPAMAINENTRY);
            return "NA";
        }

        if (sGetDataFromTGPAMethod == null) {
            try {
                sGetDataFromTGPAMethod = sTGPAClass.getDeclaredMethod("getDataFromTGPA", String.class, String.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                GPMLogger.e("cannot reflect getDataFromTGPA");
                return "NA";
            }
        }

        if (sGetDataFromTGPAMethod == null) {
            return "NA";
        }

        // A new instance is created on every call and replaces the previous one in sTGPAInstance;
        // creation failures come back as null.
        sTGPAInstance = Reflection.newInstance(TGPAMAINENTRY, new Object[] {}, new Class[] {});

        if (sTGPAInstance == null) {
            GPMLogger.e("TGPAInstance is NULL");
            return "NA";
        }

        try {
            // Asks for key "XID" with an empty second argument; any non-null result is converted
            // with String.valueOf, so a non-string result is returned as its string form.
            Object ret = sGetDataFromTGPAMethod.invoke(sTGPAInstance, "XID", "");
            if (ret == null) {
                return "NA";
            }
            return String.valueOf(ret);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
            GPMLogger.e("cannot invoke GetDataFromTGPAMethod");
            return "NA";
        }
    }
}
