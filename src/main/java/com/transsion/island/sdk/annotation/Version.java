package com.transsion.island.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lowest island service version that understands the annotated bean field; read by the version tables.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Version {
    /**
     * RUNTIME retention is what lets the version tables read these values by reflection.
     */
    String name();

    int minVersion();
}
