/*
 * Empty Room DAO interface; the database maps it to no converters.
 */
package com.welvofen.privirel.ng.model.download;

import androidx.room.Dao;

@Dao
public interface OfflineUsageStatsDao {
}
