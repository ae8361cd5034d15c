/*
 * Turns room view settings named like room_<id>_view_data into readable text for the action log.
 * The name becomes RoomLayoutView, followed by the room's full path when the id is not -1, and the
 * semicolon-separated value is labelled as GridX, GridY and Zoom. Any parse or lookup failure is
 * logged as a warning and falls back to the bare label or to the raw value.
 */
package com.intel.console.server.setting.actionlog;

import com.intel.console.server.bean.setting.ConfigurationData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.infrastructure.AppLogger;

/**
 * RoomViewConfigConverter is used to convert room view config name and value.
 */
public class RoomViewConfigConverter implements ConfigStringConverter {

  /**
   * The optional minus sign lets room_-1_view_data match, and convertName treats id -1 as having
   * no room path.
   */
  private static final String SUPPORT_PATTERN = "room_[-]?\\d+_view_data";

  @Override
  public boolean isSupport(String confName) {
    return confName != null && confName.matches(SUPPORT_PATTERN);
  }

  @Override
  public String convertValue(ConfigurationData confData) {
    try {
      String[] parts = confData.getValue().split(";");
      // Example: the value 3;4;1.5 becomes GridX:3;GridY:4;Zoom:1.5. Parts beyond the third are
      // dropped, and fewer than three throw, so the raw value is returned.
      return String.format("GridX:%s;GridY:%s;Zoom:%s", parts[0], parts[1], parts[2]);
    } catch (Exception e) {
      AppLogger.warn("Failed to convert config value: " + confData.getValue() + ", error: " + e);
      return confData.getValue();
    }
  }

  @Override
  public String convertName(ConfigurationData confData) {
    try {
      // For room_12_view_data the second underscore-separated part is 12; a null name or a failed
      // path lookup is caught below.
      int id = Integer.parseInt(confData.getName().split("_")[1]);
      if (id == -1) {
        return "RoomLayoutView";
      } else {
        EntityFullPath fullPathName = DataAccess.getFullPathName(id);
        return "RoomLayoutView(" + fullPathName.pathString + ")";
      }
    } catch (Exception e) {
      AppLogger.warn("Failed to convert config name: " + confData.getName() + ", error: " + e);
      return "RoomLayoutView";
    }
  }
}
