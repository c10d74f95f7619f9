package stubhost;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.tv.TvContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The content providers a TV device has for the app, which Robolectric doesn't set up: the providers the
 * app's manifest declares (created at process start on a device, e.g. Picasso's context provider) and the
 * host's TV provider (the stand-in TvProvider under TvContract's authority). The start and the tests call
 * install() before they launch the app's activities.
 */
public final class HostProviders {
    private HostProviders() {
    }

    @SuppressWarnings("unchecked")
    public static void install() throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : declared == null ? new ProviderInfo[0] : declared) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(info.name)).create(info);
        }
        Robolectric.buildContentProvider(TvProvider.class).create(TvContract.AUTHORITY);
    }
}
