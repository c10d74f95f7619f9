/*
 * Builds cart-creation requests, each pairing a target URL with a body that holds one item, and
 * sends them through the application's userAccountApi to get a Single of Cart. The constructor is
 * private, so instances come only from the companion factories. These fix the item type and leave
 * stbModel null.
 */
package privirel.ng.mediamorph.data

import com.welvofen.privirel.ui.PrivirelApplication
import io.reactivex.rxjava3.core.Single
import java.io.Serializable

class CartCreationRequest : Serializable {
    /**
     * Passed unchanged to getCart together with body, and neither is reassigned after
     * construction.
     */
    private val url: String?
    private val body: Body?

    private constructor(url: String? = null, body: Body? = null) {
        this.url = url
        this.body = body
    }

    data class Body(
            private var items: List<Item>? = null,
            private val platform: String? = null,
            private val stbModel: String? = null
    ) : Serializable

    data class Item(
            private val itemId: String,
            private val itemType: String,
            private val campaignId: String?,
            private val customizableChannels: List<Int>?,
            private val chargeableChannels: List<Int>?
    ) : Serializable

    /**
     * Fetches userAccountApi from the application singleton on every call and passes it the stored
     * url and body.
     */
    fun getCart(): Single<Cart> {
        return PrivirelApplication.getInstance().userAccountApi.getCart(url, body)
    }

    companion object {
        fun getOffer(url: String, itemId: String, platform: String): CartCreationRequest {
            val items = arrayListOf(Item(itemId, "offer", null, null, null))
            return CartCreationRequest(
                url, Body(items, platform, null)
            )
        }

        /**
         * Unlike getOffer, this copies the campaign and both channel lists into its single
         * crm_product item.
         */
        fun getCrmProduct(url: String, itemId: String, campaignId: String?,
                          platform: String, customizableChannels: List<Int>?,
                          chargeableChannels: List<Int>?
        ): CartCreationRequest {
            val items = arrayListOf(Item(itemId, "crm_product",
                    campaignId, customizableChannels, chargeableChannels))
            return CartCreationRequest(
                url, Body(items, platform, null)
            )
        }
    }
}
