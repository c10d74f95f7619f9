/*
 * Drives a side navigation menu for TV. It is a vertical list of icon rows that widens and shows
 * titles while it has focus, and shrinks back to icons when focus leaves. Entries are (title
 * string id, icon id) pairs, and the title id doubles as the page id: it is tagged onto each row,
 * compared with the current page to mark the row selected, and handed to the host Listener on
 * click. Focus changes from every row go through onFocusChanged, which records the new state and
 * posts updateFocus, so titles, width animation and analytics change only when the state actually
 * flips. The adapter is rebuilt whenever program library access changes, keeping the current page
 * and focus permission.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.CustomDimension;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.model.ProgramLibraryAccessManager;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.CredentialManager;

public class TvMenuFragment extends Fragment
{

    /**
     * Implemented by the host activity. onAttach picks it up only when the attached context
     * implements it; otherwise clicks are ignored.
     */
    public interface Listener
    {
        /**
         * Receives the title string resource id of the clicked entry, which serves as the page id.
         */
        void onMenuActionChangePage(int action);
    }

    /**
     * Caches the title and icon views of one menu row so binding does not repeat the lookups.
     */
    private static class MenuItemHolder extends RecyclerView.ViewHolder
    {

        private final TextView name;
        private final ImageView icon;

        MenuItemHolder(final View itemView)
        {
            super(itemView);
            this.name = itemView.findViewById(R.id.name);
            this.icon = itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Holds the filtered menu entries plus three display flags. Changing a flag rebinds rows, so
     * selection, title visibility and focusability follow the latest values.
     */
    private static class MenuAdapter extends RecyclerView.Adapter<MenuItemHolder>
    {

        /**
         * Each pair is (title string id, icon drawable id). The first value is also the page id
         * used for tags, selection and lookups.
         */
        private final List<Pair<Integer, Integer>> items = new ArrayList<>();
        private final View.OnFocusChangeListener focusChangeListener;
        private final View.OnClickListener clickListener;

        /**
         * Page id (a title string id) of the selected entry, not a list position.
         */
        private int currentPage;
        private boolean showTitles = false;
        private boolean allowFocus = false;

        /**
         * Filters the given entries once. The play entry is kept only when the metadata for the
         * fixed product id is enabled, and the login entry only while no credentials are stored.
         * Because the check runs only here, a change needs a new adapter, which setupAdapter
         * builds.
         */
        @SafeVarargs
        private MenuAdapter(final View.OnClickListener clickListener,
                            final View.OnFocusChangeListener focusChangeListener,
                            final Pair<Integer, Integer>... items)
        {
            this.focusChangeListener = focusChangeListener;

            final boolean showTestPage =
                    MetaFactory.productIdToProgramLibraryMetaData(9223372036854775804L).enabled;

            for (Pair<Integer, Integer> item : items) {
                if ((item.first != R.string.program_library_play || showTestPage) &&
                        item.first != R.string.tab_test_page &&
                        (item.first != R.string.menu_login ||
                                !CredentialManager.getInstance(PrivirelApplication.getInstance()).hasCredentials()))
                    this.items.add(item);
            }

            this.clickListener = clickListener;
        }

        @NonNull
        @Override
        public MenuItemHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                 final int viewType)
        {
            // Listeners are attached once per created view, not per bind, because all rows share
            // them and read the page id from the view tag.
            final View view = LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.tv_menu_item, parent, false);
            view.setOnClickListener(clickListener);
            view.setOnFocusChangeListener(focusChangeListener);
            return new MenuItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final MenuItemHolder holder, final int position)
        {
            final Pair<Integer, Integer> data = items.get(position);
            // The tag carries the page id that onItemClicked reads back.
            holder.itemView.setTag(data.first);
            holder.name.setText(data.first);
            holder.icon.setImageResource(data.second);

            // Titles are set GONE rather than INVISIBLE, so collapsed rows take up only the icon's
            // space.
            holder.name.setVisibility(showTitles ? View.VISIBLE : View.GONE);
            // Selection compares the entry's page id with currentPage; for example, currentPage
            // tab_home marks only the home row.
            holder.itemView.setSelected(data.first == currentPage);
            // Rows cannot take focus unless the fragment allowed it, which keeps D-pad focus out
            // of the menu while disabled.
            holder.itemView.setFocusable(allowFocus);
            holder.itemView.setFocusableInTouchMode(allowFocus);
        }

        @Override
        public int getItemCount()
        {
            return items.size();

        }

        /**
         * Rebinds every row only when the value flips, so repeated calls with the same state cost
         * nothing.
         */
        void setShowTitles(final boolean showTitles)
        {
            if (this.showTitles != showTitles) {
                this.showTitles = showTitles;
                notifyItemRangeChanged(0, items.size());
            }
        }

        /**
         * Maps a page id to its list position by linear search. Returns -1 when the entry was
         * filtered out or is unknown.
         */
        int getItemPosition(final int id)
        {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).first == id)
                    return i;

            return -1;
        }

        /**
         * Refreshes the whole list, since both the previously selected row and the new one must
         * rebind.
         */
        void setCurrentPage(final int id)
        {
            currentPage = id;
            notifyDataSetChanged();
        }

        int getCurrentPage()
        {
            return currentPage;
        }

        /**
         * Does nothing when the value is unchanged; otherwise every row rebinds to update its
         * focusability.
         */
        void setAllowFocus(final boolean allowFocus)
        {
            if (this.allowFocus == allowFocus)
                return;

            this.allowFocus = allowFocus;
            notifyDataSetChanged();
        }

        boolean getAllowFocus()
        {
            return allowFocus;
        }
    }

    private VerticalGridView list;
    private MenuAdapter adapter;
    /**
     * Latest focus state reported by any row. It can run ahead of currentFocus until the posted
     * updateFocus applies it.
     */
    private boolean hasFocus = false;
    /**
     * Focus state that the titles and width currently show.
     */
    private boolean currentFocus = false;
    private View root;
    /**
     * Gap in pixels above every row except the first, read in onViewCreated.
     */
    private int menuMargin = 0;
    /**
     * Kept so onStop can end a running width animation.
     */
    private ValueAnimator animator;
    private Listener listener;

    public boolean hasFocus()
    {
        return hasFocus;
    }

    /**
     * Focuses the grid; whether a row accepts focus depends on setAllowFocus.
     */
    public void requestFocus()
    {
        list.requestFocus();
    }

    public void setCurrentPage(final int id)
    {
        adapter.setCurrentPage(id);
    }

    public void setAllowFocus(final boolean allowFocus)
    {
        adapter.setAllowFocus(allowFocus);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.tv_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view,
                              @Nullable final Bundle savedInstanceState)
    {
        root = view;
        view.setOnClickListener(v -> {});  // block events

        list = view.findViewById(R.id.menu_list);
        // The list must be looked up before setupAdapter, which installs the adapter on it.
        setupAdapter();
        list.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);
        menuMargin = getResources().getDimensionPixelSize(R.dimen.tv_menu_item_vertical_margin);
        list.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect,
                                       @NonNull View view,
                                       @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state)
            {
                // Position 0 gets no top offset, so the margin only separates rows; for example,
                // with three rows, two gaps are added.
                if (parent.getChildAdapterPosition(view) > 0)
                    outRect.top = menuMargin;
            }
        });

        // Restores the page saved in onSaveInstanceState; setupAdapter has already defaulted it to
        // home.
        if (savedInstanceState != null && savedInstanceState.containsKey("current_page"))
            adapter.setCurrentPage(savedInstanceState.getInt("current_page", R.string.tab_home));
    }

    /**
     * Called by each row's focus listener, including when focus merely moves between rows.
     */
    private void onFocusChanged(final View v, final boolean hasFocus)
    {
        // if we didn't have focus before and got focus now
        if (!currentFocus && hasFocus) {
            // Entering the menu sends focus to the current page's row, so the user starts there
            // rather than on whichever row caught focus; this value is a list position.
            final int id = adapter.getItemPosition(adapter.getCurrentPage());

            // Scrolls first so the row gets laid out; findViewByPosition only returns attached
            // views and may still give null, in which case focus stays put.
            list.scrollToPosition(id);

            final RecyclerView.LayoutManager manager = list.getLayoutManager();
            if (manager != null) {
                final View current = manager.findViewByPosition(id);
                if (current != null)
                    current.requestFocus();
            }
        }

        this.hasFocus = hasFocus;
        // Deferred so that one row losing focus and the next gaining it in the same pass leaves
        // hasFocus true, and updateFocus sees no change instead of collapsing and re-expanding.
        v.post(this::updateFocus);
    }

    /**
     * Applies hasFocus only when it differs from what is shown: it toggles titles, animates the
     * width, and logs a menu-open event when expanding.
     */
    private void updateFocus()
    {
        if(hasFocus == currentFocus)
            return;

        adapter.setShowTitles(hasFocus);
        currentFocus = hasFocus;
        startAnimation();

        if(hasFocus)
            Analytics.event("navigation", "open")
                     .dimension(CustomDimension.CONTAINER_TYPE, "navigation-menu")
                     .send();
    }

    /**
     * Animates the root's layout width from its measured width to the wide or narrow dimension
     * over 100 ms. Returns early when detached, since there is no context to read the dimensions
     * from.
     */
    private void startAnimation()
    {
        final Context context = getContext();
        if (context == null)
            return;

        if (hasFocus) {
            animator = ValueAnimator.ofInt(
                    root.getMeasuredWidth(),
                    context.getResources().getDimensionPixelSize(R.dimen.tv_menu_width_wide));
        }
        else {
            animator = ValueAnimator.ofInt(
                    root.getMeasuredWidth(),
                    context.getResources().getDimensionPixelSize(R.dimen.tv_menu_width_narrow));
        }

        animator.setDuration(100L);
        // Each frame writes the width back through setLayoutParams, which triggers a new layout.
        animator.addUpdateListener(anim -> {
            final ViewGroup.LayoutParams params = root.getLayoutParams();
            params.width = (Integer)anim.getAnimatedValue();
            root.setLayoutParams(params);
        });
        animator.start();
    }

    /**
     * Maps the page id to an analytics container id. Entries not listed, such as search or login,
     * log a null id, and the listener still receives the page id.
     */
    private void onItemClicked(final View view)
    {
        final Integer tag = (Integer)view.getTag();
        if (tag != null && listener != null) {

            String id = null;
            if (tag.equals(R.string.tab_home))
                id = "home";
            else if (tag.equals(R.string.tab_recordings))
                id = "recordings";
            else if (tag.equals(R.string.tab_guide))
                id = "epg";
            else if (tag.equals(R.string.title_settings))
                id = "settings";
            else if (tag.equals(R.string.program_library_play))
                id = "play";
            else if (tag.equals(R.string.tab_vods))
                id = "rentals";
            else if (tag.equals(R.string.program_library_sport))
                id = "sport";
            else if(tag.equals(R.string.tab_hbo))
                id = "hbo";
            else if(tag.equals(R.string.tab_evv))
                id = "viaplay";

            Analytics.event("navigation", "select")
                     .dimension(CustomDimension.CONTAINER_ID, id)
                     .dimension(CustomDimension.CONTAINER_TYPE, "navigation-menu")
                     .send();

            listener.onMenuActionChangePage(tag);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered only between onStart and onStop, so access-change events posted while stopped
        // are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Leaving the screen resets the menu so it starts collapsed next time. The animation is
        // ended before the width is written, because a running animator's update listener would
        // otherwise overwrite the narrow width.
        setAllowFocus(false);
        if (animator != null && animator.isRunning())
            animator.end();
        final ViewGroup.LayoutParams params = root.getLayoutParams();
        params.width = getResources().getDimensionPixelSize(R.dimen.tv_menu_width_narrow);
        root.setLayoutParams(params);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the page id rather than a position, so it stays valid even if the filtered entries
        // differ after restore.
        outState.putInt("current_page", adapter.getCurrentPage());
    }

    @Subscribe
    public void onProgramLibraryAccessChanged(@NonNull ProgramLibraryAccessManager.ProgramLibraryAccessChangedEvent event)
    {
        // Rebuilds the menu so the access-dependent play entry is evaluated again.
        setupAdapter();
    }

    /**
     * Replaces the adapter with a freshly filtered one. It carries over the current page and focus
     * permission from the previous adapter, or uses home and no focus on the first call.
     */
    private void setupAdapter()
    {
        int currentPage;
        boolean allowFocus;
        //noinspection ConstantConditions
        if (adapter != null) {
            currentPage = adapter.getCurrentPage();
            allowFocus = adapter.getAllowFocus();
        }
        else {
            currentPage = R.string.tab_home;
            allowFocus = false;
        }

        // This order is the on-screen order; filtered-out entries leave no gaps.
        adapter = new MenuAdapter(this::onItemClicked, this::onFocusChanged,
                                  Pair.create(R.string.activity_search, R.drawable.menu_search),
                                  Pair.create(R.string.tab_home, R.drawable.menu_home),
                                  Pair.create(R.string.tab_recordings, R.drawable.menu_recordings),
                                  Pair.create(R.string.tab_guide, R.drawable.menu_epg),
                                  Pair.create(R.string.tab_evv, R.drawable.evv_icon_white),
                                  Pair.create(R.string.tab_vods, R.drawable.menu_rentals),
                                  Pair.create(R.string.program_library_play, R.drawable.menu_play),
                                  Pair.create(R.string.program_library_sport, R.drawable.menu_sport),
                                  Pair.create(R.string.tab_hbo, R.drawable.menu_hbo),
                                  Pair.create(R.string.tab_test_page, R.drawable.ic_information),
                                  Pair.create(R.string.title_settings, R.drawable.menu_settings),
                                  Pair.create(R.string.menu_login, R.drawable.ic_menu_user));
        // Both states are set before setAdapter, so rows bind with the carried-over state from the
        // start.
        adapter.setCurrentPage(currentPage);
        adapter.setAllowFocus(allowFocus);
        list.setAdapter(adapter);
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        if (context instanceof Listener)
            listener = (Listener)context;
    }

}
