/*
 * Runtime-retained class annotation naming the API a class serves; only apiName has no default, so
 * it is the one member every use must set.
 */
package com.transsion.apiinvoke.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RouterApi {
    String packageName() default "";

    String apiName();

    int constructorType() default 0;

    long livingTime() default -1;
}
