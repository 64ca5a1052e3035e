/*
 * Configures a class repository, typed "CLASS", from the classes passed to the constructor.
 */
package com.ca.codesv.sdk;

import java.util.Arrays;
import java.util.List;

/**
 * Classes whose methods annotated with TransactionDefinition are the transactions.
 */
public class ClassRepositoryConfig implements RepositoryConfig {

    private final List<Class<?>> classes;

    public ClassRepositoryConfig(Class<?>... classes) {
        // Arrays.asList gives a fixed-size list over the varargs array, so classes cannot be added
        // or removed later.
        this.classes = Arrays.asList(classes);
    }

    @Override
    public String getType() {
        return "CLASS";
    }

    public List<Class<?>> getClasses() {
        return classes;
    }
}
