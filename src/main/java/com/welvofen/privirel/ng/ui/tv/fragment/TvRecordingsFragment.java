/*
 * Shows the recordings screen as a single-column folder list beside a three-column grid of
 * recording cards. The folder list starts with six predefined folders, and on first start the
 * user's folder tree from the recordings manager is handed to the folder adapter. Choosing a
 * folder swaps the grid's provider for one built by createProvider from the folder's type. Folders
 * two or more levels below the root are indented, and the current folder is marked with a drawn
 * indicator. Left presses from a grid card move focus to the folder list, grid focus is remembered
 * across stop and start, and recording-removal events from the event bus are passed to the current
 * provider.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ng.ui.recordings.FolderSelectedListener;
import com.welvofen.privirel.ng.ui.recordings.RecordingsRemovedActionEvent;
import com.welvofen.privirel.ng.ui.tv.TvActivityInterface;
import com.welvofen.privirel.ng.ui.tv.adapters.TvFoldersAdapter;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;
import com.welvofen.privirel.ng.ui.tv.animation.BrowseItemFocusHighlight;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.presenters.RecordingCardPresenter;
import com.welvofen.privirel.ng.ui.tv.provider.ContinueWatchingProvider;
import com.welvofen.privirel.ng.ui.tv.provider.FlatProvider;
import com.welvofen.privirel.ng.ui.tv.provider.RecordingsProvider;
import com.welvofen.privirel.ng.ui.tv.provider.SimpleProvider;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.ng.data.Folder;

public class TvRecordingsFragment extends Fragment implements BrowseFrameLayout.OnFocusSearchListener {
    private static final String TAG = TvRecordingsFragment.class.getSimpleName();

    private TvFoldersAdapter foldersAdapter;
    private TvPresenterAdapter recordingsAdapter;
    private VerticalGridView foldersView;
    private VerticalGridView recordingsGrid;
    private int folderMarginLeft;
    private int subFolderMarginLeft;
    private int itemWidth;
    private boolean userRowsLoaded = false;

    /**
     * Selection is reset to the first card before the provider is swapped, so it does not point
     * into the previous folder's item range; invalidating the folder list redraws
     * FolderItemDecoration so the indicator moves to the newly chosen folder.
     */
    private FolderSelectedListener folderSelectedListener = folder -> {
        recordingsGrid.setSelectedPosition(0);
        recordingsAdapter.setProvider(createProvider(recordingsAdapter, folder, itemWidth));
        foldersView.invalidate();
    };
    /**
     * Folders two or more levels below the root; rebuilt on each hierarchy callback and read by
     * the indent decoration.
     */
    private Set<Folder> subFolders = new HashSet<>();

    // type 0 is a user folder, negative types are the predefined folders
    private static TvPresenterAdapter.Provider createProvider(RecyclerView.Adapter adapter, @NonNull Folder folder, int itemWidth) {
        // Each folder type maps to its own provider; any type not listed here yields null. Only
        // the expiring folder is given its own card presenter, built with the item width and a
        // TRUE flag.
        if (folder.getFolderType() == Folder.REGULAR_FOLDER){
            return new RecordingsProvider(adapter, folder);
        } else if (folder.getFolderType() == Folder.EXPIRING_FOLDER) {
            return new FlatProvider(PrivirelApplication.getInstance().getExpiringRecordingsManager(),
                    new RecordingCardPresenter(itemWidth, Boolean.TRUE), adapter, folder);
        } else if (folder.getFolderType() == Folder.TIMER_FOLDER) {
            return new FlatProvider(PrivirelApplication.getInstance().getTimersManager(), adapter, folder);
        } else if (folder.getFolderType() == Folder.NEWEST_FOLDER) {
            return new SimpleProvider(PrivirelApplication.getInstance().getNewestRecordingsManager(), adapter, folder);
        } else if (folder.getFolderType() == Folder.CONTINUE_FOLDER) {
            return new ContinueWatchingProvider(adapter, folder);
        } else if (folder.getFolderType() == Folder.MOVIES_FOLDER) {
            return new FlatProvider(PrivirelApplication.getInstance().getMovieTypeRecordingsManager(), adapter, folder);
        } else if (folder.getFolderType() == Folder.SERIES_FOLDER) {
            return new FlatProvider(PrivirelApplication.getInstance().getSeriesTypeRecordingsManager(), adapter, folder);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The first predefined folder in the list is the one shown in the grid on entry.
        List<Folder> folders = createDefaultFolders();
        foldersAdapter = new TvFoldersAdapter(folders, folderSelectedListener);

        // The card width is kept in a field because folderSelectedListener needs it later to build
        // providers.
        itemWidth = getResources().getDimensionPixelSize(R.dimen.tv_default_card_width);
        // Clicking a card opens its details through the hosting activity, which must implement
        // TvActivityInterface.
        recordingsAdapter = new TvPresenterAdapter(new RecordingCardPresenter(itemWidth),
                new BrowseItemFocusHighlight(2, false), o -> ((TvActivityInterface) requireActivity()).showDetails(DetailsModel.create(o)));
        recordingsAdapter.setProvider(createProvider(recordingsAdapter, folders.get(0), itemWidth));

        Resources res = getResources();
        folderMarginLeft = res.getDimensionPixelSize(R.dimen.tv_recordings_folder_margin_left);
        subFolderMarginLeft = res.getDimensionPixelSize(R.dimen.tv_recordings_sub_folder_margin_left);

        // Registered in onCreate and unregistered in onDestroy, so removal events are still
        // handled while the fragment is stopped; recordingsAdapter already exists by then, which
        // the handler relies on.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tv_recordings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        recordingsGrid = view.findViewById(R.id.recordings_grid);
        // The offsets are raw pixel values, not scaled for screen density.
        recordingsGrid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = 16;
                outRect.right = 16;
                outRect.bottom = 32;
            }
        });
        recordingsGrid.setNumColumns(3);
        recordingsGrid.setAdapter(recordingsAdapter);
        recordingsGrid.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);

        foldersView = view.findViewById(R.id.folders);
        foldersView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every folder row gets the base left margin, and rows whose tag is a folder in
                // subFolders add the sub-folder margin; e.g. a base margin of 40 px plus a sub
                // margin of 24 px puts a third-level folder at 64 px.
                outRect.left = folderMarginLeft;
                Folder folder = (Folder) view.getTag();
                if (folder != null) {
                    if (subFolders.contains(folder)) {
                        outRect.left += subFolderMarginLeft;
                    }
                }
            }
        });
        foldersView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
        foldersView.setNumColumns(1);
        foldersView.setAdapter(foldersAdapter);
        // This decoration casts its parent's adapter to TvFoldersAdapter, so it can only be
        // attached to the folder list.
        foldersView.addItemDecoration(new FolderItemDecoration(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_tv_rec_folder_indicator)));

        // Focus starts on the folder list rather than the grid.
        foldersView.requestFocus();
    }

    private List<Folder> createDefaultFolders() {
        return Arrays.asList(
                createFolder(-2, R.string.newest_folder_name),
                createFolder(-6, R.string.continue_watching),
                createFolder(-5, R.string.expiring_folder_name),
                createFolder(-1, R.string.future_folder_name),
                createFolder(-8, R.string.movies_folder_name),
                createFolder(-9, R.string.series_folder_name)
        );
    }

    private Folder createFolder(int type, int name) {
        Folder folder = Folder.createPredefinedFolder(type);
        folder.setName(getString(name));
        return folder;
    }

    private void createUserRows() {
        // The flag is set before the request, so later starts do not request the hierarchy again
        // even while the callback is still pending.
        userRowsLoaded = true;
        PrivirelApplication.getInstance().getRecordingsManager().updateFolderHierarchy(new RecordingsManager.FolderListener() {

            @Override
            public void onFolderChanged(Folder rootFolder) {
                List<Folder> userFolders = new ArrayList<>();
                // Each callback rebuilds the flat list and the indent set from scratch, so folders
                // that were removed or moved do not keep a stale indent.
                subFolders.clear();
                createUserFoldersRecursively(userFolders, rootFolder, 0);

                // The list holds the root itself first, followed by its descendants in depth-first
                // order.
                foldersAdapter.setFolders(userFolders);
            }
        });
    }

    /**
     * Pre-order walk, so every parent comes before its children; e.g. root (level 0) with child A
     * (level 1) and grandchild B (level 2) gives [root, A, B], with only B marked as a sub folder.
     */
    private void createUserFoldersRecursively(List<Folder> list, Folder folder, int level) {
        if (level > 1) {
            subFolders.add(folder);
        }
        list.add(folder);
        for (Folder subFolder : folder.getSubFolders()) {
            createUserFoldersRecursively(list, subFolder, level + 1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // userRowsLoaded is never reset, so the hierarchy is requested only on this instance's
        // first start.
        if (!userRowsLoaded) {
            createUserRows();
        }
        // Focus goes back to the grid only if it held focus at the last stop; otherwise the
        // current focus is left alone.
        if (gridFocused) {
            recordingsGrid.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.screenView("recordings-view").send();
    }

    private boolean gridFocused = false;

    @Override
    public void onStop() {
        super.onStop();
        // findFocus is non-null when the grid itself or any of its cards holds focus.
        if (recordingsGrid.findFocus() != null) {
            gridFocused = true;
        } else {
            gridFocused = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onRecordingsRemovedActionEvent(RecordingsRemovedActionEvent actionEvent) {
        // Only the current folder's provider is told which program ids were removed; other folders
        // get fresh providers when they are selected.
        TvPresenterAdapter.Provider provider = recordingsAdapter.getProvider();
        provider.removeRecordings(actionEvent.removedRecordingsProgramIds);

        // Every folder row is rebound after a removal, not just the current folder.
        foldersAdapter.notifyItemRangeChanged(0, foldersAdapter.getItemCount());
    }


    @Nullable
    @Override
    public View onFocusSearch(View focused, int direction) {
        // Redirects only when focus is on a direct grid child (a card) and the move is to the
        // left; returning null leaves the choice to the normal focus search.
        if (recordingsGrid != null && recordingsGrid.getFocusedChild() == focused && direction == View.FOCUS_LEFT) {
            return foldersView;
        }
        return null;
    }

    /**
     * Draws the indicator just left of the current folder's row, centred vertically on it.
     */
    private static class FolderItemDecoration extends RecyclerView.ItemDecoration {
        private final Drawable drawable;

        FolderItemDecoration(Drawable drawable) {
            this.drawable = drawable;
            // Bounds are fixed once at the origin with the drawable's own size; onDraw moves the
            // canvas rather than the bounds.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
            // Only the rows currently laid out are checked, so nothing is drawn while the current
            // folder is scrolled out of view.
            int currentFolderPosition = ((TvFoldersAdapter) parent.getAdapter()).getCurrentFolderPosition();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int adapterPosition = parent.getChildAdapterPosition(child);
                if (adapterPosition == currentFolderPosition) {
                    // Centres the icon on the row; e.g. a row from top 100 to bottom 180 with a 24
                    // px icon gives 100 + 40 - 12 = 128. The left edge puts the icon's right side
                    // at the row's left edge, inside the margin added by the indent decoration.
                    int topEdge = child.getTop() + (child.getBottom() - child.getTop()) / 2 - drawable.getIntrinsicHeight() / 2;
                    int leftEdge = child.getLeft() - drawable.getIntrinsicWidth();
                    // Save and restore keep the translation from affecting later drawing on the
                    // same canvas.
                    c.save();
                    c.translate(leftEdge, topEdge);
                    drawable.draw(c);
                    c.restore();
                }
            }
        }
    }
}
