package stubhost;

import android.app.Application;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser;
import com.welvofen.privirel.tv.R;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * A plain stand-in of Firebase's remote config cloud, whose fetch fails here: the values it would serve
 * (given as key=value,key=value) are handed to the library through its own public API, as defaults on top of
 * the app's res/xml/firebase_remote_config_defaults.xml, so that the app's RemoteConfig reads them. The start
 * (-Dstart.remoteConfig) and the tests call set() after the app's Application set its XML defaults.
 */
public final class RemoteConfigCloud {
    private RemoteConfigCloud() {
    }

    public static void set(String given) {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        Map<String, Object> values = new HashMap<>(DefaultsXmlParser.getDefaultsFromXml(app, R.xml.firebase_remote_config_defaults));
        // The app's RemoteConfig sets the XML defaults in the background as the app starts; these come after them.
        await(() -> config.getAll().keySet().containsAll(values.keySet()));
        for (String pair : given.split(",")) {
            if (pair.isBlank()) continue;
            String[] keyValue = pair.split("=", 2);
            values.put(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1].trim() : "");
        }
        Task<Void> task = config.setDefaultsAsync(values);
        await(task::isComplete);
    }

    /** Tasks.await refuses the main thread, which is the test's thread under Robolectric (real time, not its clock). */
    private static void await(BooleanSupplier done) {
        try {
            for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (!done.getAsBoolean()) throw new IllegalStateException("remote config: not set in time");
    }
}
