/*
 * Renders row reverse settings named like row_<id>_reverse for the action log. The name becomes
 * RowLayoutReverse, followed by the row's full path when the id is not -1, while the value passes
 * through unchanged. Failures while parsing the id or looking up the path are logged as warnings
 * and yield the bare label.
 */
package com.intel.console.server.setting.actionlog;

import com.intel.console.server.bean.setting.ConfigurationData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.infrastructure.AppLogger;

/**
 * RowReverseConfigConverter is used to convert row reverse config name and value.
 */
public class RowReverseConfigConverter implements ConfigStringConverter {

  private static final String SUPPORT_PATTERN = "row_[-]?\\d+_reverse";

  @Override
  public boolean isSupport(String confName) {
    return confName != null && confName.matches(SUPPORT_PATTERN);
  }

  @Override
  public String convertValue(ConfigurationData confData) {
    return confData.getValue();
  }

  @Override
  public String convertName(ConfigurationData confData) {
    try {
      // row_-5_reverse splits into row, -5 and reverse, so id is -5 and a path lookup runs; only
      // -1 skips it.
      int id = Integer.parseInt(confData.getName().split("_")[1]);
      if (id == -1) {
        return "RowLayoutReverse";
      } else {
        EntityFullPath fullPathName = DataAccess.getFullPathName(id);
        return "RowLayoutReverse(" + fullPathName.pathString + ")";
      }
    } catch (Exception e) {
      AppLogger.warn("Failed to convert config name: " + confData.getName() + ", error: " + e);
      return "RowLayoutReverse";
    }
  }
}
