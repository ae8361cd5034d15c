/*
 * Runtime-retained method annotation that holds a numeric API version, stored as a double so
 * fractional versions such as 1.5 can be expressed.
 */
package com.intel.console.rest.Infrastructure;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RestVersion {
    double value();
}
