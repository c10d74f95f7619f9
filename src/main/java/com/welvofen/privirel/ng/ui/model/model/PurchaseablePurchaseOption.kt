/*
 * Adapts a Purchasable, with an optional coupon, to the purchase option interface; nearly every
 * property reads straight from the purchasable. The fallback name covers a purchasable without its
 * own name, and the option text prefers coupon pricing over the purchasable's own titles.
 */
package com.welvofen.privirel.ng.ui.model.model

import android.content.Context

import com.welvofen.privirel.ng.ui.vod.VodUtil
import com.welvofen.privirel.tv.R

import privirel.model.Utility
import privirel.ng.data.Coupon
import privirel.ng.mediamorph.data.CartCreationRequest
import privirel.ng.mediamorph.data.Purchasable
import privirel.ng.mediamorph.data.Quality
import privirel.ng.mediamorph.data.ServiceProduct

data class PurchaseablePurchaseOption(
    private val purchaseable: Purchasable,
    override val coupon: Coupon? = null,
    private val fallbackName: String?
) : PurchaseOption {
    override val cartCreationRequest: CartCreationRequest
        get() = purchaseable.cartCreationRequest

    override val serviceProduct: ServiceProduct
        get() = purchaseable

    override val isEst: Boolean
        get() = purchaseable.type === Purchasable.Type.EST

    override val isTvod: Boolean
        get() = purchaseable.type === Purchasable.Type.TVOD

    /**
     * Any non-empty entertainment service marks the option as SVOD, whatever its type.
     */
    override val isSvod: Boolean
        get() = !Utility.isEmpty(purchaseable.entertainmentService)

    /**
     * Sorts by the declaration order of the purchasable type enum.
     */
    override val sortPriority: Int
        get() = purchaseable.type.ordinal

    override val quality: Quality?
        get() = purchaseable.quality

    override val entertainmentService: String?
        get() = purchaseable.entertainmentService

    override val name: String?
        get() = purchaseable.name ?: fallbackName

    override val description: String?
        get() = purchaseable.description

    override val terms: String?
        get() = purchaseable.terms

    /**
     * Order of choice: with a coupon, the coupon price and rental hours; without an entertainment
     * service, the title, quality and subtitle joined by spaces; otherwise the action title, or
     * the product_order string when that is empty.
     */
    override fun getOptionText(context: Context): String? =
            coupon?.let { coupon ->
                val priceString = VodUtil.convertDoubleToPrice(coupon.price.toDouble())
                context.getString(R.string.rental_options_coupon, purchaseable.actionTitle, priceString, purchaseable.rentalTimeHours)
            } ?: if (Utility.isEmpty(purchaseable.entertainmentService)) {
                "${purchaseable.actionTitle} ${purchaseable.quality} ${purchaseable.actionSubTitle}"
            } else if (!Utility.isEmpty(purchaseable.actionTitle)) {
                purchaseable.actionTitle
            } else {
                context.getString(R.string.product_order)
            }
}
