/*
 * Implements OfflineUsageStatsDao with no queries; getRequiredConverters reports that no type
 * converters are needed.
 */
package com.welvofen.privirel.ng.model.download;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineUsageStatsDao_Impl implements OfflineUsageStatsDao {
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
