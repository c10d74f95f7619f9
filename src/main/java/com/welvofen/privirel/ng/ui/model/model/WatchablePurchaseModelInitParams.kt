/*
 * Purchase model start values taken from a watchable's page; skip selection stays false.
 */
package com.welvofen.privirel.ng.ui.model.model

import com.welvofen.privirel.ng.analytics.CustomDimension
import com.welvofen.privirel.ng.analytics.ProductProperties

import kotlin.Pair

import privirel.ng.mediamorph.data.Action

class WatchablePurchaseModelInitParams(
    watchableUrl: String,
    actionButtons: List<Action>,
    productProperties: ProductProperties,
    paymentDimensions: Map<CustomDimension, String>,
    watchableOnlineUrl: String?,
    background: PurchaseDialogBackground?
) : PurchaseModelInitParams(
    watchableUrl = watchableUrl,
    crmProductOptions = mutableListOf<Pair<Int, Int>>().apply {
        /**
         * Flattens each action's Crm products into (product id, campaign id) pairs, in order and
         * with duplicates kept; a null list adds none, so actions holding 2, null and 1 products
         * give 3 pairs.
         */
        actionButtons.forEach { addAll(it.crmProducts?.map { crmProduct -> Pair(crmProduct.crmProductId, crmProduct.crmCampaignId) }
            ?: listOf()) }
    },
    analyticsProductProperties = productProperties,
    paymentDimensions = paymentDimensions,
    watchableOnlineUrl = watchableOnlineUrl,
    backgroundImage = background
)
