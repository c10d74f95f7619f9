/*
 * Serializable base for the values a purchase model starts from; every field has an empty, null or
 * false default, so each subclass fills in only the ones it has.
 */
package com.welvofen.privirel.ng.ui.model.model

import com.welvofen.privirel.ng.analytics.CustomDimension
import com.welvofen.privirel.ng.analytics.ProductProperties

import java.io.Serializable

import kotlin.Pair

abstract class PurchaseModelInitParams(
    val watchableUrl: String? = null,
    val crmProductOptions: List<Pair<Int, Int>> = listOf(),
    val skipSelection: Boolean = false,
    val analyticsProductProperties: ProductProperties? = null,
    val paymentDimensions: Map<CustomDimension, String>? = null,
    val watchableOnlineUrl: String? = null,
    val backgroundImage: PurchaseDialogBackground? = null
) : Serializable
