/*
 * Maps a service id string to a fixed record holding that id and two Android resource ids, an icon
 * drawable and an availability text string. A static block fills a shared map once when the class
 * loads, and the lookup method reads only from that map. One entry is registered, under the key
 * "hbo".
 */
package privirel.ng.mediamorph.data;

import com.welvofen.privirel.tv.R;

import java.util.HashMap;

public class EntertainmentServiceFactory {

    public static class EntertainmentService {
        public final String entertainmentService;
        public final int smallIcon;
        public final int availableOnText;

        public EntertainmentService(String id, int smallIconResource, int availableOnTextResource) {
            entertainmentService = id;
            smallIcon = smallIconResource;
            availableOnText = availableOnTextResource;
        }
    }

    private static HashMap<String, EntertainmentService> serviceNameAsKey =
            new HashMap<String, EntertainmentService>();

    static {
        EntertainmentService hbo = new EntertainmentService(
                "hbo",
                R.drawable.logo_hbo_nordic,
                R.string.memo_available_on_hbo);
        serviceNameAsKey.put(hbo.entertainmentService, hbo);
    }

    private EntertainmentServiceFactory() {
        // Static factory
    }

    /**
     * Returns null for any id that is not in the map, including a null id, because no null key is
     * ever stored.
     */
    public static EntertainmentService serviceNameToEntertainmentService(String entertainmentService) {
        if (serviceNameAsKey.containsKey(entertainmentService)) {
            return serviceNameAsKey.get(entertainmentService);
        }
        return null;
    }
}
