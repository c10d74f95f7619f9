/*
 * Lists recording folders in a fixed layout: a header at position 0, then the smart folders, then
 * one divider, then the regular folders given to setFolders. The view type is the layout resource
 * id, so onCreateViewHolder inflates it directly and attaches the click listener only to folder
 * rows. A click stores the folder as current and forwards it to the listener.
 * getCurrentFolderPosition maps that folder back to a position using the same arithmetic as
 * getFolder.
 */
package com.welvofen.privirel.ng.ui.tv.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.ui.recordings.FolderSelectedListener;
import com.welvofen.privirel.tv.R;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Folder;

public class TvFoldersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final FolderSelectedListener folderSelectedListener;
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Folder folder = (Folder) v.getTag();
            // Set before the callback, so a listener that asks for getCurrentFolderPosition
            // already sees the new folder.
            currentFolder = folder;
            folderSelectedListener.onFolderSelected(folder);
        }
    };

    private final List<Folder> folders = new ArrayList<>();
    /**
     * Kept by reference. It must hold at least one folder, because its first entry becomes the
     * initial current folder.
     */
    private final List<Folder> smartFolders;
    private Folder currentFolder;

    public TvFoldersAdapter(List<Folder> smartFolders, FolderSelectedListener folderSelectedListener) {
        this.smartFolders = smartFolders;
        this.currentFolder = smartFolders.get(0);
        this.folderSelectedListener = folderSelectedListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is a layout id, so it is inflated as is.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        switch (viewType) {
            case R.layout.tv_recordings_folders_list_header:
            case R.layout.tv_list_divider:
                return new TvFoldersAdapter.StaticViewHolder(itemView);
            case R.layout.tv_recs_row_header:
                itemView.setOnClickListener(onClickListener);
                return new TvFoldersAdapter.FolderViewHolder(itemView);
        }
        // Reached for any view type other than the three layouts above.
        throw new IllegalArgumentException();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TvFoldersAdapter.FolderViewHolder) {
            FolderViewHolder folderHolder = (FolderViewHolder) holder;
            Folder folder = getFolder(position);

            folderHolder.label.setText(folder.getName(folderHolder.label.getContext()));
            folderHolder.countLabel.setText(String.valueOf(folder.getRecordingCountIncludingOngoing()));
            folderHolder.itemView.setTag(folder);

            // The recording count is shown only for regular folders.
            if (folder.getFolderType() == Folder.REGULAR_FOLDER) {
                folderHolder.countLabel.setVisibility(View.VISIBLE);
            } else {
                folderHolder.countLabel.setVisibility(View.GONE);
            }
        }
    }

    private Folder getFolder(int position) {
        // Example with 3 smart folders: position 0 is the header, 1–3 are smart folders, 4 is the
        // divider and 5 onward are regular folders. Position 6 maps to folders.get(6 - 2 - 3),
        // which is folders.get(1).
        if (position == 0 || position == smartFolders.size() + 1) {
            throw new IllegalArgumentException();
        } else if (position < smartFolders.size() + 1) {
            return smartFolders.get(position - 1);
        } else {
            return folders.get(position - 2 - smartFolders.size());
        }
    }

    @Override
    public int getItemCount() {
        // The two extra rows are the header and the divider.
        return smartFolders.size() + 1 + 1 + folders.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return R.layout.tv_recordings_folders_list_header;
        } else if (position == smartFolders.size() + 1) {
            return R.layout.tv_list_divider;
        } else {
            return R.layout.tv_recs_row_header;
        }
    }

    /**
     * Inverse of getFolder. Example: with 3 smart folders, the regular folder at index 2 is at 3 +
     * 1 + 1 + 2 = 7.
     */
    public int getCurrentFolderPosition() {
        if (smartFolders.contains(currentFolder)) {
            return smartFolders.indexOf(currentFolder) + 1;
        } else {
            return smartFolders.size() + 1 + 1 + folders.indexOf(currentFolder);
        }
    }

    /**
     * Replaces the regular folders with the list's contents and rebinds every row. The current
     * folder is left unchanged.
     */
    public void setFolders(List<Folder> rows) {
        folders.clear();
        folders.addAll(rows);
        notifyDataSetChanged();
    }

    private static class FolderViewHolder extends RecyclerView.ViewHolder {
        private final TextView label;
        private final TextView countLabel;

        FolderViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.header_label);
            countLabel = itemView.findViewById(R.id.header_item_count);
        }
    }

    private static class StaticViewHolder extends RecyclerView.ViewHolder {
        StaticViewHolder(View itemView) {
            super(itemView);
        }
    }
}
