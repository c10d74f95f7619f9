/*
 * Readers pull typed values out of a JsonObject, some falling back to a default, and registration
 * helpers set up a GsonBuilder with the adapters the models need: exact-type deserializers for
 * image maps, day sets and bulletins, HAL link factories and runtime-typed Watchable subtypes.
 * Shared Date adapters convert between Date and numbers of seconds or milliseconds, and on read
 * fall back to ISO 8601 text. The image and bulletin deserializers build their own Gson, so
 * adapters on the caller's builder do not reach inside them.
 */
package privirel.model;

import android.net.Uri;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.bind.JsonAdapterAnnotationTypeAdapterFactory;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privirel.ng.data.WildcardRule;
import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.hal.AsyncResourceTypeAdapterFactory;
import privirel.ng.hal.HalTypeAdapterFactory;
import privirel.ng.mediamorph.data.Bulletin;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.mediamorph.data.WatchableTvProgram;

/**
 * Utility functions for Gson
 */
public class GsonUtil {

    private static final String TAG = "GsonUtil";

    /**
     * Reads a number directly or parses a numeric string, e.g. "42" gives 42 while "4x" keeps the
     * default; a missing key keeps it too, but a non-primitive value throws ClassCastException
     * from getAsJsonPrimitive.
     */
    public static int getInt(JsonObject from, String key, int defaultValue) {
        JsonPrimitive value = from.getAsJsonPrimitive(key);
        if (value == null) {
            return defaultValue;
        }

        if (value.isNumber()) {
            defaultValue = value.getAsInt();
        } else {
            try {
                defaultValue = Integer.parseInt(value.getAsString());
            } catch (Exception ignore) {
            }
        }

        return defaultValue;
    }

    /**
     * Try to parse a json string into a json object
     *
     * @return Json object parsed from the string, or null if parsing failed
     */
    public static JsonObject parseJsonObject(String from) {
        // Returns null both for malformed text and for valid JSON that is not an object, such as
        // "[1,2]", because getAsJsonObject throws inside the try.
        JsonParser p = new JsonParser();
        JsonObject retval = null;
        try {
            retval = p.parse(from).getAsJsonObject();
        } catch (Exception e) {
            Utility.Log.e(TAG, "parseJsonObject: failed", e);
            //bad json parsing
        }
        return retval;
    }

    public static boolean readBoolean(JsonObject from, String key, boolean defaultValue) {
        // Accepts both integer values (positive means true) and boolean values
        JsonElement element = from.get(key);
        if (element != null) {
            try {
                // Example: 2 gives true, 0 gives false, and true makes getAsInt throw so
                // getAsBoolean yields true; a value that fits neither throws from the fallback.
                defaultValue = element.getAsInt() > 0;
            } catch (Exception e) {
                defaultValue = element.getAsBoolean();
            }
        }
        return defaultValue;
    }

    public static long readLong(JsonObject from, String key, long defaultValue) {
        JsonElement element = from.get(key);
        if (element != null) {
            // No fallback: a present but non-numeric value such as "abc" throws
            // NumberFormatException, and JSON null throws too, instead of returning the default;
            // readInt behaves the same.
            defaultValue = element.getAsLong();
        }
        return defaultValue;
    }

    public static int readInt(JsonObject from, String key, int defaultValue) {
        JsonElement element = from.get(key);
        if (element != null) {
            defaultValue = element.getAsInt();
        }
        return defaultValue;
    }

    public static Date readMillisSinceDate(JsonObject from, String key) {
        // A multiplier of 1 means the stored value is already epoch milliseconds; a missing key
        // gives null.
        return readDate(from, key, 1);
    }

    private static Date readDate(JsonObject from, String key, int multiplier) {
        Date retval = null;
        JsonElement element = from.get(key);
        if (element != null) {
            // The multiplier turns the stored unit into milliseconds, e.g. 5 with 1000 would give
            // 5000.
            retval = new Date(element.getAsLong() * multiplier);
        }
        return retval;
    }

    public static String readString(JsonObject from, String key) {
        return readString(from, key, null);
    }

    public static String readString(JsonObject from, String key, String defaultValue) {
        JsonElement element = from.get(key);
        if (element != null) {
            // An explicit JSON null gives null even when a default was passed; only a missing key
            // returns the default.
            defaultValue = (element.isJsonNull() ? null : element.getAsString());
        }
        return defaultValue;
    }

    public static <T extends Enum<T>> T readEnum(JsonObject from, Class<T> enumClass, String key, T defaultValue) {
        // The default goes in as its string so a missing key maps back to it through valueOf,
        // provided toString returns the constant's name.
        String name = readString(from, key, defaultValue == null ? null : defaultValue.toString());

        T retval = null;
        if (name != null) {
            try {
                // An unknown name makes valueOf throw, leaving null rather than the default, e.g.
                // default A with value "Z" gives null.
                retval = Enum.valueOf(enumClass, name);
            } catch (Exception ignore) {
            }
        }
        return retval;
    }

    public static void addPrivirelTypeAdapters(GsonBuilder builder) {

        // Type-registered adapters apply only to exactly these declared types, so a field declared
        // as Map<String, List<EpgMetadataImage>> rather than HashMap is not handled.
        builder
                .registerTypeAdapter(new TypeToken<HashMap<String, List<EpgMetadataImage>>>() {
                }.getType(), new EpgMetadataImagesDeserializer())
                .registerTypeAdapter(Bulletin.class, new BulletinDeserializer());
        builder.registerTypeAdapter(new TypeToken<Set<WildcardRule.Day>>() {
        }.getType(), new DayDeserializer());
    }

    /**
     * add support for deserializing objects with their hal links separated from json source
     */
    public static AsyncResourceTypeAdapterFactory addHalSupport(GsonBuilder builder) {

        // One ConstructorConstructor with no instance creators and one annotation factory are
        // shared by both HAL factories; IDENTITY naming keeps Java field names as JSON keys.
        ConstructorConstructor cc = new ConstructorConstructor(new HashMap<>());
        JsonAdapterAnnotationTypeAdapterFactory atf = new JsonAdapterAnnotationTypeAdapterFactory(cc);
        AsyncResourceTypeAdapterFactory asyncResourceTypeAdapterFactory = new AsyncResourceTypeAdapterFactory(cc, FieldNamingPolicy.IDENTITY, Excluder.DEFAULT, atf);

        builder.registerTypeAdapterFactory(asyncResourceTypeAdapterFactory);
        builder.registerTypeAdapterFactory(new HalTypeAdapterFactory(cc, FieldNamingPolicy.IDENTITY, Excluder.DEFAULT, atf));
        // Only the async factory is returned, for callers that need it after the Gson is built.
        return asyncResourceTypeAdapterFactory;
    }

    public static void addWatchableTypeAdapters(GsonBuilder builder) {
        // Both factories target Watchable itself, the first keyed on the field that of(Class)
        // defaults to with subtype EVENT, the second on "sourceType"; Gson uses the first factory
        // that handles a type, so registration order decides which field is read.
        builder.registerTypeAdapterFactory(RuntimeTypeAdapterFactory
                .of(Watchable.class)
                .registerDefaultType(Watchable.class)
                .registerSubtype(WatchableEvent.class, "EVENT")
        );
        builder.registerTypeAdapterFactory(RuntimeTypeAdapterFactory
                .of(Watchable.class, "sourceType")
                .registerDefaultType(Watchable.class)
                .registerSubtype(WatchableTvProgram.class, "privirel-program")
        );
    }

    /**
     * Deserializes a comma separated list of day short hands into a set of days
     */
    public static class DayDeserializer implements JsonDeserializer<Set<WildcardRule.Day>> {

        /**
         * Maps each Day's shortHand to the Day; two constants sharing a shortHand would leave the
         * later one.
         */
        private final Map<String, WildcardRule.Day> reverse;

        public DayDeserializer() {
            reverse = new HashMap<>();
            for (WildcardRule.Day d : WildcardRule.Day.values()) {
                reverse.put(d.shortHand, d);
            }
        }

        @Override
        public Set<WildcardRule.Day> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Tokens are not trimmed, so each must match a shortHand exactly; unknown tokens are
            // skipped, so an input with none known gives an empty set.
            String[] strings = json.getAsString().split(",");
            if (Utility.isEmpty(strings)) return Collections.emptySet();
            HashSet<WildcardRule.Day> set = new HashSet<>();
            for (String s : strings) {
                WildcardRule.Day day = reverse.get(s);
                if (day != null) set.add(day);
            }
            return set;
        }
    }


    /**
     * (De)serializers for Date objects stored as timestamps in seconds and in milliseconds
     */
    public static final TimeSinceDeserializer SECONDS_DESERIALIZER = new TimeSinceDeserializer(1000l);
    /**
     * With seconds, 90 in JSON becomes 90000 ms on read, and 90999 ms becomes 90 on write.
     */
    public static final TimeSinceSerializer SECONDS_SERIALIZER = new TimeSinceSerializer(1000l);

    public static final TimeSinceDeserializer MILLIS_DESERIALIZER = new TimeSinceDeserializer(1l);
    public static final TimeSinceSerializer MILLIS_SERIALIZER = new TimeSinceSerializer(1l);


    /**
     * The multiplier is milliseconds per stored unit.
     */
    public static class TimeSinceDeserializer implements JsonDeserializer<Date> {
        private final long multiplier;

        public TimeSinceDeserializer(long multiplier) {
            this.multiplier = multiplier;
        }

        @Override
        public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            if (element == null) return null;
            try {
                return new Date(element.getAsLong() * multiplier);
            } catch (final NumberFormatException e) {
                try {
                    // Reached only when getAsLong throws NumberFormatException, as for non-numeric
                    // text; ISO 8601 is tried next and a parse failure gives null.
                    return ISO8601Utils.parse(element.getAsString(), new ParsePosition(0));
                } catch (ParseException e1) {
                    return null;
                }
            }
        }
    }

    public static class TimeSinceSerializer implements JsonSerializer<Date> {
        private final long multiplier;

        public TimeSinceSerializer(long multiplier) {
            this.multiplier = multiplier;
        }

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // Integer division drops the remainder, so with seconds a round trip loses the
            // sub-second part.
            return src == null ? null : new JsonPrimitive(src.getTime() / multiplier);
        }
    }

    /**
     * Deserializes nested image url maps into lists of images keyed by the innermost key
     */
    public static class EpgMetadataImagesDeserializer implements JsonDeserializer<HashMap<String, List<EpgMetadataImage>>> {
        @Override
        public HashMap<String, List<EpgMetadataImage>> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A fresh Gson reads untyped nested maps, so the casts below are unchecked: a value
            // that is not an object at the first two levels, or not a string at the third, throws
            // ClassCastException.
            Gson gson = new Gson();
            HashMap<String, List<EpgMetadataImage>> retval = new HashMap<>();
            Map<String, Map<String, Map<String, String>>> details = gson.fromJson(json, Map.class);
            if (details != null) {
                for (String key : details.keySet()) {
                    Map<String, Map<String, String>> value = details.get(key);
                    for (String subKey : value.keySet()) {
                        Map<String, String> images = value.get(subKey);
                        for (String image_key : images.keySet()) {
                            String url = images.get(image_key);
                            // A null URL or one containing "placeholder" is flagged as a
                            // placeholder but still added.
                            boolean isPlaceholder = url == null || url.contains("placeholder");
                            List<EpgMetadataImage> l = retval.get(image_key);
                            if (l == null) {
                                l = new ArrayList<>();
                                retval.put(image_key, l);
                            }
                            // Regrouping example: {"a":{"b":{"c":"u"}}} yields {"c":[image(a, b,
                            // u)]}, so entries that share an innermost key under different outer
                            // keys land in one list.
                            l.add(new EpgMetadataImage(key, subKey, url, isPlaceholder));
                        }
                    }
                }
            }
            return retval;
        }
    }

    /**
     * Deserializes a bulletin and adds the http scheme to an image url without one
     */
    public static class BulletinDeserializer implements JsonDeserializer<Bulletin> {
        @Override
        public Bulletin deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A separate Gson is built because handing Bulletin.class back to the context would
            // re-enter this deserializer; bulletin dates are read as epoch milliseconds or ISO
            // 8601 text.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, GsonUtil.MILLIS_DESERIALIZER)
                    .create();
            Bulletin bulletin = gson.fromJson(json, Bulletin.class);
            // Only a URL with no scheme gets "http"; any existing scheme is left as is.
            if (bulletin.getImageUrl() != null && Uri.parse(bulletin.getImageUrl()).getScheme() == null) {
                bulletin.setImageUrl(Uri.parse(bulletin.getImageUrl()).buildUpon().scheme("http").toString());
            }
            return bulletin;
        }
    }
}
