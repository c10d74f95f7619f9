/*
 * Hosts a leanback Presenter inside a plain RecyclerView. Items and the single view type come from
 * a swappable Provider, and views are created and bound by the provider's presenter or, when it
 * offers none, by the default presenter. Each created view gets the focus highlight and a shared
 * click listener that reports the item stored in the view's tag. setProvider closes the previous
 * provider before the swap and refreshes every row.
 */
package com.welvofen.privirel.ng.ui.tv.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.ui.tv.animation.BrowseItemFocusHighlight;

public class TvPresenterAdapter extends RecyclerView.Adapter<TvPresenterAdapter.ViewHolder> {
    private final Presenter defaultPresenter;

    /**
     * Null until setProvider is called. getItemCount then reports 0, but getItemViewType and
     * getPresenter read it unchecked, so a provider must be set before they are called.
     */
    private Provider provider;
    private OnItemClickedListener listener;
    private final BrowseItemFocusHighlight highlight;

    private final View.OnClickListener clickListener = (view) -> {
        Object tag = view.getTag();

        if (tag != null && listener != null) {
            listener.onItemClicked(tag);
        }
    };

    public TvPresenterAdapter(Presenter defaultPresenter, BrowseItemFocusHighlight highlight, OnItemClickedListener listener) {
        this.defaultPresenter = defaultPresenter;
        this.highlight = highlight;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same view type, chosen by the provider.
        return provider.getItemViewType();
    }

    @Override
    @NonNull
    public TvPresenterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        TvPresenterAdapter.ViewHolder holder = new TvPresenterAdapter.ViewHolder(getPresenter().onCreateViewHolder(parent));

        // Captured first because setting a new focus listener replaces the one the presenter
        // installed.
        View.OnFocusChangeListener existingFocusChangeListener = holder.itemView.getOnFocusChangeListener();

        // Apply the focus highlight and keep any focus listener the presenter already set
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            highlight.onItemFocused(v, hasFocus);

            if (existingFocusChangeListener != null) {
                existingFocusChangeListener.onFocusChange(v, hasFocus);
            }
        });
        highlight.onInitializeView(holder.itemView);
        holder.itemView.setOnClickListener(clickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TvPresenterAdapter.ViewHolder holder, int position) {
        Object item = provider.get(position);
        // The tag lets the shared click listener report the item bound to this view.
        holder.itemView.setTag(item);

        getPresenter().onBindViewHolder(holder.viewHolder, item);
    }

    @Override
    public int getItemCount() {
        return provider == null ? 0 : provider.size();
    }

    public void setProvider(Provider provider) {
        Provider prev = this.provider;

        if (prev != null) {
            prev.close();
        }

        this.provider = provider;

        notifyDataSetChanged();
    }

    public Provider getProvider() {
        return provider;
    }

    public Presenter getPresenter() {
        // A presenter supplied by the provider takes precedence over the default.
        return provider.getPresenter() == null ? defaultPresenter : provider.getPresenter();
    }

    /**
     * Supplies the items, their count, the presenter and view type to use, and removal of
     * recordings by id. close() is called when setProvider replaces this provider.
     */
    public interface Provider {

        Object get(int row);

        int size();

        void removeRecordings(long[] recordingIds);

        void close();

        Presenter getPresenter();

        int getItemViewType();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Presenter.ViewHolder viewHolder;

        public ViewHolder(Presenter.ViewHolder viewHolder) {
            // The RecyclerView item view is the presenter's view, and the presenter holder is kept
            // for binding.
            super(viewHolder.view);
            this.viewHolder = viewHolder;
        }
    }

    public interface OnItemClickedListener {
        void onItemClicked(Object item);
    }
}
