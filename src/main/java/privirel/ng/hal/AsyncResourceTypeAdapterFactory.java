/*
 * Plugs into Gson's reflective machinery so that AsyncResource subtypes are read from HAL JSON.
 * For any other type the factory returns null so that other adapters can handle it. Where a value
 * sits in the document decides which field it fills: a value under _embedded fills the embedded
 * data, and one under _links fills the self link. The api set on the factory is copied into each
 * adapter it creates and then into every object that adapter reads.
 */
package privirel.ng.hal;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.bind.AbstractReflectiveTypeAdapterFactory;
import com.google.gson.internal.bind.JsonAdapterAnnotationTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

import privirel.ng.mediamorph.MediaMorphApi;

public final class AsyncResourceTypeAdapterFactory extends AbstractReflectiveTypeAdapterFactory {
    /**
     * The api is read when create runs, so setApi must come before adapters that need it are
     * created. Adapters made earlier keep the value they were given.
     */
    private MediaMorphApi api;

    public AsyncResourceTypeAdapterFactory(ConstructorConstructor constructorConstructor,
            FieldNamingStrategy fieldNamingPolicy,
            Excluder excluder,
            JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory) {
        super(constructorConstructor, fieldNamingPolicy, excluder, jsonAdapterFactory);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();

        if (!AsyncResource.class.isAssignableFrom(raw)) {
            return null;
        }

        // Gson's constructor lookup and bound-field reflection supply instantiation and field
        // access for the concrete subtype.
        ObjectConstructor<T> constructor = (ObjectConstructor<T>) getConstructor(type);
        return (TypeAdapter<T>) new Adapter<>(constructor, getBoundFields(gson, type, raw), this.api);
    }

    public void setApi(MediaMorphApi api) {
        this.api = api;
    }

    public static final class Adapter<T> extends TypeAdapter<T> {
        private final ObjectConstructor<T> constructor;
        private final Map<String, BoundField> boundFields;
        private final MediaMorphApi api;

        Adapter(ObjectConstructor<T> constructor, Map<String, BoundField> boundFields, MediaMorphApi api) {
            this.constructor = constructor;
            this.boundFields = boundFields;
            this.api = api;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            AsyncResource<Object> result = (AsyncResource<Object>) constructor.construct();
            result.api = this.api;

            // getPath returns the JSON path of the value about to be read, for example
            // "$._embedded.items". Cutting the last segment leaves "$._embedded", which selects
            // the embedded field, while "$._links.self" leads to the self field.
            var path = in.getPath();
            try {
                var parent = path.substring(0, path.lastIndexOf('.'));
                BoundField boundField = null;
                if (parent.endsWith("._embedded")) {
                    boundField = boundFields.get("embedded");
                } else if (parent.endsWith("._links")) {
                    boundField = boundFields.get("self");
                }

                // Values found anywhere else, and fields excluded from deserialization, are
                // skipped so the reader moves past the value. In that case the result holds only
                // the api.
                if (boundField != null && boundField.deserialized) {
                    boundField.read(in, result);
                } else {
                    in.skipValue();
                }
            } catch (IllegalStateException e) {
                throw new JsonSyntaxException(e);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }

            return (T) result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }

            out.beginObject();
            try {
                for (var boundField : boundFields.values()) {
                    // writeField reports whether a field takes part in serialization, so excluded
                    // fields are left out entirely.
                    if (boundField.writeField(value)) {
                        out.name(boundField.name);
                        boundField.write(out, value);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            out.endObject();
        }

    }
}
