/*
 * Implements DownloadDataDao with no queries; getRequiredConverters reports that it needs no type
 * converters.
 */
package com.welvofen.privirel.ng.model.download;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadDataDao_Impl implements DownloadDataDao {
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
