package com.ca.codesv.protocols.http.dsl.marshaller;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Gson adapter factory for the DSL types; it adds no special adapter, so Gson's own are used.
 */
public class CodeSvTypeFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson this factory does not handle the type, so Gson moves on to its
        // other factories.
        return null;
    }
}
