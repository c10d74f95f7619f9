/*
 * Holds the one campaign code sent to redeem a campaign.
 */
package privirel.ng.mediamorph.data

data class RedeemCampaignRequest(
    val campaignCode: String
)
