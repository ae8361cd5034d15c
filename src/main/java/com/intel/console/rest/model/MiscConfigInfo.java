/*
 * Carries a named setting as a name/value string pair and, optionally, a carbon-emission-factor
 * table. setCefConfig copies a server-side table and converts every entry to the configured weight
 * unit when the units differ. toCarbonEmissionFactorConfig rebuilds a config from the held table
 * with freshly copied rows; the cef logic matches DcInfo's.
 */
package com.intel.console.rest.model;

import com.intel.console.server.bean.setting.CarbonEmissionFactorConfig;
import com.intel.console.server.dataAccess.DataAccessUtil;

import java.util.Locale;

public class MiscConfigInfo {

	private String name;
	private String value;
	private CarbonEmissionFactorData cefConfig;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public CarbonEmissionFactorData getCefConfig() {
		return cefConfig;
	}

	/**
	 * cefConfig must be non-null; a null table returns early and keeps any earlier table.
	 */
	public void setCefConfig(CarbonEmissionFactorConfig cefConfig) {
		if (cefConfig.getCef() == null) {
			return;
		}
		this.cefConfig = new CarbonEmissionFactorData();
		this.cefConfig.copyCef(cefConfig.getCef());
		this.cefConfig.setUnit(cefConfig.getUnit());
		String unitConf = DataAccessUtil.getWeightUnitConf();
		// Skipped when the units already agree. Otherwise the unit changes first and each entry is
		// converted in place: unitConf 0 selects convertPound2Kilograms, and any other value
		// selects convertKilograms2Pound.
		if (this.cefConfig.getUnit() != Integer.valueOf(unitConf)) {
			this.cefConfig.setUnit(Integer.valueOf(unitConf));
			for (int i = 0; i < this.cefConfig.getCef().length; i++) {
				for (int j = 0; j < this.cefConfig.getCef()[i].length; j++) {
					double value;
					if (Integer.valueOf(unitConf) == 0) {
						value = DataAccessUtil.convertPound2Kilograms(this.cefConfig.getCef()[i][j]);
					} else {
						value = DataAccessUtil.convertKilograms2Pound(this.cefConfig.getCef()[i][j]);
					}
					// round the converted value to about eight significant digits
					if (value < 1.0) {
						String formatVal = String.format(Locale.ROOT, "%.7f", value);
						this.cefConfig.getCef()[i][j] = Double.parseDouble(formatVal);
					} else {
						// Example: 2204.62262 rounds to 2205, which has four digits, so %.4f
						// yields 2204.6226.
						int roundLength = 8 - String.valueOf(Math.round(value)).length();
						String formatStr = "%." + roundLength + "f";
						String formatVal = String.format(Locale.ROOT, formatStr, value);
						this.cefConfig.getCef()[i][j] = Double.parseDouble(formatVal);
					}
				}
			}
		}
	}

	/**
	 * Returns null without a held table; mode is always 1, and rows are copied so the result
	 * shares no arrays with this object.
	 */
	public CarbonEmissionFactorConfig toCarbonEmissionFactorConfig() {
		if (cefConfig == null || cefConfig.getCef() == null) {
			return null;
		}
		CarbonEmissionFactorConfig carbonEmissionFactorConfig = new CarbonEmissionFactorConfig();
		double[][] cef = new double[cefConfig.getCef().length][];
		for (int i = 0; i < cefConfig.getCef().length; i++) {
			cef[i] = new double[cefConfig.getCef()[i].length];
			System.arraycopy(cefConfig.getCef()[i], 0, cef[i], 0, cefConfig.getCef()[i].length);
		}
		carbonEmissionFactorConfig.setMode(1);
		carbonEmissionFactorConfig.setCef(cef);
		carbonEmissionFactorConfig.setUnit(cefConfig.getUnit());

		return carbonEmissionFactorConfig;
	}

}
