/*
 * Stand-in, written for this project: Gson has no class of this name (its own reflective factory
 * is final and hides its bound fields). This is the base of the project's HAL factories
 * (privirel.ng.hal): it builds an object's constructor and its map of bound fields by the Gson 2.8
 * rules (excluder, @SerializedName with alternates, field naming, generic types resolved against
 * the subclass), and leaves create() to the subclass. Unlike Gson, a field that a subclass
 * declares again under the same JSON name hides the superclass's field instead of failing.
 */
package com.google.gson.internal.bind;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractReflectiveTypeAdapterFactory implements TypeAdapterFactory {
    private final ConstructorConstructor constructorConstructor;
    private final FieldNamingStrategy fieldNamingPolicy;
    private final Excluder excluder;

    public AbstractReflectiveTypeAdapterFactory(ConstructorConstructor constructorConstructor,
            FieldNamingStrategy fieldNamingPolicy, Excluder excluder,
            JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory) {
        this.constructorConstructor = constructorConstructor;
        this.fieldNamingPolicy = fieldNamingPolicy;
        this.excluder = excluder;
    }

    protected ObjectConstructor<?> getConstructor(TypeToken<?> type) {
        return constructorConstructor.get(type);
    }

    private boolean includeField(Field f, boolean serialize) {
        return !excluder.excludeClass(f.getType(), serialize) && !excluder.excludeField(f, serialize);
    }

    private List<String> getFieldNames(Field f) {
        SerializedName annotation = f.getAnnotation(SerializedName.class);
        if (annotation == null) {
            return Collections.singletonList(fieldNamingPolicy.translateName(f));
        }
        List<String> names = new ArrayList<>();
        names.add(annotation.value());
        Collections.addAll(names, annotation.alternate());
        return names;
    }

    protected Map<String, BoundField> getBoundFields(Gson context, TypeToken<?> type, Class<?> raw) {
        Map<String, BoundField> result = new LinkedHashMap<>();
        if (raw.isInterface()) {
            return result;
        }
        Type declaredType = type.getType();
        while (raw != Object.class) {
            for (Field field : raw.getDeclaredFields()) {
                boolean serialize = includeField(field, true);
                boolean deserialize = includeField(field, false);
                if (!serialize && !deserialize) {
                    continue;
                }
                field.setAccessible(true);
                Type fieldType = $Gson$Types.resolve(type.getType(), raw, field.getGenericType());
                List<String> names = getFieldNames(field);
                for (int i = 0; i < names.size(); i++) {
                    String name = names.get(i);
                    // The subclass is visited first, so its field keeps the name.
                    if (!result.containsKey(name)) {
                        result.put(name, new FieldBinding(context, field, name, TypeToken.get(fieldType),
                                serialize && i == 0, deserialize));
                    }
                }
            }
            type = TypeToken.get($Gson$Types.resolve(type.getType(), raw, raw.getGenericSuperclass()));
            raw = type.getRawType();
        }
        return result;
    }

    public abstract static class BoundField {
        public final String name;
        public final boolean serialized;
        public final boolean deserialized;

        protected BoundField(String name, boolean serialized, boolean deserialized) {
            this.name = name;
            this.serialized = serialized;
            this.deserialized = deserialized;
        }

        public abstract boolean writeField(Object value) throws IOException, IllegalAccessException;

        public abstract void write(JsonWriter writer, Object value) throws IOException, IllegalAccessException;

        public abstract void read(JsonReader reader, Object value) throws IOException, IllegalAccessException;
    }

    private static final class FieldBinding extends BoundField {
        private final Gson context;
        private final Field field;
        private final TypeToken<?> fieldType;
        private TypeAdapter<?> typeAdapter;

        FieldBinding(Gson context, Field field, String name, TypeToken<?> fieldType,
                boolean serialized, boolean deserialized) {
            super(name, serialized, deserialized);
            this.context = context;
            this.field = field;
            this.fieldType = fieldType;
        }

        /**
         * Made on first use, so a field that no JSON names needs no adapter.
         */
        private TypeAdapter<?> typeAdapter() {
            if (typeAdapter == null) {
                typeAdapter = context.getAdapter(fieldType);
            }
            return typeAdapter;
        }

        @Override
        public boolean writeField(Object value) throws IllegalAccessException {
            return serialized && field.get(value) != value;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void write(JsonWriter writer, Object value) throws IOException, IllegalAccessException {
            Object fieldValue = field.get(value);
            TypeAdapter adapter = typeAdapter();
            // A value of a subclass is written with its own adapter, as Gson does.
            if (fieldValue != null && !fieldType.getRawType().isPrimitive()
                    && fieldValue.getClass() != fieldType.getRawType()) {
                // Unlike Gson, this switches on any class mismatch and asks for the raw class's
                // adapter. Gson's runtime-type wrapper keeps the declared type's adapter when the
                // value's class would get a reflective one but the declared type has its own. It
                // also never swaps for a parameterized field type such as List<String>.
                adapter = context.getAdapter(fieldValue.getClass());
            }
            adapter.write(writer, fieldValue);
        }

        @Override
        public void read(JsonReader reader, Object value) throws IOException, IllegalAccessException {
            Object fieldValue = typeAdapter().read(reader);
            boolean primitive = Primitives.isPrimitive(fieldType.getRawType());
            if (fieldValue != null || !primitive) {
                field.set(value, fieldValue);
            }
        }
    }
}
