/*
 * Marks DownloadData as a Room entity stored in the DownloadData table.
 */
package com.welvofen.privirel.ng.model.download;

import androidx.room.Entity;

@Entity
public class DownloadData {

}
