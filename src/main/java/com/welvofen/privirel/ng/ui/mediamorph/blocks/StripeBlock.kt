/*
 * Builds the watchable adapter once, and only when a context is given, then starts loading at
 * once; without a context the section contributes no row and loads nothing. updateData subscribes
 * to the block's content and hands each result to that one adapter on the main thread. The
 * disposable field records whether a subscription is running. createViewHolder and
 * onBindViewHolder attach the shared adapter to the row's list. stop ends the subscription and
 * clears the field, so a later updateData(false) subscribes again.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welvofen.privirel.ng.analytics.Container
import com.welvofen.privirel.ng.ui.SectionAdapter
import com.welvofen.privirel.ng.ui.mediamorph.GroupLinkListener
import com.welvofen.privirel.ng.ui.mediamorph.WatchableAdapter
import com.welvofen.privirel.tv.R

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

import privirel.model.Utility
import privirel.ng.mediamorph.data.Block
import privirel.ng.mediamorph.data.Content
import privirel.ng.mediamorph.data.GroupLink
import privirel.ng.mediamorph.data.ViewDefinitionBlock
import privirel.ng.mediamorph.data.WatchableStripeBlock

/**
 * One row of a page: the stripe block's title above a horizontal list of its watchables. A block with a detail
 * view ends the list with a "show all" item that opens that view through the link listener.
 */
open class StripeBlock(
    val blockDefinition: WatchableStripeBlock,
    private val listener: GroupLinkListener?,
    context: Context? = null,
    val isWithRemoteControl: Boolean = false
) : SectionAdapter.Section(), ViewDefinitionBlock {

    /**
     * The same container goes to the adapter and with every link passed to the listener.
     */
    private val container = Container(blockDefinition)
    /**
     * True only when configurations is non-null and holds DIRECT_PLAY; a null list gives false.
     */
    private val isDirectPlay =
        blockDefinition.configurations?.contains(WatchableStripeBlock.Configuration.DIRECT_PLAY) == true

    /**
     * Stays null when no context was given; getItemCount is then 0 and updateData does nothing.
     */
    var watchableAdapter: WatchableAdapter<Content>? = null
        protected set

    /** The list of the row view created last. */
    var recyclerView: RecyclerView? = null
        protected set

    /**
     * Non-null once a subscription has been started, until stop clears it.
     */
    private var disposable: Disposable? = null

    init {
        if (context != null) {
            val adapter = WatchableAdapter<Content>(context, container, blockDefinition.itemBlockStyle,
                ThemeEvaluator(null, null, context), null)
            val detailView = blockDefinition.detailView
            // The "show all" item is added only for a present, valid detail view; its click does
            // nothing when the link or its href is null.
            if (detailView != null && detailView.isValid) {
                adapter.addDetailsItem(detailView) {
                    detailView.link?.href?.let { href ->
                        listener?.linkSelected(GroupLink(href, blockDefinition.title, false), container)
                    }
                }
            }
            watchableAdapter = adapter
            // The disposable is still null here, so this call subscribes.
            updateData(false)
        }
    }

    /**
     * Loads the stripe's content into the list; with forceRefresh the content is fetched again rather than
     * taken from what the block already holds.
     */
    fun updateData(forceRefresh: Boolean) {
        val content = blockDefinition.content ?: return
        val adapter = watchableAdapter ?: return
        // Example: after init has subscribed, updateData(false) returns here; only forceRefresh or
        // a prior stop leads to a new subscription.
        if (!forceRefresh && disposable != null) {
            return
        }
        // Ends the old subscription first, so two subscriptions never both feed the adapter.
        disposable?.dispose()
        if (forceRefresh) {
            // The content is asked to refresh before the new subscription is made.
            content.forceRefresh()
        }
        // Results reach the adapter on the main thread, where it updates views.
        disposable = content
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ adapter.setContent(it, isDirectPlay) }, {
                Utility.Log.e(TAG, "Cannot load the stripe ${blockDefinition.id}", it)
                // A failure gives the adapter null content; the disposable stays set, so only a
                // forced refresh subscribes again.
                adapter.setContent(null, isDirectPlay)
            })
    }

    /**
     * The whole stripe is one row of the section, or none without an adapter.
     */
    override fun getItemCount(): Int = if (watchableAdapter == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        createViewHolder(parent, R.layout.tv_stripe_block)

    /**
     * The row view of the given layout, which holds the title "stripe_title" and the list "recycler".
     */
    fun createViewHolder(parent: ViewGroup, layoutRes: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        val holder = RowViewHolder(view)
        holder.list.adapter = watchableAdapter
        // Only the list of the latest inflated row is kept.
        recyclerView = holder.list
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder as RowViewHolder
        row.title.text = blockDefinition.title
        // The title is hidden when it is null or empty.
        row.title.visibility = if (blockDefinition.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The adapter is set only when it differs, because setting it again resets the list's
        // state.
        if (row.list.adapter !== watchableAdapter) {
            row.list.adapter = watchableAdapter
        }
    }

    override fun stop() {
        disposable?.dispose()
        disposable = null
        watchableAdapter?.stop()
    }

    override fun getTitle(): String? = blockDefinition.title

    override fun getBlock(): Block = blockDefinition

    private class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.stripe_title)
        val list: RecyclerView = view.findViewById(R.id.recycler)
    }

    companion object {
        private val TAG = StripeBlock::class.java.simpleName
    }
}
