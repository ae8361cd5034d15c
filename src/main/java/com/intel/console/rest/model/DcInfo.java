/*
 * Carries an id, name, description, power capacity, pue and electricity rate, plus an optional
 * carbon-emission-factor table. setCefConfig takes a server-side CarbonEmissionFactorConfig and
 * copies its table. When the copied unit differs from the configured weight unit, it converts and
 * rounds every entry. toCarbonEmissionFactorConfig turns the held table back into a new config
 * whose rows are copied.
 */
package com.intel.console.rest.model;

import com.intel.console.server.bean.setting.CarbonEmissionFactorConfig;
import com.intel.console.server.dataAccess.DataAccessUtil;

import java.util.Locale;

public class DcInfo {
	private Integer id;
	private String name;
	private String description;
	private Integer powerCapacity;
	private Double pue;
	private Double electricityRate;
	private CarbonEmissionFactorData cefConfig;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getPowerCapacity() {
		return powerCapacity;
	}

	public void setPowerCapacity(Integer powerCapacity) {
		this.powerCapacity = powerCapacity;
	}

	public Double getPue() {
		return pue;
	}

	public void setPue(Double pue) {
		this.pue = pue;
	}

	public Double getElectricityRate() {
		return electricityRate;
	}

	public void setElectricityRate(Double electricityRate) {
		this.electricityRate = electricityRate;
	}

	public CarbonEmissionFactorData getCefConfig() {
		return cefConfig;
	}

	/**
	 * Returns null when no table is held. Otherwise it builds a new config whose rows are fresh
	 * arrays, copied element by element, so later edits to the returned table leave this object's
	 * data untouched; mode is always set to 1.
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
	
	/**
	 * cefConfig must be non-null, since getCef is called on it first; a null table returns early
	 * and keeps any earlier table.
	 */
	public void setCefConfig(CarbonEmissionFactorConfig cefConfig) {
		if (cefConfig.getCef() == null) {
			return;
		}
		
		this.cefConfig = new CarbonEmissionFactorData();
		this.cefConfig.copyCef(cefConfig.getCef());
		this.cefConfig.setUnit(cefConfig.getUnit());
		// The configured unit arrives as a string and is parsed with Integer.valueOf wherever it
		// is used, so a non-numeric value throws NumberFormatException.
		String unitConf = DataAccessUtil.getWeightUnitConf();

		// Conversion runs only when the units differ; the unit is switched first, then every entry
		// of every row is replaced in place.
		if (this.cefConfig.getUnit() != Integer.valueOf(unitConf)) {
			this.cefConfig.setUnit(Integer.valueOf(unitConf));
			for (int i = 0; i < this.cefConfig.getCef().length; i++) {
				for (int j = 0; j < this.cefConfig.getCef()[i].length; j++) {
					double value;
					// A configured unit of 0 sends each entry through convertPound2Kilograms; any
					// other value uses convertKilograms2Pound.
					if (Integer.valueOf(unitConf) == 0) {
						value = DataAccessUtil.convertPound2Kilograms(this.cefConfig.getCef()[i][j]);
					} else {
						value = DataAccessUtil.convertKilograms2Pound(this.cefConfig.getCef()[i][j]);
					}

					// round the converted value to about eight significant digits
					if (value < 1.0) {
						// Values below 1.0, negatives included, keep seven decimals, e.g.
						// 0.45359237 becomes 0.4535924.
						String formatVal = String.format(Locale.ROOT, "%.7f", value);
						this.cefConfig.getCef()[i][j] = Double.parseDouble(formatVal);
					} else {
						// Decimals shrink as the integer part grows: 123.456789 rounds to 123,
						// which has three digits, so the pattern is %.5f and the stored value is
						// 123.45679.
						int roundLength = 8 - String.valueOf(Math.round(value)).length();
						String formatStr = "%." + roundLength + "f";
						String formatVal = String.format(Locale.ROOT, formatStr, value);
						this.cefConfig.getCef()[i][j] = Double.parseDouble(formatVal);
					}
				}
			}
		}
		
	}

}
