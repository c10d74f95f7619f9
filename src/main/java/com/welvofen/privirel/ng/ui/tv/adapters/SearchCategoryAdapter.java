/*
 * Shows one header per search result type, each with its title and a result count, and tracks
 * which type is selected. The type list is fixed at construction, and counts are kept in a
 * parallel array indexed the same way. setCounts fills the counts from a query result and redraws.
 * A click on a header whose tag differs from the current type makes that type current and tells
 * the listener, so the caller hears only about real changes.
 */
package com.welvofen.privirel.ng.ui.tv.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.tv.R;

import java.util.Arrays;
import java.util.List;

import privirel.ng.data.SearchQueryResults;
import privirel.ng.data.SearchResult;

public class SearchCategoryAdapter extends RecyclerView.Adapter<SearchCategoryAdapter.ViewHolder> {
    /**
     * Fixed header order; adapter position i, counts[i] and types.get(i) all refer to the same
     * type.
     */
    private final List<SearchResult.SearchResultType> types;
    private final int[] counts;
    private SearchResult.SearchResultType currentType;
    private TypeSelectedListener typeSelectedListener;

    /**
     * Reads the type from the tag set in onBindViewHolder. Clicking the header that is already
     * current does nothing, and typeSelectedListener must be non-null for any other click.
     */
    private final View.OnClickListener clickListener = (v) -> {
        final SearchResult.SearchResultType item = (SearchResult.SearchResultType) v.getTag();
        if (item != currentType) {
            currentType = item;
            typeSelectedListener.typeSelected(currentType);
        }
    };

    /**
     * types must hold at least one entry, because the first one becomes the initial selection;
     * every count shows 0 until setCounts runs.
     */
    public SearchCategoryAdapter(List<SearchResult.SearchResultType> types, TypeSelectedListener typeSelectedListener) {
        this.types = types;
        this.currentType = types.get(0);
        this.counts = new int[types.size()];
        this.typeSelectedListener = typeSelectedListener;
        Arrays.fill(counts, 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_recs_row_header, parent, false);
        v.setOnClickListener(clickListener);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.itemView.setTag(types.get(position));
        holder.label.setText(getTitle(position));
        holder.countLabel.setText(String.valueOf(counts[position]));
    }

    /**
     * Maps each known type to a string resource; any other type falls back to the app name.
     */
    private int getTitle(int position) {
        final SearchResult.SearchResultType type = types.get(position);
        if (type == SearchResult.SearchResultType.epg) {
            return R.string.tab_guide;
        } else if (type == SearchResult.SearchResultType.recording) {
            return R.string.tab_recordings;
        } else if (type == SearchResult.SearchResultType.tvod) {
            return R.string.tab_vods;
        } else if (type == SearchResult.SearchResultType.evv) {
            return R.string.tab_evv;
        } else if (type == SearchResult.SearchResultType.events) {
            return R.string.program_library_sport;
        } else if (type == SearchResult.SearchResultType.hbo) {
            return R.string.tab_hbo;
        } else if (type == SearchResult.SearchResultType.play) {
            return R.string.program_library_play;
        }
        return R.string.app_name;
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    /**
     * Overwrites every count from results in list order and then rebinds all headers, so the shown
     * numbers change only here.
     */
    public void setCounts(SearchQueryResults results) {
        for (int i = 0; i < types.size(); i++) {
            final int count = results.getSearchResultCountOfType(types.get(i));
            counts[i] = count;
        }
        notifyDataSetChanged();
    }

    /**
     * currentType always comes from types, either the first entry or a bound tag, so it is found;
     * with duplicate entries the first match is returned.
     */
    public int getCurrentCategoryPosition() {
        return types.indexOf(currentType);
    }

    public SearchResult.SearchResultType getCurrentType() {
        return currentType;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView countLabel;

        public ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.header_label);
            countLabel = itemView.findViewById(R.id.header_item_count);
        }
    }

    public interface TypeSelectedListener {
        void typeSelected(SearchResult.SearchResultType type);
    }
}
