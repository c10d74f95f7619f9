/*
 * Loads a Content page for a link. It always asks for page 0 with 40 items, and after a successful
 * load it gives the result a self link if it has none.
 */
package privirel.ng.mediamorph.data;

import android.net.Uri;

import io.reactivex.rxjava3.core.Single;

import privirel.model.Utility;
import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.Link;

class ContentAsyncResource extends AsyncResource<Content> {

    private String requestHref;

    @Override
    protected Single<Content> callApi(String requestHref) {
        // Saved here because onSuccess needs it later. callApi must therefore run before onSuccess
        // for the self link to be set from the right href.
        this.requestHref = requestHref;
        String defaultUri = Utility.removeUriQueryParameters(Uri.parse(requestHref), "page", "size").toString();
        return api.getContent(defaultUri , 40, 0);
    }

    @Override
    public void onSuccess(Content data) {
        super.onSuccess(data);
        // The fallback self link uses the original href, which still has page and size, not the
        // stripped defaultUri.
        if(data.getSelf() == null) {
            data.setSelf(new Link(requestHref));
        }
    }
}
