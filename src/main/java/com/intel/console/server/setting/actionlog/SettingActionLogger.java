package com.intel.console.server.setting.actionlog;

import com.intel.console.server.bean.setting.ConfigurationData;
import com.intel.console.server.infrastructure.ActionLogger;

import java.util.List;

/**
 * The class used to write action logs for UI setting feature.
 */
public class SettingActionLogger {

  //ignore some minor action logs.
  private static final List<String> ignoreActionLogList = List.of(
    "Dashboard_Event_IsCompressed",
    "Summary_Gadget_Time_Window",
    "device_column"
  );

  /**
   * Order matters: the first converter that supports the name is used, so the catch-all default
   * must stay last.
   */
  private static final List<ConfigStringConverter> CONFIG_CONVERTERS = List.of(
    new RowReverseConfigConverter(),
    new RoomViewConfigConverter(),
    new DefaultConfigConverter()
  );

  /**
   * The enum class only contains the action for configuration.
   */
  public enum Action {
    SetConfiguration
  }

  /**
   * Log configuration change action to log file.
   *
   * @param user             the login id of user set configuration.
   * @param confName         the configuration name.
   * @param forCurrentUser   whether configuration is only set for current user.
   * @param oldConfiguration the old value of configuration before update it.
   * @param newConfiguration the new value of configuration after update it.
   */
  public static void logSetConfiguration(String user, String confName, boolean forCurrentUser, ConfigurationData oldConfiguration,
                                         ConfigurationData newConfiguration) {
    // Names in the ignore list are skipped entirely, and a null confName matches none of them.
    boolean breakFlag = false;
    for (String action : ignoreActionLogList) {
      if (action.equals(confName)) {
        breakFlag = true;
      }
    }
    if (breakFlag) {
      return;
    }
    // If no converter supports the name, which happens only for a null confName, nothing is
    // logged.
    for (ConfigStringConverter converter : CONFIG_CONVERTERS) {
      if (converter.isSupport(confName)) {
        StringBuilder info = new StringBuilder()
          .append("username=").append(user)
          .append(",").append("action=").append(Action.SetConfiguration)
          .append(",").append("forCurrentUser=").append(forCurrentUser)
          .append(",").append("configName=");
        // The display name is taken from the new configuration; the raw confName is used when the
        // converter returns null.
        String displayName = converter.convertName(newConfiguration);
        if (displayName != null) {
          info.append(displayName);
        } else {
          info.append(confName);
        }

        String newValue = converter.convertValue(newConfiguration);
        if (newValue != null) {
          info.append(",").append("newValue=").append(newValue);
        }
        // The default converter calls toString on the old configuration, so a null old
        // configuration would throw there.
        String oldValue = converter.convertValue(oldConfiguration);
        if (oldValue != null) {
          info.append(",").append("oldValue=").append(oldValue);
        }
        ActionLogger.info(info.toString());
        // Stops after the first matching converter so each change is logged once.
        break;
      }
    }
  }
}
