/*
 * Subscription product from the CRM data. Most price, terms, campaign and cart methods read only
 * the first payment option, through getPaymentOption. Prices are integer hundredths and are
 * divided by 100 for display and numeric use. The class also carries platform, device, category
 * and channel data that callers use when building a cart.
 */
package privirel.ng.mediamorph.data;

import android.content.Context;
import android.text.TextUtils;

import com.welvofen.privirel.tv.R;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import privirel.model.Utility;

public class CrmProduct extends ServiceProduct {
    /**
     * Shared by getPrice and PaymentOption.isMonthlyPayment, so both decide monthly billing the
     * same way.
     */
    private final static String MONTHLY_PAYMENT = "MONTHLY";

    private Integer productId;
    private String name;
    private String description;
    private String service;
    private List<PaymentOption> paymentOptions;
    private String termsAndConditions;
    private List<String> categories;
    private String iconUrl;
    private List<Long> mutuallyExclusiveProducts;
    private Boolean requiresNetpvrService;
    private Long bundleId;
    private List<Platform> platforms;
    private List<Device> mutuallyExclusiveDevices;
    private String mutuallyExclusiveProductName;
    private ChannelData channelData;
    private String payTVProductType;
    private Boolean requiresPlatformSelection;

    /**
     * TextUtils.equals is null-safe: a null argument matches when service is also null.
     */
    public boolean isService(String service) {
        return TextUtils.equals(this.service, service);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getPrice(Context context) {
        return getPrice(context, getPaymentOption());
    }

    /**
     * Divides price by 100 as a float and formats it with the product_short_price resource in the
     * fi-FI locale. For example, 1290 becomes 12.9f. The per-month suffix is appended only when
     * paymentType is MONTHLY. It returns null when the option or its price is missing.
     */
    public String getPrice(Context context, PaymentOption paymentOption) {
        if (paymentOption != null && paymentOption.price != null) {
            String formatted = String.format(new Locale("fi", "FI"),context.getString(R.string.product_short_price), paymentOption.price / 100f);
            if (MONTHLY_PAYMENT.equals(paymentOption.paymentType)) {
                return formatted + context.getString(R.string.product_per_month_suffix);
            } else {
                return formatted;
            }
        } else {
            return null;
        }
    }

    @Override
    public Double getPriceValue() {
        PaymentOption option = getPaymentOption();
        return (option != null && option.price != null) ? ((double)option.price) / 100d : null;
    }

    @Override
    public String getTerms() {
        PaymentOption paymentOption = getPaymentOption();
        return paymentOption != null ? paymentOption.terms : null;
    }

    @Override
    public String getEntertainmentService() {
        return service;
    }

    @Override
    public String getRelatedWatchableId() {
        return null;
    }

    @Override
    public String getTypeString() {
        return "SVOD";
    }

    /**
     * Null for a null or empty list. Later options are reached only through getPaymentOptions or
     * the two-argument overloads.
     */
    private PaymentOption getPaymentOption() {
        return !Utility.isEmpty(paymentOptions) ? paymentOptions.get(0) : null;
    }

    @Override
    public CartCreationRequest getCartCreationRequest() {
        return getCartCreationRequest(getPaymentOption(), null, null);
    }

    /**
     * Returns null unless the option, productId and campaignId are all present. createCartLink is
     * passed as it is, even if null, so callers can use isIncomplete to check it first.
     */
    public CartCreationRequest getCartCreationRequest(PaymentOption paymentOption, List<Integer> selectedCustomizableChannels, List<Integer> selectedChargeableChannels) {
        if (paymentOption != null && productId != null && paymentOption.campaignId != null) {
            return CartCreationRequest.Companion.getCrmProduct(
                    paymentOption.createCartLink,
                    productId.toString(),
                    paymentOption.campaignId.toString(),
                    Utility.getPlatform(),
                    selectedCustomizableChannels,
                    selectedChargeableChannels);
        } else {
            return null;
        }
    }

    @Override
    public boolean isSubscriptionProduct() {
        return true;
    }

    @Override
    public boolean isIncomplete() {
        PaymentOption paymentOption = getPaymentOption();
        return productId == null || paymentOption == null || paymentOption.createCartLink == null;
    }

    @Override
    public Integer getCrmProductId() {
        return productId;
    }

    @Override
    public Integer getCrmCampaignId() {
        if (!Utility.isEmpty(paymentOptions)) {
            return paymentOptions.get(0).campaignId;
        } else {
            return null;
        }
    }

    /**
     * One way to pay for the product. price, normalPrice and fixedTermTotalCost are Integer and
     * may be null; price is divided by 100 by the outer class.
     */
    public static class PaymentOption implements Serializable {
        private Integer campaignId;
        private String createCartLink;
        private Discount discount;
        private String discountDescription;
        private Integer fixedTermDurationMonths;
        private Integer fixedTermTotalCost;
        private Boolean hasDiscount;
        private Integer normalPrice;
        private String paymentDescription;
        private String paymentType;
        private Integer price;
        private String terms;

        public Integer getCampaignId() {
            return campaignId;
        }

        public String getCreateCartLink() {
            return createCartLink;
        }

        public Discount getDiscount() {
            return discount;
        }

        public String getDiscountDescription() {
            return discountDescription;
        }

        public Integer getFixedTermDurationMonths() {
            return fixedTermDurationMonths;
        }

        public Integer getFixedTermTotalCost() {
            return fixedTermTotalCost;
        }

        public Boolean getHasDiscount() {
            return hasDiscount;
        }

        public Integer getNormalPrice() {
            return normalPrice;
        }

        public String getPaymentDescription() {
            return paymentDescription;
        }

        public String getPaymentType() {
            return paymentType;
        }

        public Integer getPrice() {
            return price;
        }

        public String getTerms() {
            return terms;
        }

        /**
         * False for a null paymentType, since the constant is the receiver of equals.
         */
        public boolean isMonthlyPayment(){
            return MONTHLY_PAYMENT.equals(paymentType);
        }
    }

    /**
     * Discount text and price; the price unit is not stated in this class.
     */
    public static class Discount implements Serializable {
        private String description;
        private Integer price;

        public String getDescription() {
            return description;
        }

        public Integer getPrice() {
            return price;
        }
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public List<Long> getMutuallyExclusiveProducts() {
        return mutuallyExclusiveProducts;
    }

    @Override
    public boolean getRequiresNetpvrService() {
        return requiresNetpvrService != null ? requiresNetpvrService : false;
    }

    public List<PaymentOption> getPaymentOptions() {
        return paymentOptions;
    }

    public List<String> getCategories() {
        return categories;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getService() {
        return service;
    }

    public Long getBundleId() {
        return bundleId;
    }

    public List<Platform> getPlatforms() {
        return platforms;
    }

    public List<Device> getMutuallyExclusiveDevices() {
        return mutuallyExclusiveDevices;
    }

    public String getMutuallyExclusiveProductName() {
        return mutuallyExclusiveProductName;
    }

    public ChannelData getChannelData() {
        return channelData;
    }

    public String getPayTVProductType() {
        return payTVProductType;
    }

    public Boolean getRequiresPlatformSelection() {
        return requiresPlatformSelection;
    }
}
