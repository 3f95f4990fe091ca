package com.vector.davinci.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates any field with the lock that must not guards it.
 * To be used with threadsafe classes.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.CLASS)
public @interface MustNotGuardedBy
{
    // Names the lock that must not guard the annotated field or method.
    String value();
}
