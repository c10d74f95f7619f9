/*
 * A ServiceProduct sold either as a subscription (SVOD) or as an offer (TVOD, EST). It is filled
 * field by field as a HAL resource, or by the three-argument constructor, which joins a CF
 * product, a CRM product and a payment option into an SVOD item. getPrice turns priceEurWithVat
 * into display text. getCartCreationRequest picks the CRM-product or the offer form of the request
 * from type and stores the result in a field. equals and hashCode cover every field except
 * watchableId.
 */
package privirel.ng.mediamorph.data;

import android.content.Context;

import com.welvofen.privirel.tv.R;

import java.util.Locale;
import java.util.Objects;

import privirel.model.Utility;
import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@SuppressWarnings({"unused", "NullableProblems"})
@HalResource()
public class Purchasable extends ServiceProduct {
    // getPrice compares crmPaymentType against this to decide on the per-month suffix.
    private static final String MONTHLY_PAYMENT = "MONTHLY";
    private int rentalTimeHours;
    private Type type;
    private Quality quality;
    private String entertainmentService;
    private Link subscriptionDetails;
    private String offerId;
    private Double priceEurWithVat;
    private String actionTitle;
    private String actionSubTitle;
    private String priceString;
    private String crmName;
    private String crmTerms;
    private String crmDescription;
    private Integer crmProductId;
    private Integer crmCampaignId;
    private String crmPaymentDescription;
    private String crmPaymentType;
    // Rebuilt on every getCartCreationRequest call. Because equals and hashCode include it, that
    // call can change the object's equality and hash.
    private CartCreationRequest cartCreationRequest;
    private Link createCartEndpoint;
    // Left out of equals and hashCode, so two items differing only here are equal.
    private String watchableId;

    public Purchasable() {
    }

    /**
     * Constructor to use when only EntertainmentService value is available.
     *
     * @param entertainmentService entertainmentService name to set.
     */
    public Purchasable(String entertainmentService) {
        this.entertainmentService = entertainmentService;
    }

    // type stays null here, so getTypeString throws and isIncomplete returns true.
    public Purchasable(String entertainmentService, Integer crmProductId) {
        this.entertainmentService = entertainmentService;
        this.crmProductId = crmProductId;
    }

    /**
     * Constructor used for glueing different pieces together when doing initial queries
     *
     * @param cfProduct CF product info
     * @param product   CRM API response product
     * @param option    Payment option
     */
    public Purchasable(CFCrmProduct cfProduct, CrmProduct product, CrmProduct.PaymentOption option) {
        // Text and CRM ids come from the CF product, payment and cart data from the option, and
        // the service name from the CRM product. type is fixed to SVOD, so isSubscriptionProduct
        // is true.
        actionTitle = cfProduct.getActionTitle();
        crmCampaignId = cfProduct.getCrmCampaignId();
        crmProductId = cfProduct.getCrmProductId();
        crmDescription = cfProduct.getDescription();
        crmName = cfProduct.getName();
        type = Type.SVOD;
        // A new Link carries the option's create-cart URL, so getCartCreationRequest can read its
        // href.
        createCartEndpoint = new Link();
        createCartEndpoint.setHref(option.getCreateCartLink());
        crmPaymentType = option.getPaymentType();
        crmPaymentDescription = option.getPaymentDescription();
        crmTerms = option.getTerms();
        // Takes the integer value of the option's price and divides by 100, so 1295 becomes 12.95.
        // Any fraction in the source is dropped before the division.
        priceEurWithVat = ((double) option.getPrice().intValue()) / 100.0;
        entertainmentService = product.getEntertainmentService();
    }

    public int getRentalTimeHours() {
        return rentalTimeHours;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String getTypeString() {
        // Throws NullPointerException when type is null.
        return type.toString();
    }

    public Quality getQuality() {
        return quality;
    }

    @Override
    public String getEntertainmentService() {
        return entertainmentService;
    }

    public void setEntertainmentService(String entertainmentService) {
        this.entertainmentService = entertainmentService;
    }

    public Link getSubscriptionDetails() {
        return subscriptionDetails;
    }

    public String getOfferId() {
        return offerId;
    }

    public Double getPriceEurWithVat() {
        return priceEurWithVat;
    }

    @Override
    public Double getPriceValue() {
        // Same value as getPriceEurWithVat.
        return priceEurWithVat;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public void setActionTitle(String actionTitle) {
        this.actionTitle = actionTitle;
    }

    public String getActionSubTitle() {
        return actionSubTitle;
    }

    public void setActionSubTitle(String actionSubTitle) {
        this.actionSubTitle = actionSubTitle;
    }

    public String getCrmName() {
        return crmName;
    }

    @Override
    public Integer getCrmProductId() {
        return crmProductId;
    }

    @Override
    public Integer getCrmCampaignId() {
        return crmCampaignId;
    }

    @Override
    public String getName() {
        // The generic name is the CRM name. actionTitle is kept separately.
        return crmName;
    }

    @Override
    public String getDescription() {
        return crmDescription;
    }

    @Override
    public String getPrice(Context context) {
        // Formats the price with the product_short_price pattern under the fi-FI locale, so
        // locale-aware number patterns use a decimal comma; under a %.2f pattern, 12.95 becomes
        // "12,95".
        String translatedPrice = String.format(new Locale("fi", "FI"), context.getString(R.string.product_short_price), priceEurWithVat);
        // Only MONTHLY adds the suffix. A null or any other payment type leaves the plain price.
        if (MONTHLY_PAYMENT.equals(crmPaymentType)) {
            translatedPrice += context.getString(R.string.product_per_month_suffix);
        }
        return translatedPrice;
    }

    @Override
    public String getTerms() {
        return crmTerms;
    }

    @Override
    public CartCreationRequest getCartCreationRequest() {
        // The SVOD form needs createCartEndpoint, crmProductId and crmCampaignId all non-null,
        // because it calls toString on the two ids, and its last two arguments are null. TVOD, EST
        // and a null type take the offer form with offerId.
        if (type == Type.SVOD) {
            cartCreationRequest = CartCreationRequest.Companion.getCrmProduct(createCartEndpoint.getHref(), crmProductId.toString(), crmCampaignId.toString(), Utility.getPlatform(), null, null);
        } else {
            cartCreationRequest = CartCreationRequest.Companion.getOffer(createCartEndpoint.getHref(), offerId, Utility.getPlatform());
        }
        return cartCreationRequest;
    }

    @Override
    public boolean isIncomplete() {
        // True when type is missing, when type is SVOD, or when there is no cart endpoint. Only
        // TVOD or EST items that have an endpoint count as complete.
        return type == null || type == Type.SVOD || createCartEndpoint == null;
    }

    @Override
    public boolean isSubscriptionProduct() {
        return type == Type.SVOD;
    }

    @Override
    public String getRelatedWatchableId() {
        return watchableId;
    }

    public void setWatchableId(String id) {
        this.watchableId = id;
    }

    // Only SVOD is treated as a subscription. The other two values build offer-based cart
    // requests.
    public enum Type {
        TVOD,
        EST,
        SVOD
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass means an instance of a subclass never equals a plain Purchasable.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Purchasable purchasable = (Purchasable) obj;
        return rentalTimeHours == purchasable.rentalTimeHours &&
                type == purchasable.type &&
                quality == purchasable.quality &&
                Objects.equals(entertainmentService, purchasable.entertainmentService) &&
                Objects.equals(subscriptionDetails, purchasable.subscriptionDetails) &&
                Objects.equals(offerId, purchasable.offerId) &&
                Objects.equals(priceEurWithVat, purchasable.priceEurWithVat) &&
                Objects.equals(actionTitle, purchasable.actionTitle) &&
                Objects.equals(actionSubTitle, purchasable.actionSubTitle) &&
                Objects.equals(priceString, purchasable.priceString) &&
                Objects.equals(crmName, purchasable.crmName) &&
                Objects.equals(crmTerms, purchasable.crmTerms) &&
                Objects.equals(crmDescription, purchasable.crmDescription) &&
                Objects.equals(crmProductId, purchasable.crmProductId) &&
                Objects.equals(crmPaymentDescription, purchasable.crmPaymentDescription) &&
                Objects.equals(crmCampaignId, purchasable.crmCampaignId) &&
                Objects.equals(crmPaymentType, purchasable.crmPaymentType) &&
                Objects.equals(cartCreationRequest, purchasable.cartCreationRequest) &&
                Objects.equals(createCartEndpoint, purchasable.createCartEndpoint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rentalTimeHours, type, quality, entertainmentService, subscriptionDetails, offerId, priceEurWithVat, actionTitle, actionSubTitle, priceString, crmName, crmTerms, crmDescription, crmProductId, crmPaymentDescription, crmCampaignId, crmPaymentType, cartCreationRequest, createCartEndpoint);
    }
}
