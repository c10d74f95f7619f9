/*
 * Turns a list of group links into a row of title-only menu items, each link wrapped in a
 * MenuBlockItem that carries the shared title. The items are built eagerly in the constructor.
 * Every created item view gets a combined focus handler: it reports focus gain to an optional
 * listener, applies the browse highlight, then calls whatever focus listener the view already had.
 * A click on a bound item sends a content-browsing analytics event with the block as its container
 * and the link title as content name, then passes the link to the GroupLinkListener.
 */
package com.welvofen.privirel.ng.ui.tv.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.analytics.CustomDimension;
import com.welvofen.privirel.ng.ui.animation.FocusHighlightHandler;
import com.welvofen.privirel.ng.ui.mediamorph.GroupLinkListener;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.MenuBlockItem;
import com.welvofen.privirel.ng.ui.tv.animation.BrowseItemFocusHighlight;
import com.welvofen.privirel.ng.ui.tv.mediamorph.TvStripeBlock;
import com.welvofen.privirel.tv.R;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import privirel.ng.mediamorph.data.GroupLink;
import privirel.ng.mediamorph.data.ViewMenuBlock;

public class TvSubMenuAdapter extends RecyclerView.Adapter {

    private final FocusHighlightHandler focusHighlight;
    private final BrowseItemFocusHighlight highlight;
    private final View.OnClickListener listener;
    private final ViewMenuBlock block;
    /**
     * Filled once in the constructor; nothing here changes it afterwards.
     */
    private List<MenuBlockItem> items;

    public TvSubMenuAdapter(String title, ViewMenuBlock block, @NonNull List<GroupLink> links, TvStripeBlock.ItemFocusListener focusListener, GroupLinkListener listener) {
        // fromIterable with no scheduler runs on the calling thread, so blockingGet returns right
        // away; an empty links list gives an empty menu.
        items = Observable.fromIterable(links).map(gl -> new MenuBlockItem(title, gl, null, null)).toList().blockingGet();
        this.block = block;
        // One highlight instance is shared by all item views.
        highlight = new BrowseItemFocusHighlight(2, false);
        focusHighlight = new FocusHighlightHandler() {
            @Override
            public void onItemFocused(View view, boolean hasFocus) {
                // Only focus gain is reported; focus loss only updates the highlight.
                if (focusListener != null && hasFocus) {
                    focusListener.onViewDefinitionFocused(view.getTag());
                }
                highlight.onItemFocused(view, hasFocus);
            }

            @Override
            public void onInitializeView(View view) {
                highlight.onInitializeView(view);
            }
        };

        this.listener = v -> {

            // The tag is set in onBindViewHolder, so a view that was never bound has a null tag
            // and its click does nothing.
            MenuBlockItem item = (MenuBlockItem) v.getTag();
            if (item != null) {
                // Without a listener, no analytics event is sent either.
                if (listener != null) {
                    Container containerInfo = new Container(block);
                    GroupLink link = item.getLink();
                    // A null link still sends the event, with a null content name.
                    AnalyticsHelpers.addDimensions(Analytics.event("content-browsing", "filter-content"), containerInfo).
                            dimension(CustomDimension.CONTENT_NAME, link != null ? link.getTitle() : null).send();
                    listener.linkSelected(link, containerInfo);
                }
            }
        };
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_menu_stripe_item, parent, false);
        ViewHolder holder = new ViewHolder(view);

        // The existing listener is captured before it is replaced, so the new lambda can call it
        // and keep the view's default focus behavior.
        View.OnFocusChangeListener previousFocusChangedListener = holder.itemView.getOnFocusChangeListener();
        // Override focus listener to add listener we have set and the original one given by android to prevent overriding default functionalities
        holder.itemView.setOnFocusChangeListener((view1, hasFocus) -> {
            focusHighlight.onItemFocused(view1, hasFocus);

            if (previousFocusChangedListener != null) {
                previousFocusChangedListener.onFocusChange(view1, hasFocus);
            }
        });

        // Sets up the highlight's starting view state once per holder, before any focus change.
        focusHighlight.onInitializeView(holder.itemView);
        // A single click listener serves every holder; it finds the item through the view tag.
        holder.itemView.setOnClickListener(listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        ViewHolder vh = (ViewHolder) viewHolder;
        MenuBlockItem item = items.get(i);
        vh.title.setText(item.getTitle());
        // Both the click listener and the focus listener read this tag.
        vh.itemView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }
}
