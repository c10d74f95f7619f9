/*
 * Implements WatchedOfflineDao with no queries; getRequiredConverters reports that no type
 * converters are needed.
 */
package com.welvofen.privirel.ng.model.download;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WatchedOfflineDao_Impl implements WatchedOfflineDao {
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
