/*
 * Presents one payment option of a Crm product as a purchase option, always flagged as SVOD with
 * no quality or coupon. The cart request is built from the product for that payment option. The
 * option text joins an order label, any discount description, the price and its unit.
 */
package com.welvofen.privirel.ng.ui.model.model

import android.content.Context

import com.welvofen.privirel.tv.R

import privirel.ng.data.Coupon
import privirel.ng.mediamorph.data.CartCreationRequest
import privirel.ng.mediamorph.data.CrmProduct
import privirel.ng.mediamorph.data.Quality
import privirel.ng.mediamorph.data.ServiceProduct

data class CrmProductPurchaseOption(private val product: CrmProduct, private val paymentOption: CrmProduct.PaymentOption) : PurchaseOption {
    override val cartCreationRequest: CartCreationRequest
        get() = product.getCartCreationRequest(paymentOption, null, null)

    override val serviceProduct: ServiceProduct
        get() = product

    override val isEst = false
    override val isTvod = false
    override val isSvod = true

    override val sortPriority: Int
        get() = 99

    override val entertainmentService: String?
        get() = product.entertainmentService

    override val quality: Quality?
        get() = null

    override val coupon: Coupon?
        get() = null

    override val name: String?
        get() = product.name

    override val description: String?
        get() = product.description

    override fun getOptionText(context: Context): String? =
            StringBuilder().also { stringBuilder ->
                val priceString = context.resources.getString(R.string.euro_cent_template, paymentOption.price.toInt() / 100f)
                stringBuilder.append(context.getString(R.string.product_order))
                stringBuilder.append(" ")
                stringBuilder.append(paymentOption.discount?.description ?: "")
                stringBuilder.append(" ")
                stringBuilder.append(priceString)
                stringBuilder.append(" ")
                // A one-off payment ends with the euro sign, while a monthly one falls through the
                // null to the price_unit string.
                stringBuilder.append(if (!paymentOption.isMonthlyPayment) {
                    "€"
                } else {
                    null
                } ?: context.resources.getString(R.string.price_unit))
            }.toString().trim()

    override val terms: String?
        get() = product.terms
}
