/*
 * Serializable dialog background, given either as a link or as an image.
 */
package com.welvofen.privirel.ng.ui.model.model

import java.io.Serializable

import privirel.ng.hal.Link
import privirel.ng.mediamorph.data.Image

data class PurchaseDialogBackground(
    private val imageUrl: Link?,
    private val image: Image?
) : Serializable {
    constructor(link: Link?) : this(link, null)
    constructor(image: Image?) : this(null, image)

    /**
     * Prefers the scaled image URL, passing -1 for a missing size, and falls back to the link's
     * href.
     */
    fun getUrl(width: Int?, height: Int?): String? {
        return image?.getScalerImage(
            width ?: -1,
            height ?: -1
        ) ?: imageUrl?.href
    }
}
