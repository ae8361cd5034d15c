/*
 * Converts metric weights, power and Celsius temperatures into the display units chosen in the
 * server configuration, and formats them as strings with unit labels. Weight helpers read the
 * "weight_unit" setting, except the two plain kilogram/pound conversions at the end;
 * getWeightFromGToUnit reads it only when no display unit is passed in. Thermal helpers read
 * "display_fahrenheit". In both settings "1" selects pounds, short tons, ounces or Fahrenheit, and
 * any other value keeps kilograms, metric tons, grams or Celsius. The setting is fetched again on
 * every call, so the class holds no state and a changed setting applies on the next call. Power
 * formatting reads no configuration and only scales watts.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.bean.dataAccess.GroupData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DataAccessUtil {
	public static final String KILOGRAM = "kg";
	public static final String POUND = "lb";
	public static final String OUNCE = "oz";
	public static final String GRAM = "g";
	public static final String TON = "ton";
	/**
	 * Unicode degree Celsius sign (U+2103), used when Fahrenheit display is off; U+2109 on the
	 * next line is the Fahrenheit counterpart.
	 */
	public static final String THERMAL_CENTIGRADE_UNIT = "\u2103";
	public static final String THERMAL_FAHRENHEIT_UNIT = "\u2109";
	/*
	 * @param GroupData[] groupDatas
	 * 
	 * @return String Weight unit
	 */
	public static String convertGroupWeightData(GroupData[] groupDatas) {

		// Kilograms is the default label, and only a configured value of "1" switches to pounds,
		// so a failed or missing setting leaves values in kilograms.
		String weightUnit = KILOGRAM;

		String unit = getWeightUnitConf();
		if ("1".equals(unit)) {
			weightUnit = POUND;
			// Rewrites every element of the array in place, so the caller's beans change; for
			// example, a capacity of 1000 becomes Math.round(2204.622622) = 2205 and the returned
			// label is "lb".
			for (GroupData groupData : groupDatas) {
				groupData.setWeightAvailable(Math
						.round(2.204622622 * groupData.getWeightAvailable()));
				groupData.setWeightCapacity(Math.round(2.204622622 * groupData
						.getWeightCapacity()));
				groupData.setWeightUsed(Math.round(2.204622622
						* groupData.getWeightUsed()));
			}
		} else {
			// Even without conversion the three weights are rounded, so both branches leave
			// whole-number values; 12.6 becomes 13.
			for (GroupData groupData : groupDatas) {
				groupData.setWeightAvailable(Math.round(groupData
						.getWeightAvailable()));
				groupData
						.setWeightCapacity(Math.round(groupData
								.getWeightCapacity()));
				groupData.setWeightUsed(Math.round(groupData.getWeightUsed()));
			}
		}

		return weightUnit;
	}

	/**
	 * Returns whole pounds when the setting is "1", e.g. 50 kg gives Math.round(110.23) = 110;
	 * otherwise the input comes back unchanged, fractions included.
	 */
	public static double getWeightByUnitEx(double weight) {
		
		String unit = getWeightUnitConf();
		
		if("1".equals(unit)) {
			weight = Math.round(2.204622622 * weight);
		}

		return weight;
	}
	
	/**
	 * Parses semicolon-separated name:value pairs and returns the integer of the first pair named
	 * Fahrenheit or Pound, compared case-insensitively; "Pound:2000;Fahrenheit:90" gives 2000. A
	 * null or empty description, or one with neither name, gives null.
	 */
	public static Integer getThresholdValueFromDesc(String description) {

		if (description != null && description.length() > 0) {
			String[] splited = description.split(";");
			for (int i =0; i<splited.length; i++ ){
				String[] nameValue = splited[i].split(":");
				if(nameValue[0].equalsIgnoreCase("Fahrenheit")){
					return Integer.parseInt(nameValue[1]);
				} else if (nameValue[0].equalsIgnoreCase("Pound")){
					return Integer.parseInt(nameValue[1]);
				}
			}
			
		}

		return null;
	}
	
	/**
	 * When the description carries a threshold and the setting is "1", that number is shown as is
	 * with the "ton" label and the weight argument is ignored; otherwise the two-argument overload
	 * converts the weight, reading the setting a second time if a threshold was found.
	 */
	public static String getWeightByUnitTon(double weight, boolean isDisplayInteger, String weightDesc) {
		String weightString = null;
		
		/*
		 * If user defined the weight threshold in the property of node, split the desc to get the value,
		 * and use it in the UI directly.
		 */
		Integer weightByponds = getThresholdValueFromDesc(weightDesc);

		if (weightByponds != null) {
			String weightUnit = TON;
			String unit = getWeightUnitConf();
			if("1".equals(unit)) {
				weightUnit = TON;;
				weight = weightByponds;
				if (isDisplayInteger) {
					weightString = (long) weight + " " + weightUnit;
				} else {
					weightString = weight + " " + weightUnit;
				}
				return weightString;
			}
		}
		
		return getWeightByUnitTon(weight, isDisplayInteger);
	}

	/**
	 * When the setting is "1", divides by 0.90718474 (metric tons per short ton) and rounds: 10
	 * gives Math.round(11.023) = 11. The label stays "ton" in both systems.
	 */
	public static String getWeightByUnitTon(double weight, boolean isDisplayInteger) {
		String weightUnit = TON;
		String weightString = null;

		String unit = getWeightUnitConf();
		if("1".equals(unit)) {
			weightUnit = TON;
			weight = Math.round(weight / 0.90718474);
		}

		if (isDisplayInteger) {
			weightString = (long) weight + " " + weightUnit;
		} else {
			// Without the integer flag the double is concatenated directly, giving text such as
			// "11.0 ton"; with it the long cast truncates instead of rounding.
			weightString = weight + " " + weightUnit;
		}
		return weightString;
	}
	
	/**
	 * Same threshold shortcut as the ton variant but labelled "lb": "Pound:2000" with the setting
	 * "1" yields "2000 lb" or "2000.0 lb", whatever weight is passed.
	 */
	public static String getWeightByUnit(double weight, boolean isDisplayInteger, String weightDesc) {
		
		String weightString = null;
		
		/*
		 * If user defined the weight threshold in the property of node, split the desc to get the value,
		 * and use it in the UI directly.
		 */
		Integer weightByponds = getThresholdValueFromDesc(weightDesc);

		if (weightByponds != null) {
			String weightUnit = KILOGRAM;
			String unit = getWeightUnitConf();
			if("1".equals(unit)) {
				weightUnit = POUND;
				weight = weightByponds;
				if (isDisplayInteger) {
					weightString = (long) weight + " " + weightUnit;
				} else {
					weightString = weight + " " + weightUnit;
				}
				return weightString;
			}
		}
		
		return getWeightByUnit(weight, isDisplayInteger);
	}
	
	/**
	 * Kilogram input becomes whole pounds when the setting is "1": 45.5 gives Math.round(100.31),
	 * shown as "100 lb". Otherwise it prints "45.5 kg", or "45 kg" with the integer flag.
	 */
	public static String getWeightByUnit(double weight, boolean isDisplayInteger) {
		String weightUnit = KILOGRAM;
		String weightString = null;

		String unit = getWeightUnitConf();
		if("1".equals(unit)) {
			weightUnit = POUND;
			weight = Math.round(2.204622622 * weight);
		}

		if (isDisplayInteger) {
			weightString = (long) weight + " " + weightUnit;
		} else {
			weightString = weight + " " + weightUnit;
		}
		return weightString;
	}

	/**
	 * Converts grams into the requested unit; an explicit weightDisplayUnit overrides the
	 * configured setting. The unit must belong to the chosen system, matched case-insensitively:
	 * ton, lb or oz for "1", and ton, kg or g otherwise. Any other pairing, such as kg with "1",
	 * returns 0. For example, 907184.74 g as "ton" gives 1.0 with "1" and about 0.907 otherwise.
	 */
	public static double getWeightFromGToUnit(double weight, String unit, String weightDisplayUnit ) {
		String display_unit = null;
		double retWeight = 0;
		if( weightDisplayUnit != null )
			display_unit = weightDisplayUnit ;
		else
			display_unit = getWeightUnitConf();
		
		if ("1".equals(display_unit)) {
			if( unit.equalsIgnoreCase( TON)) {
				retWeight  = weight / 907184.74;
			}
			else if( unit.equalsIgnoreCase( POUND)) {
				retWeight = weight / 453.59237;
			}
			else if( unit.equalsIgnoreCase( OUNCE)) {
				retWeight = weight / 28.349523125;
			}
			else {
				retWeight = 0;
			}
		}
		else {
			if( unit.equalsIgnoreCase( TON)) {
				retWeight  = weight / 1E06;
			}
			else if( unit.equalsIgnoreCase( KILOGRAM)) {
				retWeight = weight / 1000.0;
			}
			else if( unit.equalsIgnoreCase( GRAM)) {
				retWeight = weight;
			}
			else {
				retWeight = 0;
			}
		}
		return retWeight;
	}
	
	/**
	 * Picks the largest unit the gram value reaches, or returns only that unit label when
	 * isUnitOnly is set. Metric thresholds are strict, so 1000 g stays "1000.00 g" and 2500 g
	 * becomes "2.50 kg". Imperial thresholds sit just under one pound and one short ton, so 453 g
	 * gives 0.9987 and prints "1.00 lb". Values at or below 0.001 print as 0 in ounces or grams.
	 */
	public static String getWeightFromGWithUnit(double weight, boolean isDisplayInteger, boolean isUnitOnly ) {
		String unit = GRAM;
		double retWeight = 0;
		
		String display_unit = getWeightUnitConf();
		if ("1".equals(display_unit)) {
			if( weight >= 907184.0 ) {
				retWeight  = weight / 907184.74;
				unit = TON;
			}
			else if( weight >= 453.0 ) {
				retWeight = weight / 453.59237;
				unit = POUND;
			}
			else if( weight > 0.001 ) {
				retWeight = weight / 28.349523125;
				unit = OUNCE;
			}
			else {
				retWeight = 0;
				unit = OUNCE;
			}
		}
		else {
			if( weight > 1000000 ) {
				retWeight = weight / 1E06;
				unit = TON;
			}
			else if( weight > 1000 ) {
				retWeight = weight / 1000.0;
				unit = KILOGRAM;
			}
			else if( weight > 0.001 ){
				retWeight = weight;
				unit = GRAM;
			}
			else {
				retWeight = 0;
				unit = GRAM;
			}
		}
		
		if( isUnitOnly ) {
			return unit;
		}
		
		String weightString;
		if (isDisplayInteger) {
			// The integer form truncates, so 2500 g prints "2 kg", while the other form always
			// shows two decimals.
			weightString = (long) retWeight + " " + unit;
		} else {
			weightString = String.format("%.2f", retWeight) + " " + unit;
		}
		return weightString;
	}
	
	/*
	 * @param double power in Watt
	 * @param String display unit type
	 *         unit = "W":  get W,
	 *         unit = "kW" get kW.
	 *         unit = "MW" get MW.
	 *         
	 * @return String with power and unit.
	 */
	public static String getPowerFromWWithUnit(double power, String unit ) {
		// Negative power is reported as unavailable before any unit handling.
		if ( power < 0) {
			return "N/A";
		}
		
		if( unit == null ) {
			unit = "auto";
		}
		
		// The switch is case-sensitive: any unit other than exactly "W", "kW" or "MW", including
		// null mapped to "auto", falls to the automatic choice.
		switch ( unit ) {
			case "W":
				return power + " W";
				
			case "kW":
				// The BigDecimal is built from the double quotient and rounded half-up to two
				// places, e.g. 2500 W gives "2.50 kW"; the "W" case prints the raw double, such as
				// "500.0 W".
				BigDecimal bd = new BigDecimal(1.0 * power / 1000.0);
				bd = bd.setScale(2,RoundingMode.HALF_UP);
				return bd.toString() + " kW";
				
			case "MW":
				bd = new BigDecimal(1.0 * power / 1000.0/ 1000.0);
				bd = bd.setScale(2,RoundingMode.HALF_UP);
				return bd.toString() + " MW";
				

			default:
				//auto
				if( power > 1000000 ) {
					bd = new BigDecimal(1.0 * power / 1000.0/ 1000.0);
					bd = bd.setScale(2,RoundingMode.HALF_UP);
					return bd.toString() + " MW";
				}
				else if( power > 1000 ) {
					bd = new BigDecimal(1.0 * power / 1000.0);
					bd = bd.setScale(2,RoundingMode.HALF_UP);
					return bd.toString() + " kW";
				}				
				else {
					return power + " W";
				}
		}
	
	}
	
/**
 * Converts Celsius to rounded Fahrenheit when display_fahrenheit is "1", e.g. 25 gives 77;
 * otherwise the value is returned unchanged.
 */
public static long getThermalWithoutUnit(long thermal) {
		
		String unit = getThermalUnitConf();
		
		if("1".equals(unit)) {
			thermal = Math.round((thermal * 1.8) + 32.0);
		}

		return thermal;
	}

	/**
	 * Same conversion on a double, labelled with the matching degree sign; 21.5 becomes
	 * Math.round(70.7) = 71, printed as 71 or 71.0 depending on the integer flag.
	 */
	public static String getThermalByUnit(double thermal, boolean isDisplayInteger) {
		String thermalUnit = THERMAL_CENTIGRADE_UNIT;
		String thermalString = null;

		String unit = getThermalUnitConf();
		if("1".equals(unit)) {
			thermalUnit = THERMAL_FAHRENHEIT_UNIT;
			thermal = Math.round((thermal * 1.8) + 32.0);
		}

		if (isDisplayInteger) {
			thermalString = (long) thermal + " " + thermalUnit;
		} else {
			thermalString = thermal + " " + thermalUnit;
		}
		return thermalString;
	}
	
	/**
	 * Falls back to "0" only when the lookup throws one of the three console exceptions, which are
	 * logged and not rethrown. A null result passes through, and callers comparing with "1" then
	 * treat it as Celsius.
	 */
	public static String getThermalUnitConf() {
		String unit = "0";
		try {
			unit = DatabaseAccess.getInstance().getConfiguration(0, "display_fahrenheit");
		} catch (ConsoleInternalException | ConsoleDbException
				| ConsoleSecurityException e) {
			AppLogger.error("Error in getting thermal_unit", e);
		}
		return unit;
	}
	
	/**
	 * Same pattern for the "weight_unit" key, so a database error quietly yields kilogram display
	 * in each weight helper that reads the setting.
	 */
	public static String getWeightUnitConf() {
		String unit = "0";
		try {
			unit = DatabaseAccess.getInstance().getConfiguration(0,
					"weight_unit");
		} catch (ConsoleInternalException | ConsoleDbException
				| ConsoleSecurityException e) {
			AppLogger.error("Error in getting weight_unit", e);
		}
		return unit;
	}
	
	/**
	 * Plain multiplication with no rounding or configuration lookup, unlike the display helpers;
	 * 10 kg gives 22.0462262.
	 */
	public static double convertKilograms2Pound(double kilograms) {
		return kilograms * 2.20462262;
	}
	
	/**
	 * Uses the defined 0.45359237 kilograms per pound; 2 lb gives 0.90718474.
	 */
	public static double convertPound2Kilograms(double pound) {
		return pound * 0.45359237;
	}
}
