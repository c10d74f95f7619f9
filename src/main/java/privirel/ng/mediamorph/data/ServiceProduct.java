/*
 * Abstract base for sellable service products. Subclasses supply naming, pricing, terms, CRM ids,
 * the related watchable and the cart request. Two checks classify the product by comparing
 * getEntertainmentService with RestAPI.ProductServiceId names. A Netpvr requirement defaults to
 * false.
 */
package privirel.ng.mediamorph.data;

import android.content.Context;

import java.io.Serializable;

import privirel.ng.restapi.RestAPI;

public abstract class ServiceProduct implements Serializable {

    public abstract String getEntertainmentService();

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getPrice(Context context);

    public abstract Double getPriceValue();

    public abstract String getTerms();

    public abstract String getTypeString();

    public abstract CartCreationRequest getCartCreationRequest();

    public abstract boolean isSubscriptionProduct();

    public abstract Integer getCrmCampaignId();

    public abstract Integer getCrmProductId();

    public abstract String getRelatedWatchableId();

    /**
     * Subclasses may override this. The base answer is always false.
     */
    public boolean getRequiresNetpvrService() {
        return false;
    }

    public abstract boolean isIncomplete();

    public boolean isViaplay() {
        // Three service ids count as Viaplay. The constant's string comes first in each
        // comparison, so a null service gives false rather than throwing.
        return RestAPI.ProductServiceId.Viaplaytm.toString().equals(getEntertainmentService()) ||
                RestAPI.ProductServiceId.Viaplaygold.toString().equals(getEntertainmentService()) ||
                RestAPI.ProductServiceId.Aitio.toString().equals(getEntertainmentService());
    }

    public boolean isHbo() {
        return RestAPI.ProductServiceId.HBO.toString().equals(getEntertainmentService());
    }
}
