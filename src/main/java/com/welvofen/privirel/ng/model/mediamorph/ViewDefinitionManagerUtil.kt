package com.welvofen.privirel.ng.model.mediamorph

import android.net.Uri

import privirel.ng.hal.Link
import privirel.ng.mediamorph.data.Block
import privirel.ng.mediamorph.data.BlockListAsyncResource
import privirel.ng.mediamorph.data.ThemeDefinition
import privirel.ng.mediamorph.data.ViewDefinition
import privirel.ng.mediamorph.data.Watchable
import privirel.ng.mediamorph.data.WatchableAsyncResource
import privirel.ng.mediamorph.data.WatchableInformationBlock

object ViewDefinitionManagerUtil {

    /**
     * Returns null when the URL has no such parameter.
     */
    fun getWatchableUrlFromDefaultDetailsViewUrl(url: String): String? {
        return Uri.parse(url).getQueryParameter("watchableUrl")
    }

    fun getTypeFromDefaultDetailsViewUrl(url: String): String? {
        return Uri.parse(url).getQueryParameter("type")
    }

    fun getDefaultDetailsViewUrlForWatchable(watchable: Watchable): String {
        // A season or episode that has a series points at the series link. Any other watchable, or
        // one without a series, uses its own self link.
        val watchableUrl = watchable.self.href.takeUnless { isSeasonOrEpisode(watchable) && watchable.series != null } ?: watchable.series.link.href
        // The type repeats the same test, so an episode with a series yields the series href
        // together with BLOCK_SERIES_INFO, and a film yields its own href with BLOCK_FILM_INFO.
        val type = if (isSeasonOrEpisode(watchable) && watchable.series != null) Block.BLOCK_SERIES_INFO else Block.BLOCK_FILM_INFO
        return getDefaultViewUrlForWatchableUrl(watchableUrl, type)
    }

    private fun getDefaultViewUrlForWatchableUrl(watchableUrl: String, type: String): String {
        // appendQueryParameter encodes the values, so getQueryParameter later decodes them back to
        // the original strings.
        return Uri.parse("static://fallbackdetailspage")
                .buildUpon()
                .appendQueryParameter("watchableUrl", watchableUrl)
                .appendQueryParameter("type", type)
                .build()
                .toString()
    }

    fun createDefaultDetailsViewViewDefinitionForWatchableUrl(url: String, type: String): ViewDefinition {
        val block = WatchableInformationBlock()
        block.setContent(WatchableAsyncResource.createForLink(url))
        block.setType(type)

        val blocks = BlockListAsyncResource.createForBlocks(listOf(block))

        val definition = ViewDefinition()
        definition.setId("fallback-details-view-android")
        // The self link is rebuilt from url and type, so it equals the URL those values were
        // parsed from.
        definition.setSelf(Link(getDefaultViewUrlForWatchableUrl(url, type)))
        definition.setTheme(ThemeDefinition.createDarkThemeDefinition())
        definition.setBlocks(blocks)
        return definition
    }

    private fun isSeasonOrEpisode(watchable: Watchable): Boolean {
        return (watchable.type == Watchable.TYPE_SEASON) || (watchable.type == Watchable.TYPE_EPISODE)
    }
}
