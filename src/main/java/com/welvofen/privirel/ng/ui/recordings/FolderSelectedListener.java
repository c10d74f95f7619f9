package com.welvofen.privirel.ng.ui.recordings;

import privirel.ng.data.Folder;

/**
 * Told which recordings folder the user picked.
 */
public interface FolderSelectedListener {
    void onFolderSelected(Folder folder);
}
