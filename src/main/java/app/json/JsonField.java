/*
 * Runtime annotation on fields, types or methods that sets flexjson conversion options: an output
 * name, whether the element is converted, and optional Transformer and ObjectFactory classes.
 */
package app.json;

import flexjson.ObjectFactory;
import flexjson.transformer.Transformer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE, ElementType.METHOD})
public @interface JsonField {

    String name() default "";

    /**
     * 是否转换该字段
     */
    boolean include() default true;

    Class<? extends Transformer> transformer() default Transformer.class;

    Class<? extends ObjectFactory> objectFactory() default ObjectFactory.class;

}
