/*
 * Adapts the shared stripe block to a TV remote. When a view holder is created, it inflates the TV
 * layout, attaches a focus handler to the watchable adapter and sets the horizontal grid's
 * alignment. Focus changes drive a BrowseItemFocusHighlight; when an item gains focus, its view
 * tag goes to the optional ItemFocusListener.
 */
package com.welvofen.privirel.ng.ui.tv.mediamorph

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView

import com.welvofen.privirel.ng.ui.animation.FocusHighlightHandler
import com.welvofen.privirel.ng.ui.mediamorph.GroupLinkListener
import com.welvofen.privirel.ng.ui.mediamorph.blocks.StripeBlock
import com.welvofen.privirel.ng.ui.tv.animation.BrowseItemFocusHighlight
import com.welvofen.privirel.tv.R

import privirel.ng.mediamorph.data.PlayPosition
import privirel.ng.mediamorph.data.WatchableStripeBlock

class TvStripeBlock(
    context: Context?,
    blockDefinition: WatchableStripeBlock,
    listener: GroupLinkListener?
) : StripeBlock(blockDefinition, listener, context = context, isWithRemoteControl = true) {

    interface ItemFocusListener {
        fun onViewDefinitionFocused(definition: Any?)
    }

    private var focusListener: ItemFocusListener? = null

    fun setFocusListener(focusListener: ItemFocusListener?) {
        this.focusListener = focusListener
    }

    fun updateBookmark(playPosition: PlayPosition?) {
        // A null position is dropped, and with no adapter the update does nothing either.
        playPosition ?: return
        watchableAdapter?.updateBookmark(playPosition)
    }

    private var highlight: BrowseItemFocusHighlight? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val stripe = createViewHolder(parent, R.layout.tv_stripe_block)
        // Each call replaces the highlight, and the handler below reads the field when an event
        // arrives, so it always uses the latest instance.
        highlight = BrowseItemFocusHighlight(2, false)
        watchableAdapter?.setFocusHighlight(object : FocusHighlightHandler {
            override fun onInitializeView(view: View) {
                highlight?.onInitializeView(view)
            }

            override fun onItemFocused(view: View, hasFocus: Boolean) {
                // Only focus gains reach the listener, and the definition passed is whatever the
                // adapter stored as the view's tag.
                focusListener?.takeIf { hasFocus }?.onViewDefinitionFocused(view.tag)
                highlight?.onItemFocused(view, hasFocus)
            }
        })

        (recyclerView as? HorizontalGridView)?.apply {
            // A percent of -1f disables percent alignment, so items align by the pixel offset of 0
            // alone; the whole step is skipped when the grid is not a HorizontalGridView.
            setItemAlignmentOffset(0)
            setItemAlignmentOffsetPercent(-1f)
            windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
        }

        return stripe
    }
}
