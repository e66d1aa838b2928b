package com.misalor.nuts.database.entities;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;

/**
 * Lets Gson read and write AutoValue classes: an abstract class X is handled through its generated
 * AutoValue_X (nested classes: AutoValue_Outer_X) in the same package.
 */
public class AutoValueGsonFactory implements TypeAdapterFactory {
    public static TypeAdapterFactory create() {
        return new AutoValueGsonFactory();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        // Concrete classes, interfaces and classes with no Package are declined; returning null
        // lets Gson's other factories handle them.
        if (!Modifier.isAbstract(raw.getModifiers()) || raw.isInterface() || raw.getPackage() == null) {
            return null;
        }
        // Example: com.x.Outer$Inner gives Outer_Inner, so the lookup is
        // com.x.AutoValue_Outer_Inner.
        String name = raw.getName().substring(raw.getPackage().getName().length() + 1).replace('$', '_');
        try {
            // Loaded through the abstract class's own loader, so the generated class is found
            // beside it.
            Class<?> generated = Class.forName(raw.getPackage().getName() + ".AutoValue_" + name, true, raw.getClassLoader());
            return (TypeAdapter<T>) gson.getAdapter(generated);
        } catch (ClassNotFoundException e) {
            // No generated class: null leaves the type to Gson's other factories.
            return null;
        }
    }
}
