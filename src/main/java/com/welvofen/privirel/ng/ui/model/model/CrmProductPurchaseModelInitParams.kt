/*
 * Start values for a Crm product purchase model; only the id pairs, skip flag and background
 * differ from the base defaults.
 */
package com.welvofen.privirel.ng.ui.model.model

import kotlin.Pair

class CrmProductPurchaseModelInitParams(
    crmProductOptions: List<Pair<Int, Int>>,
    skipSelection: Boolean,
    background: PurchaseDialogBackground?
) : PurchaseModelInitParams(
    crmProductOptions = crmProductOptions,
    skipSelection = skipSelection,
    backgroundImage = background
)
