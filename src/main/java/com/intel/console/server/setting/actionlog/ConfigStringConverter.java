package com.intel.console.server.setting.actionlog;

import com.intel.console.server.bean.setting.ConfigurationData;

/**
 * The ConfigStringConverter is used to convert specific config name and value to human readable names.
 */
public interface ConfigStringConverter {

  /**
   * Callers try converters in order and use the first one that returns true.
   */
  boolean isSupport(String confName);

  String convertName(ConfigurationData confData);

  String convertValue(ConfigurationData confData);
}
