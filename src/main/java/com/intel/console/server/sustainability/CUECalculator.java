package com.intel.console.server.sustainability;

import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.helpers.PtData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class CUECalculator {

	/**
	 * @param entityId the entity ID
	 * @param startTime the start of the time period
	 * @param endTime the end of the time period
	 * @return the carbon usage effectiveness, or -1 if there is no IT energy
	 * @throws ConsoleStubException
	 */
	public double calcCue(int entityId, Date startTime, Date endTime) throws ConsoleStubException {
		PtData[] dailyEmissionData = DcmStub.getMetricData(entityId, MetricType.CARBON_EMISSION, AggregationLevel.SELF,
				startTime, endTime, 86400).getQueryData();
		PtData[] dailyEnergyData = DcmStub.getMetricData(entityId, MetricType.ACTUAL_IT_EQPMNT_ENERGY, AggregationLevel.SELF,
				startTime, endTime, 86400).getQueryData();

		BigDecimal emissionSum = BigDecimal.ZERO;
		BigDecimal energySum = BigDecimal.ZERO;

		// Days are paired by index, so both series must cover the same daily buckets; extra days
		// in the longer series are ignored.
		for (int i = 0; i < dailyEmissionData.length && i < dailyEnergyData.length; i++) {
			// A day counts only when both samples are present (-1 means missing), so emission and
			// energy are summed over the same days.
			if (dailyEmissionData[i].getValue64() != -1 && dailyEnergyData[i].getValue64() != -1) {
				emissionSum = emissionSum.add(BigDecimal.valueOf(dailyEmissionData[i].getValue64()));
				energySum = energySum.add(BigDecimal.valueOf(dailyEnergyData[i].getValue64()));
			}
		}
		// Zero or negative summed IT energy would make the division fail or be meaningless, so -1
		// signals no ratio.
		if (energySum.signum() != 1) {
			return -1;
		}
		// Eight decimal places, half-up; for example 123 / 1000 gives 0.12300000.
		return emissionSum.divide(energySum, 8, RoundingMode.HALF_UP).doubleValue();
	}
}
