/*
 * Fallback converter that accepts any non-null config name, reports the name unchanged, and
 * renders the value with ConfigurationData.toString instead of getValue.
 */
package com.intel.console.server.setting.actionlog;

import com.intel.console.server.bean.setting.ConfigurationData;

/**
 * DefaultConfigConverter will not modify any config's name or value.
 */
public class DefaultConfigConverter implements ConfigStringConverter {

  @Override
  public boolean isSupport(String confName) {
    // Matches every non-null name, so in a list searched in order it must come after the
    // pattern-based converters.
    return confName != null;
  }

  @Override
  public String convertValue(ConfigurationData confData) {
    return confData.toString();
  }

  @Override
  public String convertName(ConfigurationData confData) {
    return confData.getName();
  }
}
