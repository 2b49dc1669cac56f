/*
 * Marks fields with an optional string value, retained at runtime so reflection can read it, and
 * documented in Javadoc.
 */
package com.valneria.gpm.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DeviceAnnotation {
    String value() default "";
}
