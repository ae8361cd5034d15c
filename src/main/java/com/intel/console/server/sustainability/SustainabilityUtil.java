package com.intel.console.server.sustainability;

import com.intel.console.server.bean.setting.CarbonEmissionFactorConfig;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.dcm.api.helpers.PueCefData;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;

public class SustainabilityUtil {

	/**
	 * @param pcdMap Key is an entityId: -2 is global, -4 is an invalid key, 
	 *                   other value is a valid data center ID.
	 * @return if it's less than 0, it logically means invalid pue
	 */
	static double getEffectivePue (int dcId, int roomId, Map<Integer, PueCefData> pcdMap) {
		// if DC ID is -4, use -2 to replace it
		if (dcId == -4) {
			// The key -4 holds no data of its own, so the data center level falls back to the
			// global entry.
			dcId = -2;
		}
		
		// room > dc > global in order
		PueCefData roomPcd = pcdMap.get(roomId);
		PueCefData dcPcd = pcdMap.get(dcId);
		PueCefData globalPcd = pcdMap.get(-2);

		double effectivePue = -1;  // invalid
		// Only a PUE above 0.9 is taken as set; anything else drops to the next level, and -1 is
		// returned if none qualifies.
		if (roomPcd != null && roomPcd.getPue() > 0.9) {
			effectivePue = roomPcd.getPue();
		} else if (dcPcd != null && dcPcd.getPue() > 0.9) {
			effectivePue = dcPcd.getPue();
		} else if (globalPcd != null && globalPcd.getPue() > 0.9) {
			effectivePue = globalPcd.getPue();
		}
		return effectivePue;
	}
	
	/**
	 * @return could be null
	 */
	static double[][] getEffectiveCefInKgPerKwh (int dcId, int roomId, Map<Integer, PueCefData> pcdMap) {
		// if DC ID is -4, use -2 to replace it
		if (dcId == -4) {
			// Same -4 to -2 mapping as in getEffectivePue, so both lookups pick from the same
			// levels.
			dcId = -2;
		}

		PueCefData roomPcd = pcdMap.get(roomId);
		PueCefData dcPcd = pcdMap.get(dcId);
		PueCefData globalPcd = pcdMap.get(-2);
		PueCefData effectivePcd = null;  // invalid
		
		// room > dc > global in order; a CEF is only used together with its mode and unit
		if (roomPcd != null && roomPcd.getCef() != null && roomPcd.getMode() != null && roomPcd.getUnit() != null) {
			effectivePcd = roomPcd;
		} else if (dcPcd != null && dcPcd.getCef() != null && dcPcd.getMode() != null && dcPcd.getUnit() != null) {
			effectivePcd = dcPcd;
		} else if (globalPcd != null && globalPcd.getCef() != null && globalPcd.getMode() != null && globalPcd.getUnit() != null) {
			effectivePcd = globalPcd;
		}

		if (effectivePcd == null) {
			return null;  // invalid
		}
		
		// Deep copy data, and make it matrix:
		double[][] ret = Arrays.stream(effectivePcd.getCef()).map(row -> row.clone()).toArray(double[][]::new);

		if (effectivePcd.getUnit() == PueCefData.WeightUnit.LB) {
			// convert the unit from lb/kWh to kg/kWh
			for(int i = 0; i < ret.length; i++) {
				for(int j = 0; j < ret[i].length; j++) {
					// Pounds to kilograms: 1 lb/kWh becomes 0.45359237 kg/kWh.
					ret[i][j] *= 0.45359237;  
				}
			}
		}
		return ret;
	}

	/**
	 * @return could be null
	 */
	static double[] getEffectiveAverageEmissionMultiplier(int dcId, int roomId, Map<Integer, PueCefData> pcdMap) {
		double effectivePue = getEffectivePue(dcId, roomId, pcdMap);
		if (effectivePue < 0) {
			return null;
		}
		
		double[][] effectiveCef = getEffectiveCefInKgPerKwh(dcId, roomId, pcdMap);
		if (effectiveCef == null) {
			return null;
		}

		// One multiplier per month; the CEF matrix must have at least 12 rows or the loop throws.
		double[] multipliers = new double[12];

		for (int i = 0; i < 12; i++) {
			// kgCO2e/kWh
			multipliers[i] = Arrays.stream(effectiveCef[i]).average().orElse(1E-10) * effectivePue;
		}
		
		return multipliers;
	}

	// Same as getEffectiveAverageEmissionMultiplier, but uses the given PUE instead of looking up the effective one.
	static double[] getEffectiveAverageEmissionMultiplierWithFixedPue(int dcId, int roomId, Map<Integer, PueCefData> pcdMap, double effectivePue) {
		// No PUE check is made here, so the caller must pass a valid PUE.
		double[][] effectiveCef = getEffectiveCefInKgPerKwh(dcId, roomId, pcdMap);
		if (effectiveCef == null) {
			return null;
		}

		double[] multipliers = new double[12];

		for (int i = 0; i < 12; i++) {
			// kgCO2e/kWh
			multipliers[i] = Arrays.stream(effectiveCef[i]).average().orElse(1E-10) * effectivePue;
		}

		return multipliers;
	}

	private static OffsetDateTime getAnnualStartingDate(String ceStartingDateStr, OffsetDateTime today) {
		LocalDate ceStartingDate = LocalDate.parse(ceStartingDateStr);
		
		// If the configured day does not exist in the current year, such as 02-29, the last valid day of that month is used.
		LocalDate thisYearStartingDate = ceStartingDate.withYear(today.getYear());
		OffsetDateTime annualStartDate = OffsetDateTime.of(today.getYear(), 
				thisYearStartingDate.getMonthValue(), thisYearStartingDate.getDayOfMonth(),
				0, 0, 0, 0,
				today.getOffset()).truncatedTo(ChronoUnit.DAYS);
		// The start must lie strictly before today; a start falling on today or later moves back
		// one year, so a period is never empty.
		if (!annualStartDate.isBefore(today)) {
			annualStartDate = annualStartDate.minusYears(1);
		}
		
		return annualStartDate;
	}

	/**
	 * Get the annual starting date of carbon emission, in today's time zone
	 * @throws ConsoleDbException
	 * @throws ConsoleSecurityException
	 */
	static OffsetDateTime getAnnualStartingDate(OffsetDateTime today) throws ConsoleDbException, ConsoleSecurityException {
		String ceStartingDateStr = DatabaseAccess.getInstance().getConfiguration(0, "ce_starting_date");
		if (ceStartingDateStr == null) {
			// set a default value
			ceStartingDateStr = "1970-01-01";
		}
		
		OffsetDateTime annualStartDate = getAnnualStartingDate(ceStartingDateStr, today);
		return annualStartDate;
	}

	static boolean isClearedCef(CarbonEmissionFactorConfig cefConfig) {
		if (cefConfig == null || cefConfig.getCef() == null) {
			return true;
		}
		// A CEF counts as cleared only when every entry is -1; an empty matrix also counts as
		// cleared.
		return Arrays.stream(cefConfig.getCef()).flatMapToDouble(Arrays::stream).allMatch((d) -> (d == -1));
	}

	public static String cef2String(CarbonEmissionFactorConfig cefConfig) {
		if (isClearedCef(cefConfig)) {
			return "<CLEARED>";
		}
		
		StringBuilder sb = new StringBuilder();
		if (cefConfig.getMode() == 0) {
			sb.append("{mode=Basic,cef=");
			// Basic mode shows only the first entry.
			sb.append(cefConfig.getCef()[0][0]);
		} else {
			sb.append("{mode=Advanced,cef=[");
			for(int x = 0; x < cefConfig.getCef().length; x++) {
				if (x == 0) {
					sb.append(Arrays.toString(cefConfig.getCef()[x]));
				} else {
					sb.append("," + Arrays.toString(cefConfig.getCef()[x]));
				}
			}
			sb.append("]");
		}
		
		// Any unit other than 0 is shown as lb/kWh.
		String unit = (cefConfig.getUnit() == 0) ? "kg/kWh" : "lb/kWh";
		sb.append(",unit=");
		sb.append(unit);
		sb.append("}");
		
		return sb.toString();
	}

}
