/*
 * Common serializable view of a buyable offer, so Crm products and purchasables can be listed,
 * sorted and turned into carts alike.
 */
package com.welvofen.privirel.ng.ui.model.model

import android.content.Context

import java.io.Serializable

import privirel.ng.data.Coupon
import privirel.ng.mediamorph.data.CartCreationRequest
import privirel.ng.mediamorph.data.Quality
import privirel.ng.mediamorph.data.ServiceProduct

interface PurchaseOption : Serializable {
    val cartCreationRequest: CartCreationRequest?

    val serviceProduct: ServiceProduct?

    val isEst: Boolean

    /**
     * isTvod and isSvod can both be true, because one implementation takes isSvod from the
     * entertainment service rather than the type.
     */
    val isTvod: Boolean

    val isSvod: Boolean

    val sortPriority: Int

    val entertainmentService: String?

    val quality: Quality?

    val coupon: Coupon?

    val name: String?

    val description: String?

    val terms: String?

    fun getOptionText(context: Context): String?
}
