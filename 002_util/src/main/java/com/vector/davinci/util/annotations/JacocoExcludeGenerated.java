/*
 * Runtime-retained marker for methods, constructors and types, whose required value carries a
 * reason text, such as "uncoverable".
 */
package com.vector.davinci.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE })
public @interface JacocoExcludeGenerated
{
    String value();
}
