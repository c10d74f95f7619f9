/*
 * Reads HAL JSON into annotated model classes, with each field found by member name whether it
 * sits at the top level or one level down in "_links" or "_embedded". create hands back an adapter
 * only when the raw type carries HalResource, and null otherwise, so Gson tries its other
 * factories. Reading walks the object once, and nested members go through the same field lookup as
 * top-level ones. Writing skips this factory and uses Gson's next adapter for the type, which it
 * looks up again on every write.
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
import java.util.function.Supplier;

/**
 * Gson factory for classes marked with HalResource. A field is filled from the member of the same
 * name in the object itself, in its "_links" object (a Link, or the link of an AsyncResource) or in
 * its "_embedded" object (the value, or the embedded value of an AsyncResource). Other members
 * are skipped.
 */
public final class HalTypeAdapterFactory extends AbstractReflectiveTypeAdapterFactory {
    private static final String LINKS = "_links";
    private static final String EMBEDDED = "_embedded";

    public HalTypeAdapterFactory(ConstructorConstructor constructorConstructor,
            FieldNamingStrategy fieldNamingPolicy,
            Excluder excluder,
            JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory) {
        super(constructorConstructor, fieldNamingPolicy, excluder, jsonAdapterFactory);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        if (!raw.isAnnotationPresent(HalResource.class)) {
            return null;
        }
        ObjectConstructor<T> constructor = (ObjectConstructor<T>) getConstructor(type);
        // getDelegateAdapter skips this factory, so writing never loops back into this adapter;
        // the supplier defers that lookup until the first write.
        return new Adapter<>(constructor, getBoundFields(gson, type, raw), () -> gson.getDelegateAdapter(this, type));
    }

    private static final class Adapter<T> extends TypeAdapter<T> {
        private final ObjectConstructor<T> constructor;
        private final Map<String, BoundField> boundFields;
        private final Supplier<TypeAdapter<T>> writer;

        Adapter(ObjectConstructor<T> constructor, Map<String, BoundField> boundFields, Supplier<TypeAdapter<T>> writer) {
            this.constructor = constructor;
            this.boundFields = boundFields;
            this.writer = writer;
        }

        @Override
        public T read(JsonReader in) throws IOException {
            // A JSON null gives null without building an instance.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            T instance = constructor.construct();
            try {
                in.beginObject();
                while (in.hasNext()) {
                    String name = in.nextName();
                    // A "_links" or "_embedded" member that is not an object, such as null, is
                    // treated as an ordinary member and skipped unless a field has that name.
                    // Nested and top-level members feed the same fields in document order, so with
                    // {"title":"a","_embedded":{"title":"b"}} both values are read into title, "b"
                    // last.
                    if ((LINKS.equals(name) || EMBEDDED.equals(name)) && in.peek() == JsonToken.BEGIN_OBJECT) {
                        in.beginObject();
                        while (in.hasNext()) {
                            readField(in, in.nextName(), instance);
                        }
                        in.endObject();
                    } else {
                        readField(in, name, instance);
                    }
                }
                in.endObject();
            } catch (IllegalStateException e) {
                throw new JsonSyntaxException(e);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            return instance;
        }

        private void readField(JsonReader in, String name, T instance) throws IOException, IllegalAccessException {
            BoundField field = boundFields.get(name);
            // Unknown names and fields not meant for reading are skipped; skipValue consumes the
            // whole value, including any nested arrays or objects.
            if (field == null || !field.deserialized) {
                in.skipValue();
            } else {
                field.read(in, instance);
            }
        }

        /**
         * Written as a plain object, by Gson's own adapter for the type.
         */
        @Override
        public void write(JsonWriter out, T value) throws IOException {
            writer.get().write(out, value);
        }
    }
}
