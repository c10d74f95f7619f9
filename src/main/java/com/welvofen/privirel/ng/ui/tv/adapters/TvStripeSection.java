/*
 * Wraps one horizontal row of cards, drawn by RecordingCardPresenter, as a single item of a
 * sectioned list. The row exists only while the inner card adapter has items. That adapter is
 * built once in the constructor and attached again to the grid on every bind, while setProvider
 * and stop change its data source. Saving writes the scroll state of the last created grid, plus
 * the title, into a Bundle. Restored state waits until the next bind applies it and clears it, and
 * card focus goes to an optional listener.
 */
package com.welvofen.privirel.ng.ui.tv.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.tv.animation.BrowseItemFocusHighlight;
import com.welvofen.privirel.ng.ui.tv.mediamorph.TvStripeBlock;
import com.welvofen.privirel.ng.ui.tv.presenters.RecordingCardPresenter;
import com.welvofen.privirel.tv.R;

public class TvStripeSection extends SectionAdapter.Section {

    private final TvPresenterAdapter adapter;
    private String title;
    /**
     * Layout state read from a Bundle that the next bind has not yet applied; null when nothing is
     * pending.
     */
    private Parcelable state;
    /**
     * Layout manager of the most recently created grid; it stays null until onCreateViewHolder
     * runs, and saveState prefers it over pending state.
     */
    private RecyclerView.LayoutManager layout;
    private TvStripeBlock.ItemFocusListener focusListener;

    public TvStripeSection(String title, int maxRowSizePx, TvPresenterAdapter.OnItemClickedListener listener) {
        this.title = title;
        // The anonymous highlight runs the base focus animation first and then reports the card's
        // tag; focusListener is read at focus time, so a listener set later still takes effect.
        adapter = new TvPresenterAdapter(new RecordingCardPresenter(maxRowSizePx), new BrowseItemFocusHighlight(2, false) {
            @Override
            public void onItemFocused(View view, boolean hasFocus) {
                super.onItemFocused(view, hasFocus);
                if (focusListener != null) {
                    // hasFocus is not checked, so the listener hears both focus gain and focus
                    // loss.
                    focusListener.onViewDefinitionFocused(view.getTag());
                }
            }
        }, listener);
    }

    @Override
    public int getItemCount() {
        // An empty provider hides the whole row, including its title: 5 cards give 1 item, 0 cards
        // give 0.
        return adapter.getItemCount() == 0 ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // There is one view type, and onCreateViewHolder ignores viewType.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StripeViewHolder stripeViewHolder = new StripeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_details_stripe, parent, false));
        layout = stripeViewHolder.gridView.getLayoutManager();
        return stripeViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StripeViewHolder stripeViewHolder = (StripeViewHolder) holder;
        stripeViewHolder.title.setText(title);

        // Ensure selected position remains when details is refreshed
        int selectedPosition = stripeViewHolder.gridView.getSelectedPosition();
        stripeViewHolder.gridView.setAdapter(adapter);
        stripeViewHolder.gridView.setSelectedPosition(selectedPosition);
        // Pending state is applied once and then cleared, so later binds keep the live scroll
        // position.
        if (state != null) {
            stripeViewHolder.gridView.getLayoutManager().onRestoreInstanceState(state);
            state = null;
        }
    }

    public void setProvider(TvPresenterAdapter.Provider provider) {
        adapter.setProvider(provider);
        // The notify makes getItemCount run again, which shows or hides the row as the card count
        // moves to or from zero.
        notifyDataSetChanged();
    }

    public void setTitle(String title) {
        // No notify here, so the new title appears only at the next bind.
        this.title = title;
    }

    @Override
    public void stop() {
        // Detaches the data source without notifying, so the section's item count is not refreshed
        // here.
        adapter.setProvider(null);
    }

    @Override
    public void saveState(Bundle outState) {

        // Live layout state wins; if no grid was ever created, still-pending restored state is
        // written back so it survives a second save.
        if (layout != null) {
            outState.putParcelable("tv_stripe_section_layout_state", layout.onSaveInstanceState());
        } else if (state != null) {
            outState.putParcelable("tv_stripe_section_layout_state", state);
        }
        outState.putString("tv_stripe_section_title", title);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // The notify causes a bind, and that bind applies the pending state and shows the restored
        // title.
        state = savedInstanceState.getParcelable("tv_stripe_section_layout_state");
        title = savedInstanceState.getString("tv_stripe_section_title");

        notifyDataSetChanged();
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public void setFocusListener(TvStripeBlock.ItemFocusListener listener) {
        this.focusListener = listener;
    }

    /**
     * Holds the title and the horizontal grid inflated from tv_details_stripe.
     */
    private static class StripeViewHolder extends RecyclerView.ViewHolder {

        private final HorizontalGridView gridView;
        private final TextView title;

        StripeViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.row_title);
            gridView = v.findViewById(R.id.row_content);
        }


    }

}
