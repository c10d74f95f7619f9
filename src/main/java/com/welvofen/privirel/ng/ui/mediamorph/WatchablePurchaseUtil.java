/*
 * Turns purchase data into the options shown to a user. It picks one purchasable per type at the
 * nearest quality, maps a service product to a static marketing view, and matches action buttons
 * against the account's products. Action matching loads the account's products and subscriptions,
 * indexes the products by CRM product id and collects the exclusion ids of all subscriptions. For
 * each action it then keeps the first button product that the account offers, that is not excluded
 * and that has a payment option in the button's campaign.
 */
package com.welvofen.privirel.ng.ui.mediamorph;

import androidx.core.util.Pair;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.Action;
import privirel.ng.mediamorph.data.CFCrmProduct;
import privirel.ng.mediamorph.data.CrmProduct;
import privirel.ng.mediamorph.data.CrmProductServiceSubscriptionResponse;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.Quality;
import privirel.ng.mediamorph.data.ServiceProduct;
import privirel.ng.mediamorph.data.SubscribedCrmProduct;
import privirel.ng.restapi.RestAPI;

public class WatchablePurchaseUtil {

    /**
     * Types are kept in order of first appearance, with at most one purchasable per type. Example:
     * types A, B, A give A's best match and then B's best match.
     */
    public static List<Purchasable> getPurchasablesForQuality(List<Purchasable> purchasables, Quality quality) {
        List<Purchasable> filteredPurchasables = new ArrayList<>();
        List<Purchasable.Type> checkedTypes = new ArrayList<>();
        for (Purchasable p : purchasables) {
            Purchasable.Type type = p.getType();
            if (!checkedTypes.contains(type)) {
                checkedTypes.add(type);
                Purchasable purchasable = findPurchasableForTypeAndQuality(purchasables, type, quality);
                if (purchasable != null) {
                    filteredPurchasables.add(purchasable);
                }
            }
        }
        return filteredPurchasables;
    }

    /**
     * Among entries of the given type, picks the one whose quality ordinal is nearest the
     * requested one. Ties keep the earlier entry, and an entry without a quality scores
     * Integer.MAX_VALUE. Example: a requested ordinal of 2 with candidates 0 and 3 scores 2 and 1,
     * so 3 wins. Returns null for an empty list, a null type or a null quality.
     */
    private static Purchasable findPurchasableForTypeAndQuality(List<Purchasable> purchasables, Purchasable.Type type, Quality quality) {
        Purchasable perfectFitPurchasable = null;
        if (!Utility.isEmpty(purchasables) && type != null && quality != null) {
            int closestMatch = Integer.MAX_VALUE;

            for (Purchasable purchasable : purchasables) {
                if (purchasable.getType() == type) {
                    Quality purchasableQuality = purchasable.getQuality();
                    int qualityMatch = purchasableQuality != null ? Math.abs(purchasableQuality.ordinal() - quality.ordinal()) : Integer.MAX_VALUE;
                    // The null check takes the first entry of the type even at the maximum score,
                    // so any type present gives a result.
                    if (perfectFitPurchasable == null || qualityMatch < closestMatch) {
                        perfectFitPurchasable = purchasable;
                        closestMatch = qualityMatch;
                    }
                }
            }
        }
        return perfectFitPurchasable;
    }

    /**
     * Union of the exclusion ids listed by every subscribed product; duplicates collapse in the
     * set.
     */
    public static Set<Long> getMutualExclusions(CrmProductServiceSubscriptionResponse serviceSubscriptions) {
        Set<Long> exclusions = new HashSet<>();

        if (!Utility.isEmpty(serviceSubscriptions.getSubscriptions())) {
            for (SubscribedCrmProduct p : serviceSubscriptions.getSubscriptions()) {
                if (!Utility.isEmpty(p.getMutuallyExclusiveProducts())) {
                    exclusions.addAll(p.getMutuallyExclusiveProducts());
                }
            }
        }

        return exclusions;
    }

    /**
     * Maps the product's entertainment service id to a static view; a null product or any other
     * service falls back to the last view.
     */
    public static String getViewUrlForProduct(ServiceProduct product) {
        if (product != null) {
            if (RestAPI.ProductServiceId.Sport.toString().equals(product.getEntertainmentService())) {
                return "static://sportmarketing";
            } else if (RestAPI.ProductServiceId.HBO.toString().equals(product.getEntertainmentService())) {
                return "static://hbomarketing";
            } else if (RestAPI.ProductServiceId.Aitio.toString().equals(product.getEntertainmentService())
                    || RestAPI.ProductServiceId.Viaplaytm.toString().equals(product.getEntertainmentService())
                    || RestAPI.ProductServiceId.Viaplaygold.toString().equals(product.getEntertainmentService())) {
                return "static://evvmarketing";
            }
        }
        return "static://sovellusmarketing";
    }

    public static Single<List<Purchasable>> getProductsForActions(List<Action> actionButtons) {
        // An empty action list emits an empty list without calling the account API.
        if (Utility.isEmpty(actionButtons)) {
            return Single.just(Collections.emptyList());
        } else {
            return PrivirelApplication.getInstance().getUserAccountApi().getAccountCrmProductsAndSubscriptions()
                    .flatMap(crmProductServiceSubscriptionResponse ->
                            Observable.fromIterable(crmProductServiceSubscriptionResponse.getProducts()).toMap(CrmProduct::getCrmProductId)
                                    .map(crmProductMap -> Pair.create(crmProductMap, getMutualExclusions(crmProductServiceSubscriptionResponse))))
                    .map(pair -> {
                        Map<?, CrmProduct> productMap = pair.first;
                        Set<Long> mutualExclusions = pair.second;
                        List<Purchasable> matchingProducts = new ArrayList<>();
                        for (Action action : actionButtons) {
                            if (Utility.isEmpty(action.getCrmProducts())) {
                                continue;
                            }

                            for (CFCrmProduct buttonProduct : action.getCrmProducts()) {
                                CrmProduct accountProduct = productMap.get(buttonProduct.getCrmProductId());
                                // Products missing from the account or ruled out by exclusions are
                                // skipped before payment options are checked.
                                if (accountProduct == null || isProductExcluded(accountProduct, mutualExclusions)) continue;

                                Purchasable purchasable = findPurchasable(buttonProduct, accountProduct);
                                if (purchasable != null) {
                                    matchingProducts.add(purchasable);
                                    // Stops at the first match, so each action adds at most one
                                    // purchasable.
                                    break;
                                }
                            }
                        }
                        return matchingProducts;
                    });
        }
    }

    /**
     * True when any exclusion id listed on this product also appears among the subscriptions'
     * exclusion ids.
     */
    private static boolean isProductExcluded(CrmProduct product, Set<Long> exclusions) {
        if (!Utility.isEmpty(product.getMutuallyExclusiveProducts())) {
            for (Long exclusion : product.getMutuallyExclusiveProducts()) {
                if (exclusions.contains(exclusion)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first payment option whose campaign id equals the button's campaign id, wrapped
     * with both products; returns null when none matches.
     */
    private static Purchasable findPurchasable(CFCrmProduct buttonProduct, CrmProduct accountProduct) {
        for (CrmProduct.PaymentOption option : accountProduct.getPaymentOptions()) {
            if (buttonProduct.getCrmCampaignId() == option.getCampaignId().intValue()) {
                return new Purchasable(buttonProduct, accountProduct, option);
            }
        }
        return null;
    }
}
