/*
 * Static helpers for an Android TV client. They cover reading streams into strings, null-or-empty
 * checks, platform and user-agent strings, a Log wrapper that prefixes tags and can be switched
 * off, Parcel encoding of booleans and dates, HTTP redirect resolution, and URI and content-name
 * cleanup. The only shared state is three static strings. Each is filled on its first request and
 * is never reset. getUserAgentString calls getAppVersionString, so the first user-agent request
 * fills both caches.
 */
package privirel.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;

import javax.net.ssl.SSLHandshakeException;

/**
 * Common conversion and parsing functions
 */
public class Utility {

    private static final String TAG = "Utility";
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Try to convert an input stream to a string
     *
     * @param stream   Input stream to convert
     * @param encoding Encoding of the stream.
     * @return Stream contents as a string.
     * @throws IOException Can be thrown if any IO problems occur.
     */
    public static String convertInputStreamToString(InputStream stream, String encoding) throws IOException {
        // The reader wraps the stream, so closing it in the finally block also closes the caller's
        // stream, whether reading succeeds or fails.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so lines are joined with no separator: "a\nb"
                // becomes "ab".
                total.append(line);
            }
        } finally {
            closeQuietly(reader);
        }
        return total.toString();
    }

    /**
     * Check whether a string is empty (or null).
     *
     * @param value String to check
     * @return whether the string was null or empty.
     */
    public static boolean isEmpty(final CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * Check whether an array is empty (or null).
     *
     * @param array Array to check
     * @return whether the array was null or of size 0.
     */
    public static <T> boolean isEmpty(final T[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Check whether a list is empty (or null).
     *
     * @param list List to check
     * @return whether the list was null or of size 0.
     */
    public static <T> boolean isEmpty(final Collection<T> list) {
        return list == null || list.size() == 0;
    }

    /**
     * Any exception from close is logged and swallowed, so cleanup in finally blocks never
     * replaces the original result or exception.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Utility.Log.e(TAG, "closeQuietly caught exception", e);
            }
        }
    }

    /**
     * Built once, from the first context passed in, then served from the static field.
     */
    public static String getUserAgentString(Context context) {
        if (userAgentString == null) {
            userAgentString = String.format(Locale.US, "ExampleTV/%s (%s; Android %s)", getAppVersionString(context), Build.MODEL, Build.VERSION.RELEASE);
        }
        return userAgentString;
    }

    public static String getPlatformString() {
        if (platformString == null) {
            // The result is "android_tv-" plus getPlatformVersion(), e.g. "android_tv-7.0".
            platformString = getPlatform() + "-" + getPlatformVersion();
        }
        return platformString;
    }

    public static String getUsageStatsPlatform() {
        return getPlatform().toUpperCase();
    }

    public static boolean isDeviceTV() {
        return true;
    }


    public static String getPlatform() {
        return "android_tv";
    }

    public static String getPlatformVersion() {
        // "N" gives "6.1". A null, empty or letter-led release such as "O" gives "7.0". A numeric
        // release such as "9" is returned unchanged.
        String version = Build.VERSION.RELEASE;
        if ("N".equals(version)) {
            version = "6.1";
        } else if (isEmpty(version) || Character.isLetter(version.charAt(0))) {
            version = "7.0";
        }
        return version;
    }

    public static String getAppVersionString(Context context) {
        if (appVersionString == null) {
            try {
                // Any failure here caches "" instead of a name, so later calls return "" without
                // retrying.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersionString = packageInfo.versionName;
            } catch (Exception ignore) {
                appVersionString = "";
            }
        }
        return appVersionString;
    }

    private static String userAgentString;
    private static String platformString;
    private static String appVersionString;

    /**
     * Null safe equals.
     */
    public static boolean equals(Object first, Object second) {
        // When first is non-null, the result depends on first.equals, so a non-symmetric equals
        // can make equals(a, b) differ from equals(b, a).
        return (first == null && second == null) || (first != null && first.equals(second));
    }

    public static class Log {
        /**
         * When true, every method below returns without logging, and the format overloads skip
         * String.format too.
         */
        public static boolean FORCE_DISABLED;

        /**
         * The format overloads format the text first, then delegate to the plain-text overload of
         * the same level, which checks the flag again.
         */
        public static void v(String tag, String format, Object... args) {
            if (!FORCE_DISABLED)
                v(tag, String.format(format, args));
        }

        public static void v(String tag, String text) {
            if (!FORCE_DISABLED)
                android.util.Log.v(completeTag(tag), text);
        }

        public static void d(String tag, String format, Object... args) {
            if (!FORCE_DISABLED)
                d(tag, String.format(format, args));
        }

        public static void d(String tag, String text) {
            if (!FORCE_DISABLED)
                android.util.Log.d(completeTag(tag), text);
        }

        public static void d(String tag, String text, Throwable throwable) {
            if (!FORCE_DISABLED)
                android.util.Log.d(completeTag(tag), text, throwable);
        }

        public static void i(String tag, String format, Object... args) {
            if (!FORCE_DISABLED)
                i(tag, String.format(format, args));
        }

        public static void i(String tag, String text) {
            if (!FORCE_DISABLED)
                android.util.Log.i(completeTag(tag), text);
        }

        public static void w(String tag, String format, Object... args) {
            if (!FORCE_DISABLED)
                w(tag, String.format(format, args));
        }

        public static void w(String tag, String text) {
            if (!FORCE_DISABLED)
                android.util.Log.w(completeTag(tag), text);
        }

        public static void e(String tag, String format, Object... args) {
            if (!FORCE_DISABLED)
                e(tag, String.format(format, args));
        }

        public static void e(String tag, String text) {
            if (!FORCE_DISABLED)
                android.util.Log.e(completeTag(tag), text);
        }

        public static void e(String tag, String text, Throwable throwable) {
            if (!FORCE_DISABLED)
                android.util.Log.e(completeTag(tag), text, throwable);
        }

        /**
         * Takes the throwable before the varargs, so the format arguments come after it.
         */
        public static void e(String tag, String format, Throwable throwable, Object... args) {
            if (!FORCE_DISABLED)
                android.util.Log.e(completeTag(tag), String.format(format, args), throwable);
        }

        /**
         * Adds the prefix only once: "Foo" becomes "privirel.Foo", and "privirel.Foo" stays as it is.
         * A null tag throws.
         */
        static String completeTag(String input) {
            String tag = input;
            if (!tag.startsWith("privirel.")) {
                tag = "privirel." + tag;
            }
            return tag;
        }
    }

    /**
     * Encoded as a single byte, 1 or 0. readBoolean treats only 1 as true.
     */
    public static void writeBoolean(boolean value, Parcel into) {
        into.writeByte((byte) (value ? 1 : 0));
    }

    public static boolean readBoolean(Parcel from) {
        return from.readByte() == 1;
    }

    /**
     * A null date is written as 0, and readDate turns any value not above 0 back into null. The
     * two methods must be called in the same order on write and read.
     */
    public static void writeDate(Date date, Parcel into) {
        into.writeLong(date != null ? date.getTime() : 0L);
    }

    public static Date readDate(Parcel from) {
        long millis = from.readLong();
        return millis > 0 ? new Date(millis) : null;
    }

    /**
     * Follows redirects of the given URL and returns the final URL.
     */
    public static URL getRedirectedURL(URL url, final String userAgent) throws IOException, ResolveError {
        Utility.Log.d(TAG, "getRedirectedURL: url=%s", url);
        int code;
        String error = null;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            // HttpURLConnection follows redirects by default. After getResponseCode, getURL
            // reports the final location.
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestMethod("GET");
            conn.connect();
            code = conn.getResponseCode();
            // Any code below 400, including 3xx redirects left unfollowed, counts as success and
            // returns the URL. The finally block still closes the stream and disconnects.
            if (code < 400) {
                inputStream = conn.getInputStream();
                url = conn.getURL();
                Log.d(TAG, "getRedirectedURL: finished, url=%s", url.toString());
                return url;
            } else {
                // The error body becomes the ResolveError message. It stays null when the server
                // sends none.
                inputStream = conn.getErrorStream();
                if (inputStream != null) {
                    error = convertInputStreamToString(inputStream, "UTF-8");
                }
            }
        } catch (SSLHandshakeException e) {
            code = 0;
            error = "ssl_handshake_error";
        } catch (IOException e) {
            Log.e(TAG, "getRedirectedURL: failed", e);
            throw e;
        } finally {
            closeQuietly(inputStream);
            if (conn != null) {
                conn.disconnect();
            }
        }

        throw new ResolveError(code, error);
    }

    public static boolean isNetworkAvailable(Context context) {
        // The application context is used to get the system service. A null active network gives
        // false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns -1 for null or non-numeric input, so a failure cannot be told apart from the input
     * "-1".
     */
    public static int parseInt(String value) {
        int result = -1;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    public static String stripSizeRestrictions(String url) {
        // Removes every segment such as "_derived_jpg_q80_320x180_abc/" from the URL.
        return url.replaceAll("_derived_jpg_q\\d+_\\d+x\\d+_\\w+/", "");
    }

    /**
     * Only scheme, authority, path and the unfiltered query parameters are copied, so the fragment
     * is dropped. getQueryParameter returns the first value of a name, so a repeated parameter
     * keeps only its first value.
     */
    public static Uri removeUriQueryParameters(Uri origin, String... parameters) {
        Uri.Builder result = new Uri.Builder();
        result.scheme(origin.getScheme());
        result.encodedAuthority(origin.getEncodedAuthority());
        result.path(origin.getPath());
        Set<String> queryParameterNames = origin.getQueryParameterNames();
        List<String> filters = Arrays.asList(parameters);
        for (String name : queryParameterNames) {
            if (!filters.contains(name)) {
                result.appendQueryParameter(name, origin.getQueryParameter(name));
            }
        }
        return result.build();
    }

    /**
     * Prefixes are compared against the lower-cased name, so each entry must be lower case.
     */
    private static final String[] NAME_PREFIXES = new String[]{"elokuva:"};

    public static String stripName(String name) {
        String strippedName = stripNamePrefix(name);
        Matcher contentNameMatcher = AppUtility.getContentNameMatcher(strippedName);
        // When nothing matches, the original name is returned, not the prefix-stripped one.
        return contentNameMatcher != null ? contentNameMatcher.group(1) : name;
    }

    public static String stripNamePrefix(String name) {
        String result = null;
        if (name != null) {
            // Lower-casing only affects the comparison. The substring is cut from the original
            // name, so its case is kept.
            String processedName = name.toLowerCase(PrivirelApplication.getLocale());
            result = name;
            for (String prefix : NAME_PREFIXES) {
                if (processedName.startsWith(prefix)) {
                    // Skips the prefix plus one following character, then trims. With "Elokuva:
                    // Foo" the prefix is 8 characters, so substring(9) gives "Foo". Math.min keeps
                    // the index within the name when it ends right after the prefix.
                    result = name.substring(Math.min(prefix.length() + 1, name.length())).trim();
                    break;
                }
            }
        }
        return result;
    }

    public static String getAuthSecret() {
        return "AUTH_SECRET_PLACEHOLDER";
    }
}
