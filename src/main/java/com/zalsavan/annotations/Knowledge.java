package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Knowledge-source declarations; {@link Type} names where a source's documents come from. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Knowledge {

    /** Where a knowledge source's documents come from. */
    enum Type {
        /** Files under a path on disk. */
        FILE,
        /** Documents added at run time and held in memory. */
        MEMORY
    }
}
