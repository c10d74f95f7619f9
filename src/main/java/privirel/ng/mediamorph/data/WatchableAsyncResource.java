package privirel.ng.mediamorph.data;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.Link;

/**
 * WatchableAsyncResource enables asynchronous access to a watchable resource. Created
 * instances of WatchableAsyncResource point to the particular watchable, using the watchable
 * {@link Link} as reference when retrieving the related watchable from the backend API.
 */
public class WatchableAsyncResource extends AsyncResource<Watchable> {

    @Override
    protected Single<Watchable> callApi(String link) {
        // Fetches the watchable the given link points to through the inherited api.
        return api.getWatchable(link);
    }

    /**
     * Return a new {@code WatchableAsyncResource} pointing to the provided watchable link.
     *
     * @param watchableLink watchable link to point the resource to
     * @return {@code WatchableAsyncResource} pointing to the provided watchable link
     */
    public static WatchableAsyncResource createForLink(String watchableLink) {
        // Both self and api are set here because a plain new instance has neither. This needs
        // PrivirelApplication to be initialized, since the api comes from its singleton.
        WatchableAsyncResource resource = new WatchableAsyncResource();
        resource.self = new Link(watchableLink);
        resource.api = PrivirelApplication.getInstance().getViewApi().getApi();
        return resource;
    }
}
