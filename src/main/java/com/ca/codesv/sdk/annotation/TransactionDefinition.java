package com.ca.codesv.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a class repository as a transaction with a name and tags.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TransactionDefinition {

    /**
     * RUNTIME retention is needed so that reflection can find the annotation on methods.
     */
    String name();

    /**
     * Defaults to no tags, so only a rule with an empty tag list takes the method.
     */
    String[] tags() default {};
}
