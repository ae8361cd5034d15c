/*
 * Builds the REST view of miscellaneous settings from two sources: database configuration values,
 * whose REST names map both ways to database keys through RestConst.miscDBNames, and
 * sustainability settings read from SustainabilityHandler. getAll reads every mapped key in one
 * batch, then appends the carbon emission factor, the CEF thresholds and the renewable ratios.
 * getOne checks the name against RestConst.miscConfigNames and reads only what that name needs.
 * Both methods translate coded values into words, show thresholds in pounds unless the weight unit
 * setting is "0", and render the health temperature through convertMaxHealthTemperature.
 */
package com.intel.console.rest.service.config;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestConst;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.MiscConfigInfo;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.setting.CarbonEmissionFactorConfig;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.dcm.api.helpers.RenewableEnergySetting;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetMiscConfigService {
	
	public List<MiscConfigInfo> getAll() {

		List<MiscConfigInfo> miscConfigInfos = new LinkedList<MiscConfigInfo>();
		// One request bean is built per mapped database key, with its value left null, so the
		// whole set is read in a single getConfiguration call.
		PropertyBean[] propertyBeans = new PropertyBean[RestConst.miscDBNames
				.size()];
		int index = 0;
		for (String dbName : RestConst.miscDBNames.values()) {
			propertyBeans[index] = new PropertyBean(dbName, null);
			index++;
		}
		try {
			// The returned array replaces the request array; a database, internal or security
			// failure is reported as INTERNAL_ERROR without its cause.
			propertyBeans = DatabaseAccess.getInstance().getConfiguration(0,
					propertyBeans);
		} catch (ConsoleInternalException | ConsoleDbException
				| ConsoleSecurityException e) {
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		}

		// The temperature and its display unit are gathered during the loop because their entries
		// can arrive in either order, and the converted value is built only after both are known.
		// With no stored temperature the 0 default is used.
		double currentTempValue = 0;
		String currentTempUnit = null;
		for (PropertyBean pro : propertyBeans) {
			MiscConfigInfo misc = new MiscConfigInfo();
			// The database key is mapped back to its REST name, so every branch below tests REST
			// names.
			misc.setName(RestConst.miscDBNames.getKey(pro.getName()));

			// enum value need translate to string
			if (misc.getName().equals("temperatureUnit")) {
				// A stored "1" means Fahrenheit; any other value, null included, gives Celsius.
				misc.setValue("1".equals(pro.getValue()) ? "Fahrenheit"
						: "Celsius");
				currentTempUnit = misc.getValue();
				miscConfigInfos.add(misc);
			} else if (misc.getName().equals("weightUnit")) {
				misc.setValue("1".equals(pro.getValue()) ? "Pound" : "Kilogram");
				miscConfigInfos.add(misc);
			} else if (misc.getName().equals("receiveSNMPAlerts")) {
				misc.setValue("1".equals(pro.getValue()) ? "true" : "false");
				miscConfigInfos.add(misc);
			} else if (misc.getName().equals("maxHealthTemperature") && pro.getValue() != null) {
				// A present temperature is only captured here, not added; its entry is put at the
				// head of the list after the loop.
				currentTempValue = Double.parseDouble(pro.getValue());
			} else if (misc.getName().equals("sustainabilityPredictEnabled")) {
				misc.setValue("1".equals(pro.getValue()) ? "true" : "false");
				miscConfigInfos.add(misc);
			} else if (misc.getName().equals("carbonEmissionStartingMonth")) {
				try {
					if(pro.getValue() != null){
						// LocalDate.parse expects ISO yyyy-MM-dd text, and only its month number
						// from 1 to 12 is kept; a missing value defaults to "1".
						LocalDate date = LocalDate.parse(pro.getValue());
						misc.setValue(Integer.toString(date.getMonthValue()));	
					} else {
						misc.setValue("1");
					}
				}catch(Exception e){

				}
				
				miscConfigInfos.add(misc);
			} else {
				misc.setValue(pro.getValue());
				miscConfigInfos.add(misc);
			}
		}

		MiscConfigInfo miscTemp = new MiscConfigInfo();
		miscTemp.setName("maxHealthTemperature");
		miscTemp.setValue(convertMaxHealthTemperature(currentTempValue,
				currentTempUnit));
		// Index 0 makes the temperature entry lead the list.
		miscConfigInfos.add(0, miscTemp);

		// This is the same id array getOne uses for carbonEmissionFactor; when nothing loads, the
		// entry is still added, just without a CEF config.
		int[] ids = new int[] { -2 };
		CarbonEmissionFactorConfig cef = SustainabilityHandler
				.loadSingleCefConfig(ids);
		MiscConfigInfo miscCef = new MiscConfigInfo();
		miscCef.setName("carbonEmissionFactor");
		if (cef != null) {
			miscCef.setCefConfig(cef);
		}
		miscConfigInfos.add(miscCef);

		RenewableEnergySetting setting = SustainabilityHandler
				.getRenewableEnergySetting();
		// "0" keeps the thresholds as stored; any other setting converts them with
		// convertKilograms2Pound.
		String weightUnitConfig = DataAccessUtil.getWeightUnitConf();
		MiscConfigInfo highCefThreshold = new MiscConfigInfo();
		highCefThreshold.setName("highCefThreshold");
		highCefThreshold.setValue(String.valueOf(weightUnitConfig.equals("0") ? setting
				.getHighCefThreshold() : DataAccessUtil
				.convertKilograms2Pound(setting.getHighCefThreshold())));
		
		miscConfigInfos.add(highCefThreshold);

		MiscConfigInfo lowCefThreshold = new MiscConfigInfo();
		lowCefThreshold.setName("lowCefThreshold");
		lowCefThreshold.setValue(String.valueOf(weightUnitConfig.equals("0") ? setting
				.getLowCefThreshold() : DataAccessUtil
				.convertKilograms2Pound(setting.getLowCefThreshold())));
		miscConfigInfos.add(lowCefThreshold);

		// The renewable ratios are passed through as stored, with no unit conversion.
		MiscConfigInfo highRenewableEnergyRatio = new MiscConfigInfo();
		highRenewableEnergyRatio.setName("highRenewableEnergyRatio");
		highRenewableEnergyRatio.setValue(String.valueOf(setting
				.getHighRenewableRatio()));
		miscConfigInfos.add(highRenewableEnergyRatio);

		MiscConfigInfo mediumRenewableEnergyRatio = new MiscConfigInfo();
		mediumRenewableEnergyRatio.setName("mediumRenewableEnergyRatio");
		mediumRenewableEnergyRatio.setValue(String.valueOf(setting
				.getMediumRenewableRatio()));
		miscConfigInfos.add(mediumRenewableEnergyRatio);

		MiscConfigInfo lowRenewableEnergyRatio = new MiscConfigInfo();
		lowRenewableEnergyRatio.setName("lowRenewableEnergyRatio");
		lowRenewableEnergyRatio.setValue(String.valueOf(setting
				.getLowRenewableRatio()));
		miscConfigInfos.add(lowRenewableEnergyRatio);

		return miscConfigInfos;
	}
	
	public MiscConfigInfo getOne(String name) {
		// Null or unknown names are rejected before any lookup.
		if (name == null || !RestConst.miscConfigNames.contains(name))
			throw new RestException(ErrorCode.INVALID_CONFIGURATION_NAME);
		MiscConfigInfo misc = new MiscConfigInfo();
		misc.setName(name);

		// Sustainability-backed names return early, each reading only its own setting, so they
		// never reach the database reads below.
		if (name.equals("carbonEmissionFactor")) {
			int[] ids = new int[] { -2 };
			CarbonEmissionFactorConfig cef = SustainabilityHandler
					.loadSingleCefConfig(ids);
			if (cef != null) {
				misc.setCefConfig(cef);
			}
			return misc;
		}

		if (name.equals("highCefThreshold")) {
			RenewableEnergySetting setting = SustainabilityHandler
					.getRenewableEnergySetting();
			String weightUnitConfig = DataAccessUtil.getWeightUnitConf();
			misc.setValue(String.valueOf(weightUnitConfig.equals("0") ? setting
					.getHighCefThreshold() : DataAccessUtil
					.convertKilograms2Pound(setting.getHighCefThreshold())));
			return misc;
		}

		if (name.equals("lowCefThreshold")) {
			RenewableEnergySetting setting = SustainabilityHandler
					.getRenewableEnergySetting();
			String weightUnitConfig = DataAccessUtil.getWeightUnitConf();
			misc.setValue(String.valueOf(weightUnitConfig.equals("0") ? setting
					.getLowCefThreshold() : DataAccessUtil
					.convertKilograms2Pound(setting.getLowCefThreshold())));
			return misc;
		}

		if (name.equals("highRenewableEnergyRatio")) {
			RenewableEnergySetting setting = SustainabilityHandler
					.getRenewableEnergySetting();
			misc.setValue(String.valueOf(setting.getHighRenewableRatio()));
			return misc;
		}

		if (name.equals("mediumRenewableEnergyRatio")) {
			RenewableEnergySetting setting = SustainabilityHandler
					.getRenewableEnergySetting();
			misc.setValue(String.valueOf(setting.getMediumRenewableRatio()));
			return misc;
		}

		if (name.equals("lowRenewableEnergyRatio")) {
			RenewableEnergySetting setting = SustainabilityHandler
					.getRenewableEnergySetting();
			misc.setValue(String.valueOf(setting.getLowRenewableRatio()));
			return misc;
		}

		// other data is database
		String dbConfigName = RestConst.miscDBNames.get(name);
		String dbConfigValue = null;
		String currentTempUnit = null;
		try {
			dbConfigValue = DatabaseAccess.getInstance().getConfiguration(0,
					dbConfigName);
			currentTempUnit = DatabaseAccess.getInstance().getConfiguration(0,
					"display_fahrenheit");
			// "1" maps to Fahrenheit and anything else to Celsius, the same rule getAll uses.
			currentTempUnit = currentTempUnit.equals("1") ? "Fahrenheit"
					: "Celsius";
		} catch (ConsoleInternalException | ConsoleDbException
				| ConsoleSecurityException e) {
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		}
		// A null stored temperature skips conversion and reaches the final branch, so it is
		// returned as null.
		if (name.equals("maxHealthTemperature") && dbConfigValue != null) {
			double currentTempValue = Double.parseDouble(dbConfigValue);
			misc.setValue(convertMaxHealthTemperature(currentTempValue,
					currentTempUnit));
		} else if (name.equals("temperatureUnit")) {
			misc.setValue("1".equals(dbConfigValue) ? "Fahrenheit" : "Celsius");
		} else if (name.equals("weightUnit")) {
			misc.setValue("1".equals(dbConfigValue) ? "Pound" : "Kilogram");
		} else if (name.equals("receiveSNMPAlerts")) {
			misc.setValue("1".equals(dbConfigValue) ? "true" : "false");
		} else if (name.equals("carbonEmissionStartingMonth")) {
				try {
					if(dbConfigValue != null){
						LocalDate date = LocalDate.parse(dbConfigValue);
						misc.setValue(Integer.toString(date.getMonthValue()));	
					} else {
						misc.setValue("1");
					}
				}catch(Exception e){
					
				}
				
		} else if (name.equals("sustainabilityPredictEnabled")) {
			misc.setValue("1".equals(dbConfigValue) ? "true" : "false");
		} else {
			misc.setValue(dbConfigValue);
		}

		return misc;

	}

	/**
	 * The sign of the stored value records its unit: negative means Fahrenheit and non-negative
	 * means Celsius. The magnitude is converted only when that unit differs from the display unit.
	 * Celsius output is rounded to a whole number, while Fahrenheit output is printed as float
	 * text. Example: -104 with "Celsius" gives (104 - 32) / 1.8 = 40, returned as "40", and 40
	 * with "Fahrenheit" gives 40 * 1.8 + 32 = 104, returned as "104.0".
	 */
	public String convertMaxHealthTemperature(double currentTempValue,
			String currentTempUnit) {
		if (currentTempValue < 0) {
			currentTempValue = -currentTempValue;
			if (currentTempUnit.equals("Celsius")) {
				currentTempValue = (currentTempValue - 32) / 1.8;
				return Integer.toString((int) Math.round(currentTempValue));
			} else {
				return Float.toString((float) currentTempValue);
			}
		} else {
			if (currentTempUnit.equals("Fahrenheit")) {
				currentTempValue = currentTempValue * 1.8 + 32;
				return Float.toString((float) currentTempValue);
			} else {
				return Integer.toString((int) Math.round(currentTempValue));
			}
		}
	}

}
