package privirel.ng.restapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import privirel.model.GsonUtil;

/**
 * Custom converter factory for:
 * 1. Parse HAL responses to model objects (Responses need to be annotated with
 *    {@link UnwrapJson} to indicate a single field to unwrap)
 * 2. Using different Gson instances for awkward API date formats with {@link TimeFormat} annotation.
 */
public class AnnotatedJsonConverterFactory extends Converter.Factory {

    /**
     * Two extra Gson instances are built up front, identical except for the Date adapters
     * (milliseconds or seconds). Both also get the Privirel type adapters and HAL support; the
     * default instance is used as given.
     */
    public AnnotatedJsonConverterFactory(final Gson defaultGson) {
        this.defaultGson = defaultGson;

        final GsonBuilder milliGsonBuilder = new GsonBuilder()
                .registerTypeAdapter(Date.class, GsonUtil.MILLIS_DESERIALIZER)
                .registerTypeAdapter(Date.class, GsonUtil.MILLIS_SERIALIZER);
        GsonUtil.addPrivirelTypeAdapters(milliGsonBuilder);
        GsonUtil.addHalSupport(milliGsonBuilder);
        milliGson = milliGsonBuilder.create();

        final GsonBuilder secondGsonBuilder = new GsonBuilder()
                .registerTypeAdapter(Date.class, GsonUtil.SECONDS_DESERIALIZER)
                .registerTypeAdapter(Date.class, GsonUtil.SECONDS_SERIALIZER);
        GsonUtil.addPrivirelTypeAdapters(secondGsonBuilder);
        GsonUtil.addHalSupport(secondGsonBuilder);
        secondGson = secondGsonBuilder.create();
    }

    private final Gson defaultGson;
    private final Gson milliGson;
    private final Gson secondGson;

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        TimeFormat.Style timeFormatRequested = TimeFormat.Style.DEFAULT;
        String fieldToUnwrap = null;
        boolean hasRequestedAnnotation = false;

        // Both annotations may appear on the same method. If one kind is repeated, the last one
        // wins.
        for (Annotation annotation : annotations) {
            if (annotation instanceof UnwrapJson) {
                fieldToUnwrap = ((UnwrapJson) annotation).value();
                hasRequestedAnnotation = true;
            } else if (annotation instanceof TimeFormat) {
                timeFormatRequested = ((TimeFormat) annotation).value();
                hasRequestedAnnotation = true;
            }
        }

        // An UnwrapJson without a TimeFormat still claims the type and uses the default Gson.
        if (hasRequestedAnnotation) {
            Gson gsonToUse = chooseGson(timeFormatRequested);
            // The adapter is resolved once per service method, not once per response.
            TypeAdapter<?> adapter = gsonToUse.getAdapter(TypeToken.get(type));
            return new ResponseBodyConverter<>(gsonToUse, adapter, fieldToUnwrap);
        }

        // returning null lets the next factory in line handle the type
        return null;
    }

    private Gson chooseGson(TimeFormat.Style timeFormatRequested) {
        switch (timeFormatRequested) {
            case MILLISECONDS:
                return milliGson;
            case SECONDS:
                return secondGson;
            default:
                return defaultGson;
        }
    }

    private static class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {

        private final Gson gson;
        private final TypeAdapter<T> adapter;
        private final String field;

        private ResponseBodyConverter(Gson gson, TypeAdapter<T> adapter, String field) {
            this.gson = gson;
            this.adapter = adapter;
            this.field = field;
        }

        @Override
        public T convert(ResponseBody value) throws IOException {
            try {
                // In unwrap mode the whole body is parsed into a tree and only the named member is
                // converted. A body that is not a JSON object makes getAsJsonObject throw.
                if (field != null) {
                    JsonObject json = new JsonParser().parse(value.charStream()).getAsJsonObject();
                    return adapter.fromJsonTree(json.get(field));
                }
                return adapter.read(gson.newJsonReader(value.charStream()));
            } finally {
                value.close();
            }
        }
    }
}
