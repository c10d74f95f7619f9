/*
 * Shows a top row of menu groups and, while one group is open, a second row with that group's
 * links, so this section has zero, one or two rows. TvMenuAdapter owns the selection. Its click
 * handler changes the selection and then runs updateSubmenuVisibility through a Runnable. That
 * method reads the new selection, builds a TvSubMenuAdapter for the open group, and inserts,
 * removes or rebinds the second row. A group without links whose main link leads to a new view
 * goes straight to the link listener instead of opening a row. The top row's scroll state is saved
 * to and restored from a Bundle under one key.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.analytics.CustomDimension;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.GroupLinkListener;
import com.welvofen.privirel.ng.ui.tv.adapters.TvSubMenuAdapter;
import com.welvofen.privirel.ng.ui.tv.mediamorph.TvStripeBlock;
import com.welvofen.privirel.tv.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.Group;
import privirel.ng.mediamorph.data.GroupLink;
import privirel.ng.mediamorph.data.ViewMenuBlock;

/**
 * This class is used to support submenu features on the TV app.
 */

public class TvMenuBlock extends SectionAdapter.Section
{
    /**
     * Source of the groups: the row count and the sub adapter read its live list, while
     * TvMenuAdapter works on a copy taken at construction.
     */
    private final ViewMenuBlock block;
    private TvStripeBlock.ItemFocusListener focusListener;
    private GroupLinkListener listener;

    /**
     * Scroll state restored from a Bundle and waiting for the next bind; it is cleared once
     * applied, so it is used only once.
     */
    private Parcelable state;
    private RecyclerView.LayoutManager layout;

    private TvMenuAdapter adapter;
    private TvSubMenuAdapter subAdapter = null;
    /**
     * Index of the open group, or -1 when none is open. It copies TvMenuAdapter.getSelected after
     * each update and decides whether the second row exists.
     */
    private int currentSubmenu = -1;

    public TvMenuBlock(ViewMenuBlock block, TvStripeBlock.ItemFocusListener focusListener, GroupLinkListener listener)
    {
        this.block = block;
        this.focusListener = focusListener;
        this.listener = listener;
        // updateSubmenuVisibility is passed as the adapter's callback, so every click on a group
        // ends in a recount of this section's rows.
        this.adapter = new TvMenuAdapter(block, block.getGroups(), focusListener, listener, this::updateSubmenuVisibility);
    }

    @Override
    public int getItemCount()
    {
        if(block.getGroups().isEmpty())
        {
            //Don't display block if there are no groups
            return 0;
        }
        else if(currentSubmenu < 0 || currentSubmenu >= block.getGroups().size())
        {
            // Any out-of-range index, including -1, shows only the top row. With 4 groups,
            // currentSubmenu 2 gives 2 rows and -1 gives 1.
            return 1;
        }
        else
        {
            return 2;
        }
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both rows use the same layout, whose root is the HorizontalGridView wrapped by
        // ViewHolder.
        ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.tv_menu_block, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position)
    {
        ViewHolder listHolder = (ViewHolder) holder;
        if (position == 0)
        {
            // Reading the selection before setAdapter and setting it again afterwards keeps the
            // highlighted group in place when the row is rebound, for example after restoreState
            // notifies row 0.
            int selected = listHolder.list.getSelectedPosition();
            listHolder.list.setAdapter(adapter);
            listHolder.list.setSelectedPosition(selected);
            // Keeps the layout manager of the top menu row so saveState can read its scroll
            // state without a bound holder.
            layout = listHolder.list.getLayoutManager();
        }
        else
        {
            // Row 1 exists only while currentSubmenu is valid, so subAdapter was built for that
            // group by updateSubmenuVisibility.
            listHolder.list.setAdapter(subAdapter);
        }

        // The pending state goes to whichever row binds first and is then dropped, so later binds
        // keep their own scroll position.
        if(state != null)
        {
            listHolder.list.getLayoutManager().onRestoreInstanceState(state);
            state = null;
        }
    }

    @Override
    public void saveState(@NotNull Bundle outState)
    {
        String key = "tv_menu_block_layout_state";
        // A live layout manager wins. Otherwise a restored state that no bind has consumed yet is
        // written back, so saving before a rebind does not lose it.
        if (layout != null)
        {
            outState.putParcelable(key, layout.onSaveInstanceState());
        }
        else if(state != null)
        {
            outState.putParcelable(key, state);
        }
    }

    @Override
    public void restoreState(@NotNull Bundle state)
    {
        this.state = state.getParcelable("tv_menu_block_layout_state");
        // Rebinds the top row so onBindViewHolder applies the pending state.
        notifyItemChanged(0);
    }

    private void updateSubmenuVisibility()
    {
        int prev = currentSubmenu;
        // Runs after TvMenuAdapter has already updated its selection, so prev is the old value and
        // currentSubmenu the new one; an unchanged selection sends no notification.
        currentSubmenu = adapter.getSelected();
        if(currentSubmenu != prev)
        {
            stop();
            subAdapter = createSubAdapter(currentSubmenu);

            // Example: with nothing open (-1), clicking group 3 raises the row count from 1 to 2,
            // so row 1 is inserted. Clicking group 3 again sets -1 and row 1 is removed. Switching
            // from 3 to 1 rebinds row 1 with the new adapter.
            if(prev == -1)
            {
                notifyItemInserted(1);
            }
            else if(currentSubmenu == -1)
            {
                notifyItemRemoved(1);
            }
            else
            {
                notifyItemChanged(1);
            }
        }
    }

    @Nullable
    private TvSubMenuAdapter createSubAdapter(int selected)
    {
        if(selected == -1)
        {
            return null;
        }

        Group selectedGroup = block.getGroups().get(selected);
        // The sub adapter receives the group's main title and its links. The null returned for -1
        // matches the case where row 1 is removed.
        return new TvSubMenuAdapter(selectedGroup.getMain().getTitle(), block, selectedGroup.getLinks(), focusListener, listener);
    }

    private static class ViewHolder extends RecyclerView.ViewHolder
    {
        private final HorizontalGridView list;

        public ViewHolder(View itemView)
        {
            super(itemView);
            list = (HorizontalGridView) itemView;
        }
    }

    /**
     * Adapter for the top-level menu groups.
     */
    private static class TvMenuAdapter extends RecyclerView.Adapter<MenuViewHolder>
    {
        private ViewMenuBlock block;
        private GroupLinkListener linkListener;
        private Runnable submenuUpdater;
        private final TvStripeBlock.ItemFocusListener focusListener;
        private int selected;
        private List<Group> groups;
        /**
         * The tag set in onBindViewHolder carries the Group to this handler; a null tag does
         * nothing.
         */
        private final View.OnClickListener listener = view ->
        {
            Group group = (Group) view.getTag();
            if(group != null)
            {
                final GroupLink link = group.getMain();
                // A group with no links whose main link opens a new view navigates at once. Any
                // open submenu is closed, a content-browsing event with the link title is sent,
                // and the listener receives the link together with a container for the block.
                if(Utility.isEmpty(group.getLinks()) && linkListener.isLinkToNewView(link))
                {
                    selected = -1;

                    Container container = new Container(block);
                    AnalyticsHelpers.addDimensions(Analytics.event("content-browsing", "filter-content"), container)
                            .dimension(CustomDimension.CONTENT_NAME, link.getTitle())
                            .send();
                    linkListener.linkSelected(link, container);
                }
                else
                {
                    // Otherwise a click toggles: the open group closes and any other group opens.
                    // indexOf uses equality, so among equal groups the first index is chosen.
                    int index = groups.indexOf(group);
                    if(index == selected)
                    {
                        selected = -1;
                    }
                    else
                    {
                        selected = index;
                    }
                }

                // The block is told first so its row count matches the new selection. Then every
                // item is rebound so only the chosen group shows as selected.
                submenuUpdater.run();
                notifyItemRangeChanged(0, groups.size());
            }
        };

        TvMenuAdapter(ViewMenuBlock block, List<Group> groups, TvStripeBlock.ItemFocusListener focusListener, GroupLinkListener linkListener, Runnable submenuUpdater)
        {
            this.selected = -1;
            // A private copy, so positions stay fixed even if the block's list later changes.
            this.groups = new ArrayList<>();
            this.focusListener = focusListener;
            this.block = block;
            this.linkListener = linkListener;
            this.submenuUpdater = submenuUpdater;
            this.groups.addAll(groups);
        }

        public int getSelected()
        {
            return selected;
        }

        @NotNull
        @Override
        public MenuViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            MenuViewHolder holder = new MenuViewHolder(inflater.inflate(R.layout.tv_menu_block_item, parent, false));

            holder.itemView.setOnClickListener(listener);
            // Focusing any menu item reports a null view definition to the focus listener.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) ->
            {
                if(hasFocus)
                {
                    focusListener.onViewDefinitionFocused(null);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NotNull MenuViewHolder holder, int position)
        {
            Group group = groups.get(position);
            holder.text.setText(group.getMain().getTitle());
            // setSelected drives the highlighted look; it is set on every bind because holders are
            // reused.
            holder.itemView.setSelected(selected == position);
            holder.itemView.setTag(group);
        }

        @Override
        public int getItemCount()
        {
            return groups.size();
        }
    }

    private static class MenuViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView text;
        public MenuViewHolder(final View itemView)
        {
            super(itemView);
            text = (TextView) itemView;
        }
    }
}
