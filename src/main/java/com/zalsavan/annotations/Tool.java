package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of a tool object as a tool an agent may call. The method's parameters are
 * strings, named in order by {@link #params()}; its return value, as text, is the tool's result,
 * and an exception it throws is the tool's failure.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tool {

    /** The tool name the model calls. */
    String name();

    /** What the tool does, for the model. */
    String description();

    /** The argument names, one per method parameter, in order. */
    String[] params() default {};
}
