/*
 * Holds a room's id, parent id, name, description, power capacity, PUE and an optional carbon
 * emission factor table for the REST layer. setCefConfig copies an incoming
 * CarbonEmissionFactorConfig and, when its unit differs from the configured weight unit, converts
 * every value between pounds and kilograms. toCarbonEmissionFactorConfig builds a fresh config
 * back from the stored table.
 */
package com.intel.console.rest.model;

import com.intel.console.server.bean.setting.CarbonEmissionFactorConfig;
import com.intel.console.server.dataAccess.DataAccessUtil;

import java.util.Locale;

public class RoomInfo {

    private Integer id;
    private Integer parentId;
    private String name;
    private String description;
    private Integer powerCapacity;
    private Double pue;
    /**
     * Null until setCefConfig gets a config with a non-null table; while this field or its table
     * is null, toCarbonEmissionFactorConfig returns null.
     */
    private CarbonEmissionFactorData cefConfig;

    public Integer getParentId() {
        return parentId;
    }
    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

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

    public CarbonEmissionFactorData getCefConfig() {
        return cefConfig;
    }
 
    /**
     * Every row is newly allocated and filled by System.arraycopy, so rows may differ in length;
     * mode is always set to 1 and the stored unit is passed through unchanged.
     */
    public CarbonEmissionFactorConfig toCarbonEmissionFactorConfig(){
        if(this.cefConfig == null || this.cefConfig.getCef() == null){
            return null;
        }

        CarbonEmissionFactorConfig config = new CarbonEmissionFactorConfig();
        double[][] cef = new double[this.cefConfig.getCef().length][];
        for(int i = 0; i < this.cefConfig.getCef().length;i++){
            cef[i] = new double [this.cefConfig.getCef()[i].length];
            System.arraycopy(this.cefConfig.getCef()[i], 0, cef[i], 0, this.cefConfig.getCef()[i].length);
        }
        config.setMode(1);
        config.setCef(cef);
        config.setUnit(this.cefConfig.getUnit());
        return config;
    }

    /**
     * cefConfig is dereferenced at once, so it must be non-null, and a config with a null table
     * leaves the field as it was. After any conversion the stored unit equals the configured one.
     */
    public void setCefConfig(CarbonEmissionFactorConfig cefConfig) {
        if(cefConfig.getCef() != null){
            this.cefConfig = new CarbonEmissionFactorData();
            this.cefConfig.copyCef(cefConfig.getCef());
            this.cefConfig.setUnit(cefConfig.getUnit());
            //If the inputting weight unit is not the same as the config, convert the data
            String weightUnitConfig = DataAccessUtil.getWeightUnitConf();
            if (this.cefConfig.getUnit() != Integer.valueOf(weightUnitConfig)) {
                this.cefConfig.setUnit(Integer.valueOf(weightUnitConfig));
                // The stored table is rewritten in place, cell by cell, row by row.
                for (int index = 0; index < this.cefConfig.getCef().length; index++) {
                    for (int hourIndex = 0; hourIndex < this.cefConfig.getCef()[index].length; hourIndex++) {
                        // unit 0 is kilograms
                        double value = (Integer.valueOf(weightUnitConfig) == 0 ?
                                        DataAccessUtil.convertPound2Kilograms(this.cefConfig.getCef()[index][hourIndex]) :
                                        DataAccessUtil.convertKilograms2Pound(this.cefConfig.getCef()[index][hourIndex]));
                        //Keep no more than 8 digits
                        if (value < 1) {
                            // Values below 1 keep seven decimals, e.g. 0.123456789 becomes
                            // 0.1234568; Locale.ROOT keeps a dot separator so parseDouble can read
                            // the text back.
                            this.cefConfig.getCef()[index][hourIndex] = Double.parseDouble(String.format(Locale.ROOT, "%.7f", value));
                        } else {
                            // Decimals shrink as the integer part grows: 123.456789 rounds to 123,
                            // which has three digits, so the format is "%.5f" and the stored value
                            // becomes 123.45679.
                            String precision = "%." + (8 - String.valueOf(Math.round(value)).length()) + "f";
                            this.cefConfig.getCef()[index][hourIndex] = Double.parseDouble(String.format(Locale.ROOT, precision, value));
                        }
                    }
                }
            }
        }
    }
}
