/*
 * Stand-in, written for this project from its callers (ViewAPI, GsonUtil): a Gson factory that
 * picks the subclass of a base type by a label field of the JSON object. The served gson-extras
 * class has no default type, and it drops the label field; the project reads both the label field
 * (Block.getType(), Watchable.getType()) and expects labels it does not know to fall back to the
 * default type, so this one keeps the field and has registerDefaultType.
 */
package com.google.gson.typeadapters;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private final Class<?> baseType;
    private final String typeFieldName;
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
    private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<>();
    private Class<? extends T> defaultType;

    private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
        if (typeFieldName == null || baseType == null) {
            throw new NullPointerException();
        }
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
        return new RuntimeTypeAdapterFactory<>(baseType, "type");
    }

    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        if (type == null || label == null) {
            throw new NullPointerException();
        }
        if (subtypeToLabel.containsKey(type) || labelToSubtype.containsKey(label)) {
            throw new IllegalArgumentException("types and labels must be unique");
        }
        labelToSubtype.put(label, type);
        subtypeToLabel.put(type, label);
        return this;
    }

    /**
     * The type read when the label is missing or matches no registered subtype.
     */
    public RuntimeTypeAdapterFactory<T> registerDefaultType(Class<? extends T> type) {
        if (type == null) {
            throw new NullPointerException();
        }
        defaultType = type;
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(final Gson gson, TypeToken<R> type) {
        if (type.getRawType() != baseType) {
            return null;
        }
        final TypeAdapter<JsonElement> jsonElementAdapter = gson.getAdapter(JsonElement.class);
        final Map<Class<?>, TypeAdapter<?>> delegates = new LinkedHashMap<>();
        for (Class<?> subtype : subtypeToLabel.keySet()) {
            delegates.put(subtype, gson.getDelegateAdapter(this, TypeToken.get(subtype)));
        }
        if (defaultType != null && !delegates.containsKey(defaultType)) {
            delegates.put(defaultType, gson.getDelegateAdapter(this, TypeToken.get(defaultType)));
        }

        return new TypeAdapter<R>() {
            @SuppressWarnings("unchecked")
            @Override
            public R read(JsonReader in) throws IOException {
                JsonElement jsonElement = jsonElementAdapter.read(in);
                if (jsonElement == null || jsonElement.isJsonNull()) {
                    return null;
                }
                JsonElement labelElement = jsonElement.getAsJsonObject().get(typeFieldName);
                String label = labelElement == null || labelElement.isJsonNull() ? null : labelElement.getAsString();
                Class<?> subtype = label == null ? null : labelToSubtype.get(label);
                if (subtype == null) {
                    subtype = defaultType;
                }
                if (subtype == null) {
                    throw new JsonParseException("cannot deserialize " + baseType + " subtype named "
                            + label + "; did you forget to register a subtype?");
                }
                return (R) delegates.get(subtype).fromJsonTree(jsonElement);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void write(JsonWriter out, R value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                Class<?> srcType = value.getClass();
                TypeAdapter<R> delegate = (TypeAdapter<R>) delegates.get(srcType);
                if (delegate == null) {
                    // Unlike gson-extras, which throws a JsonParseException for a class with no
                    // registered label, this writes such a value with its own delegate adapter and
                    // no label field.
                    delegate = (TypeAdapter<R>) gson.getDelegateAdapter(RuntimeTypeAdapterFactory.this, TypeToken.get(srcType));
                }
                JsonElement tree = delegate.toJsonTree(value);
                String label = subtypeToLabel.get(srcType);
                // Where the tree already holds a field of that name, gson-extras throws unless it
                // is set to maintain the type field. This stub keeps the tree as written and adds
                // no label.
                if (label != null && tree.isJsonObject() && !tree.getAsJsonObject().has(typeFieldName)) {
                    JsonObject clone = new JsonObject();
                    clone.add(typeFieldName, new JsonPrimitive(label));
                    for (Map.Entry<String, JsonElement> e : tree.getAsJsonObject().entrySet()) {
                        clone.add(e.getKey(), e.getValue());
                    }
                    tree = clone;
                }
                Streams.write(tree, out);
            }
        }.nullSafe();
    }
}
