/*
 * Response holder that groups CRM products, the user's devices and the current subscriptions into
 * three lists. Any of them may be null.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

public class CrmProductServiceSubscriptionResponse {
    private List<CrmProduct> products;
    private List<Device> devices;
    private List<SubscribedCrmProduct> subscriptions;

    public List<CrmProduct> getProducts() {
        return products;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public List<SubscribedCrmProduct> getSubscriptions() {
        return subscriptions;
    }
}
